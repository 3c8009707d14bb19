/*
 * Passes a stored map to a method-call result when run. Both switch branches call success with the
 * same payload, so indices 0 and 1 from InstalledAppScanner reply the same way.
 */
package app.quarantine;

import java.util.LinkedHashMap;

import reply.MethodResult;

public final class SuccessReply implements Runnable {

  public final int index;
  public final MethodResult result;
  public final LinkedHashMap payload;

  public SuccessReply(MethodResult result, LinkedHashMap payload, int index) {
    this.index = index;
    this.result = result;
    this.payload = payload;
  }

  @Override
  public final void run() {
    switch (index) {
      case 0: {
        result.success(payload);
        break;
      }
      default: {
        result.success(payload);
        break;
      }
    }
  }

}
