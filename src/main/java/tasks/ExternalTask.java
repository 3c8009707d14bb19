package tasks;

import android.content.Context;
import android.widget.Toast;

import reply.MethodResult;

/**
 * Posted to the main thread. Kind 1 answers the list in value with success, kind 2 answers that
 * the file at value was not found, kind 3 shows that the package in value was rejected and frozen.
 */
public final class ExternalTask implements Runnable {
    public final int kind;
    public final Object target;
    public final Object value;

    public ExternalTask(int kind, Object target, Object value) {
        this.kind = kind;
        this.target = target;
        this.value = value;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 1:
                ((MethodResult) this.target).success(this.value);
                return;
            case 2:
                ((MethodResult) this.target).error("FILE_NOT_FOUND", "File tidak ditemukan: " + this.value, null);
                return;
            default:
                Toast.makeText((Context) this.target, "Aplikasi " + this.value + " ditolak dan dibekukan", Toast.LENGTH_LONG).show();
        }
    }
}
