package app.freeze;

import android.content.Context;
import android.widget.Toast;

/**
 * Posted to the main thread once a held app is approved.
 */
public final class ApprovalToast implements Runnable {
    public final Context context;
    public final String appName;
    public final String packageName;

    public ApprovalToast(Context context, String appName, String packageName) {
        this.context = context;
        this.appName = appName;
        this.packageName = packageName;
    }

    @Override
    public final void run() {
        // An approval without an app name shows the package name.
        String name = appName == null || appName.isEmpty() ? packageName : appName;
        Toast.makeText(context, "Aplikasi " + name + " disetujui dan diaktifkan kembali", Toast.LENGTH_LONG).show();
    }
}
