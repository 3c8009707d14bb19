package app.freeze;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs on AppWhitelistManager's executor. Kind 2 brings the freeze state in line with the
 * whitelist: every held package is frozen, and every frozen package that is whitelisted now is
 * unfrozen.
 */
public final class FreezeTask implements Runnable {
    public final Context context;
    public final int kind;

    public FreezeTask(Context context, int kind) {
        this.context = context;
        this.kind = kind;
    }

    @Override
    public final void run() {
        // A fresh process has not loaded the saved sets yet.
        if (!AppWhitelistManager.initialized) AppWhitelistManager.initialize(context);
        List<String> held;
        synchronized (AppWhitelistManager.lock) {
            held = new ArrayList<>(AppWhitelistManager.holdingPackages);
        }
        for (String packageName : held) {
            AppFreezeManager.freezeApp(context, packageName);
        }
        for (String packageName : AppFreezeManager.frozenPackages(context)) {
            if (!held.contains(packageName) && AppWhitelistManager.isWhitelisted(context, packageName)) {
                AppFreezeManager.unfreezeApp(context, packageName);
            }
        }
    }
}
