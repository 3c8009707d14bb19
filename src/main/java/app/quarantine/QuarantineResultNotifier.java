/*
 * Answers a restore request: code 0 sends a NOT_FOUND error, while every other code, such as the 1
 * that RestoreFileCoroutine posts on completion, sends success with Boolean.TRUE.
 */
package app.quarantine;

import reply.MethodResult;

public final class QuarantineResultNotifier implements Runnable {
    public final int resultCode;
    public final MethodResult callback;

    public QuarantineResultNotifier(MethodResult resultCallback, int resultCode) {
        this.resultCode = resultCode;
        this.callback = resultCallback;
    }

    @Override
    public final void run() {
        switch (this.resultCode) {
            case 0:
                this.callback.error("NOT_FOUND", "File karantina tidak ditemukan", null);
                return;
            default:
                this.callback.success(Boolean.TRUE);
                return;
        }
    }
}
