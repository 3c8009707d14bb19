/*
 * Receives PackageInstaller session results for an update install. A pending user action launches
 * the system confirmation screen and success is only logged. Any other status falls back to
 * installing the activity's stored APK file through AppUtils.
 */
package app.quarantine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.nd1.edr_mobile.MainActivity;

import java.io.File;

import util.AppUtils;

public final class InstallStatusReceiver extends BroadcastReceiver {
    public final MainActivity activity;

    public InstallStatusReceiver(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // A missing status defaults to 1, which matches neither -1 nor 0 and so takes the fallback
        // path.
        int intExtra = intent.getIntExtra("android.content.pm.extra.STATUS", 1);
        if (intExtra == -1) {
            Intent confirmIntent = Build.VERSION.SDK_INT >= 33 ? (Intent) PlatformApi.getParcelableIntentExtra(intent) : (Intent) intent.getParcelableExtra("android.intent.extra.INTENT");
            if (confirmIntent != null) {
                // The receiver's context is not an activity, so the confirmation intent needs a
                // new task to start.
                confirmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(confirmIntent);
                return;
            }
            return;
        }
        if (intExtra != 0) {
            Log.w("MainActivity", "PackageInstaller session status: " + intExtra + " (" + intent.getStringExtra("android.content.pm.extra.STATUS_MESSAGE") + "). Mencoba fallback...");
            MainActivity mainActivity = this.activity;
            File file = mainActivity.storageFile;
            // Without an existing stored file the failure is only logged.
            if (file != null && file.exists()) {
                AppUtils.installApk(mainActivity, file);
                return;
            }
            return;
        }
        Log.i("MainActivity", "Update APK berhasil dipasang via PackageInstaller.");
    }
}
