/*
 * Passes a stored boolean to a method-call result when run, so the reply can be posted to a
 * handler and sent on that thread.
 */
package app.quarantine;

import reply.MethodResult;

public final class BooleanReply implements Runnable{

  public final boolean success;
  public final MethodResult result;

  public BooleanReply(MethodResult result, boolean success) {
    this.result = result;
    this.success = success;
  }

  @Override
  public final void run() {
    result.success(success);
  }
}
