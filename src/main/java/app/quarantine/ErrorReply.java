/*
 * Reports a caught exception to a method-call result when run. The index picks the error code, and
 * the exception message goes with it, with no details object. The callers shown pass 0 and 1
 * (InstalledAppScanner jobs), 3 (app audit) and 2 (PathCheckTask).
 */
package app.quarantine;

import reply.MethodResult;

public final class ErrorReply implements Runnable {

  public final int index;
  public final MethodResult result;
  public final Exception e;

  public ErrorReply(MethodResult result, Exception e, int index) {
    this.index = index;
    this.result = result;
    this.e = e;
  }

  @Override
  public final void run() {
    switch (index) {
      case 0: {
        result.error("NET_SEC_ERROR", e.getMessage(), null);
        break;
      }
      case 1: {
        result.error("INTEGRITY_ERROR", e.getMessage(), null);
        break;
      }
      case 2: {
        result.error("INSTALL_FAILED", e.getMessage(), null);
        break;
      }
      case 3: {
        result.error("APP_AUDIT_ERROR", e.getMessage(), null);
        break;
      }
      case 4: {
        result.error("QUARANTINE_FAILED", e.getMessage(), null);
        break;
      }
      // Any index outside 0 to 4, negatives included, reports RESTORE_FAILED.
      default: {
        result.error("RESTORE_FAILED", e.getMessage(), null);
        break;
      }
    }
  }

}
