/*
 * Freezes and unfreezes apps by recording each package in a preference set and then asking
 * DevicePolicyManager to suspend or unsuspend it. freezeApp and unfreezeApp write the record
 * before trying the suspension, so the record keeps a package even when the suspension fails or
 * Device Owner is missing. freezeAll and unfreezeAll also set the device-frozen flag. They then
 * walk the installed apps or the recorded packages; unfreezeAll skips packages in
 * AppWhitelistManager's holding set, which it reads under that class's lock.
 */
package app.freeze;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import text.StringUtils;

import util.AppUtils;

/**
 * Freezes apps by suspending them as Device Owner. The frozen packages and the device-frozen flag
 * are kept in SharedPreferences.
 */
public abstract class AppFreezeManager {

    private static final String PREFS_NAME = "edr_freeze_prefs";
    private static final String PREFS_KEY_FROZEN = "frozen_packages_set";
    private static final String PREFS_KEY_DEVICE_FROZEN = "is_device_frozen";

    private static SharedPreferences getPrefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized List<String> frozenPackages(Context context) {
        // Returns a copy, so callers can change the list without touching the stored set; a
        // missing key gives an empty list.
        return new ArrayList<>(getPrefs(context).getStringSet(PREFS_KEY_FROZEN, new LinkedHashSet<>()));
    }

    private static synchronized void recordFrozen(Context context, String packageName, boolean frozen) {
        // Adding a package that is already recorded, or removing one that is not, leaves the set
        // unchanged.
        Set<String> packages = new LinkedHashSet<>(frozenPackages(context));
        if (frozen) {
            packages.add(packageName);
        } else {
            packages.remove(packageName);
        }
        // Both methods are synchronized on the class, so two concurrent read-modify-write updates
        // cannot drop each other's package.
        getPrefs(context).edit().putStringSet(PREFS_KEY_FROZEN, packages).apply();
    }

    // Answers whether the suspension took; without Device Owner the package is only recorded.
    private static boolean setSuspended(Context context, String packageName, boolean suspended) {
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        if (!dpm.isDeviceOwnerApp(context.getPackageName())) {
            Log.w("AppFreezeManager", "Bukan Device Owner, " + packageName + " hanya dicatat");
            return false;
        }
        try {
            String[] failed = dpm.setPackagesSuspended(AppUtils.deviceAdminComponent(context), new String[]{packageName}, suspended);
            // setPackagesSuspended returns the packages it could not change; with one package
            // asked, a null or empty array means it took.
            return failed == null || failed.length == 0;
        } catch (Exception e) {
            Log.e("AppFreezeManager", "Gagal mengubah status suspend " + packageName + ": " + e.getMessage());
            return false;
        }
    }

    public static boolean freezeApp(Context context, String packageName) {
        // A blank name, or this app's own package, is refused before anything is recorded.
        if (StringUtils.isBlank(packageName) || packageName.equals(context.getPackageName())) {
            return false;
        }
        recordFrozen(context, packageName, true);
        boolean suspended = setSuspended(context, packageName, true);
        Log.w("AppFreezeManager", "Aplikasi [" + packageName + "] dibekukan. Suspend: " + suspended);
        return suspended;
    }

    public static void unfreezeApp(Context context, String packageName) {
        recordFrozen(context, packageName, false);
        setSuspended(context, packageName, false);
        Log.i("AppFreezeManager", "Aplikasi [" + packageName + "] dicairkan.");
    }

    // Freezes every installed app that is neither a system app, this app nor whitelisted.
    public static void freezeAll(Context context) {
        getPrefs(context).edit().putBoolean(PREFS_KEY_DEVICE_FROZEN, true).apply();
        for (ApplicationInfo info : context.getPackageManager().getInstalledApplications(0)) {
            // Only apps with FLAG_SYSTEM clear are candidates; a system app is skipped even when
            // it is not whitelisted.
            if ((info.flags & ApplicationInfo.FLAG_SYSTEM) == 0 && !info.packageName.equals(context.getPackageName())
                    && !AppWhitelistManager.isWhitelisted(context, info.packageName)) {
                freezeApp(context, info.packageName);
            }
        }
    }

    // Unfreezes what is frozen, except packages still held for approval.
    public static void unfreezeAll(Context context) {
        getPrefs(context).edit().putBoolean(PREFS_KEY_DEVICE_FROZEN, false).apply();
        // The holding set is loaded on first use; without this, a fresh process would see it empty
        // and unfreeze held packages.
        if (!AppWhitelistManager.initialized) AppWhitelistManager.initialize(context);
        for (String packageName : frozenPackages(context)) {
            boolean held;
            // Only the membership check runs under the lock; unfreezeApp runs outside it.
            synchronized (AppWhitelistManager.lock) {
                held = AppWhitelistManager.holdingPackages.contains(packageName);
            }
            if (!held) {
                unfreezeApp(context, packageName);
            }
        }
    }

    public static boolean isDeviceFrozen(Context context) {
        return getPrefs(context).getBoolean(PREFS_KEY_DEVICE_FROZEN, false);
    }
}
