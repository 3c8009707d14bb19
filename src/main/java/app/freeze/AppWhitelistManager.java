package app.freeze;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import collections.CollectionFactory;
import collections.MapFactory;

import tasks.ExternalTask;

import core.EventField;

import util.AppUtils;

import text.StringUtils;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Holds two static in-memory sets guarded by lock and mirrored into one SharedPreferences file.
 * Every mutation rewrites the whole set under its key.
 */
public abstract class AppWhitelistManager {

    private static final String PREFS_NAME = "edr_whitelist_prefs";
    private static final String PREFS_KEY_WHITELISTED = "whitelisted_packages_set";
    private static final String PREFS_KEY_HOLDING = "holding_approval_packages_set";

    public static volatile boolean initialized = false;
    public static final Object lock = new Object();
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();

    // Prefixes aplikasi bawaan vendor / sistem yang terpercaya secara default
    public static final List<String> trustedPrefixes = CollectionFactory.listOf(new String[]{
            "com.google.android.",
            "com.android.",
            "com.samsung.",
            "com.sec.android.",
            "com.monotype.android.",
            "com.miui.",
            "com.coloros.",
            "com.vivo."
    });

    // Aplikasi komunikasi, keuangan, dan produktivitas populer yang aman (always on whitelist)
    public static final Set<String> defaultWhitelist = AppUtils.setOf(new String[]{
            // Internal
            "com.nd1.edr_mobile",
            // Google Ecosystem
            "com.android.vending",           // Google Play Store
            "com.google.android.gms",        // Google Play Services
            "com.google.android.googlequicksearchbox", // Google Search
            "com.google.android.youtube",    // YouTube
            "com.google.android.apps.maps",  // Google Maps
            "com.google.android.gm",         // Gmail
            "com.google.android.apps.photos",// Google Photos
            "com.google.android.apps.docs",  // Google Drive / Docs
            "com.google.android.apps.messaging", // Google Messages
            "com.google.android.dialer",     // Google Phone Dialer
            // Samsung/Vendor Core / Essential apps
            "com.sec.android.app.samsungapps",
            "com.sec.android.app.myfiles",
            // Messaging, Comms, & Zoom
            "com.whatsapp",                  // WhatsApp
            "com.whatsapp.w4b",              // WhatsApp Business
            "org.telegram.messenger",        // Telegram
            "org.thunderdog.challegram",     // Telegram X
            "org.thoughtcrime.securesms",    // Signal
            // Financial & Electronic Banking (Indonesia & International)
            "id.bca.mobile",                 // BCA mobile
            "com.bca",                       // BCA legacy
            "com.bankmandiri.livin",         // Livin' by Mandiri
            "id.co.bri.brimo",               // BRImo
            "com.gojek.app",                 // Gojek
            "com.gojek.gopay",               // Gojek Pay / e-wallet
            "com.shopee.id",                 // ShopeePay / Shopee
            "com.tokopedia.tkpd",            // Tokopedia
            // Meta / Social
            "com.instagram.android",
            "com.facebook.katana",
            // Work
            "us.zoom.videomeetings"          // Zoom Meeting
    });

    // Cache in-memory untuk Whitelisted packages
    public final static java.util.LinkedHashSet<String> whitelistedPackages = new java.util.LinkedHashSet<>();

    // Cache in-memory untuk Holding Queue
    public final static java.util.LinkedHashSet<String> holdingPackages = new java.util.LinkedHashSet<>();

    /**
     * Retrieve SharedPreferences safely using applicationContext.
     */
    public static SharedPreferences getPrefs(Context context) {
        // Going through the application context means every caller reads the same prefs file,
        // whatever kind of context it passes in.
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Initializes in-memory whitelist cache from SharedPreferences.
     */
    public static void initialize(Context context) {
        // The check runs again under the lock, so concurrent first callers load only once. If
        // loading throws, initialized stays false and the next call retries.
        synchronized (lock) {
            if (initialized) return;

            try {
                SharedPreferences prefs = getPrefs(context);
                // Defaults are re-added on every load, so removing a package from the saved set
                // can never drop a default entry.
                whitelistedPackages.clear();
                whitelistedPackages.addAll(defaultWhitelist);

                // A null default distinguishes an absent key (first run) from a saved empty set.
                // Both leave the cache unchanged.
                Set<String> savedWhitelisted = prefs.getStringSet(PREFS_KEY_WHITELISTED, null);
                if (savedWhitelisted != null) {
                    whitelistedPackages.addAll(savedWhitelisted);
                }

                Set<String> savedHolding = prefs.getStringSet(PREFS_KEY_HOLDING, null);
                holdingPackages.clear();
                if (savedHolding != null) {
                    holdingPackages.addAll(savedHolding);
                }

                // Set only after both caches are filled, so callers that test the volatile flag
                // without the lock never see a half-loaded state.
                initialized = true;
                Log.i("AppWhitelistManager", "AppWhitelistManager initialized. Whitelisted: " + whitelistedPackages.size() + ", Holding: " + holdingPackages.size());

                // Jalankan tugas latar belakang setelah inisialisasi
                executor.execute(new FreezeTask(context, 2));
            } catch (Exception e) {
                // On failure the background task is not queued and the caches may be partly
                // filled. They are cleared again on the retry.
                Log.e("AppWhitelistManager", "Failed to init AppWhitelistManager: " + e.getMessage());
            }
        }
    }

    /**
     * Memasukkan aplikasi ke dalam Antrean Persetujuan (Holding Queue).
     */
    public static void holdForApproval(Context context, String packageName, String appName, String installerPackage, int initialRiskScore) {
        // Blank names and this app itself are never queued for approval.
        if (StringUtils.isBlank(packageName) || packageName.equals(context.getPackageName())) return;
        if (!initialized) initialize(context);

        synchronized (lock) {
            // Adding a package already held is a no-op, but the set is still rewritten. apply()
            // persists asynchronously.
            holdingPackages.add(packageName);
            getPrefs(context).edit()
                    .putStringSet(PREFS_KEY_HOLDING, holdingPackages)
                    .apply();
        }

        Log.w("AppWhitelistManager", "Aplikasi [" + packageName + "] dimasukkan ke Antrean Persetujuan (Holding Queue).");

        // Runs on the single-thread executor outside the lock, so it runs after any earlier queued
        // work, including the task queued by initialize.
        executor.execute(new PendingApprovalReporter(packageName, appName, installerPackage, initialRiskScore));
    }

    /**
     * Mengeluarkan aplikasi dari Antrean Penahanan (Holding Queue) dan membuka blokir pembekuannya.
     */
    public static void approvePackage(Context context, String packageName, String appName) {
        if (StringUtils.isBlank(packageName)) return;
        if (!initialized) initialize(context);

        final Context appContext = context.getApplicationContext();

        synchronized (lock) {
            // Both sets change and persist in one locked edit, so this path never stores a package
            // as both whitelisted and held. Unlike holdForApproval, this app's own package is not
            // rejected here.
            whitelistedPackages.add(packageName);
            holdingPackages.remove(packageName);
            getPrefs(appContext).edit()
                    .putStringSet(PREFS_KEY_WHITELISTED, whitelistedPackages)
                    .putStringSet(PREFS_KEY_HOLDING, holdingPackages)
                    .apply();
        }

        Log.i("AppWhitelistManager", "Aplikasi [" + packageName + "] DISETUJUI. Mengaktifkan kembali akses...");

        // Lepaskan pembekuan aplikasi
        AppFreezeManager.unfreezeApp(appContext, packageName);

        // === Tier-1 DPC: setPackagesSuspended(false) untuk unsuspend seketika ===
        try {
            // The suspension is lifted only when this app is device owner; otherwise the step is
            // skipped without a log. Any exception here, such as a failed cast or a null service,
            // is logged and the approval still completes.
            DevicePolicyManager dpm = (DevicePolicyManager) appContext.getSystemService(Context.DEVICE_POLICY_SERVICE);
            ComponentName admin = AppUtils.deviceAdminComponent(appContext);
            if (dpm.isDeviceOwnerApp(appContext.getPackageName())) {
                dpm.setPackagesSuspended(admin, new String[]{packageName}, false);
                Log.i("AppWhitelistManager", "[Tier 1 DPC] setPackagesSuspended(false) sukses untuk " + packageName);
            }
        } catch (Exception dpcEx) {
            Log.w("AppWhitelistManager", "[Tier 1 DPC] Gagal unsuspend: " + dpcEx.getMessage());
        }

        // Toast konfirmasi
        new Handler(Looper.getMainLooper()).post(new ApprovalToast(appContext, appName, packageName));

        // Laporkan event persetujuan lokal
        // Reported on the calling thread after the toast is posted, once unfreezing and
        // unsuspending have been attempted.
        AppUtils.sendEvent(MapFactory.mapOf(new EventField[]{
                new EventField("event_type", "APP_APPROVED_LOCAL"),
                new EventField("package_name", packageName),
                new EventField("timestamp", System.currentTimeMillis())}));
    }

    /**
     * Checks if package is in our local whitelist or matches a trusted prefix.
     */
    public static boolean isWhitelisted(Context context, String packageName) {
        // Blank names are never whitelisted.
        if (StringUtils.isBlank(packageName)) return false;
        if (!initialized) initialize(context);

        // Selalu percayai diri kita sendiri
        if (packageName.equals(context.getPackageName())) return true;

        // Exact matches come first and need no PackageManager lookup.
        synchronized (lock) {
            if (whitelistedPackages.contains(packageName)) {
                return true;
            }
        }

        // Cek apakah cocok dengan awalan vendor / bawaan sistem yang aman
        List<String> prefixes = trustedPrefixes;
        // Matching a trusted prefix is not enough on its own. The package must also be a system or
        // updated-system app, so a user-installed "com.android.x" is rejected.
        if (prefixes != null && prefixes.isEmpty()) {
            return false;
        }
        // The first matching prefix decides the result; later prefixes are not tried.
        for (String prefix : prefixes) {
            if (packageName.startsWith(prefix)) {
                return isSystemPackage(context, packageName);
            }
        }
        return false;
    }

    public static boolean isSystemPackage(Context context, String packageName) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(packageName, 0);
            // FLAG_UPDATED_SYSTEM_APP keeps preinstalled apps trusted after they are updated. A
            // package that is not installed returns false.
            return (info.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Menghapus aplikasi dari Antrean Penahanan (Holding Queue) dan membekukannya.
     */
    public static void removeFromHolding(Context context, String packageName) {
        // The package is frozen even if it was not in the holding queue.
        if (StringUtils.isBlank(packageName)) return;
        if (!initialized) initialize(context);

        final Context appContext = context.getApplicationContext();

        synchronized (lock) {
            holdingPackages.remove(packageName);
            getPrefs(appContext).edit()
                    .putStringSet(PREFS_KEY_HOLDING, holdingPackages)
                    .apply();
        }

        // Freezing happens after the queue change is persisted and outside the lock.
        AppFreezeManager.freezeApp(appContext, packageName);

        new Handler(Looper.getMainLooper()).post(new ExternalTask(3, appContext, packageName));
    }


}
