/*
 * Robolectric tests that run the app's package control end to end. They install fake packages in
 * the shadow PackageManager and set or omit Device Owner on the shadow DevicePolicyManager. They
 * drive the app by delivering broadcasts straight to its receivers or by calling channel methods
 * through DartSide. They check suspension, permission grant states, toasts, events seen by
 * DartSide, and AppFreezeManager's frozen list. Work queued on AppWhitelistManager.executor is
 * waited for before events are read. setUp resets the whitelist's statics, while shared
 * preferences and shadow policy state survive within a test.
 */
package com.nd1.edr_mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PermissionInfo;
import android.content.pm.ServiceInfo;
import android.net.Uri;

import app.freeze.AppFreezeManager;
import app.freeze.AppWhitelistManager;

import com.nd1.edr_mobile.receivers.DeviceOwnerReceiver;
import com.nd1.edr_mobile.receivers.PackageInstallReceiver;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import util.AppUtils;

@RunWith(RobolectricTestRunner.class)
public class AppControlTest {

    /**
     * Requested as a permission, it appears in requestedPermissions;
     * installWithAccessibilityService instead guards a declared service with it.
     */
    private static final String ACCESSIBILITY = "android.permission.BIND_ACCESSIBILITY_SERVICE";
    private static final String OVERLAY = "android.permission.SYSTEM_ALERT_WINDOW";

    private Context context;
    private DevicePolicyManager dpm;
    /**
     * The DeviceOwnerReceiver component, made owner or active admin as each test needs.
     */
    private ComponentName admin;

    @Before
    public void setUp() throws Exception {
        // A new process: the whitelist's statics do not survive it, and no earlier test's task may run late.
        drainExecutor();
        // Reset under the whitelist's own lock so no background task sees it half cleared.
        synchronized (AppWhitelistManager.lock) {
            AppWhitelistManager.initialized = false;
            AppWhitelistManager.whitelistedPackages.clear();
            AppWhitelistManager.holdingPackages.clear();
        }
        // Started after the reset, so startup sees the whitelist uninitialized and empty.
        context = DartSide.startApp().getApplicationContext();
        dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        admin = AppUtils.deviceAdminComponent(context);
    }

    @Test
    public void packageAddedHoldsFreezesAndReportsSideloadedOverlayAppButNotWhitelistedOne() throws Exception {
        // Device Owner is needed for the suspension and the permission denial checked below.
        shadowOf(dpm).setDeviceOwner(admin);
        PermissionInfo camera = new PermissionInfo(); // as the platform defines it
        camera.name = "android.permission.CAMERA";
        // Registered so getPermissionInfo knows CAMERA as dangerous and revocation sets its grant
        // state to denied.
        camera.protectionLevel = PermissionInfo.PROTECTION_DANGEROUS;
        shadowOf(context.getPackageManager()).addPermissionInfo(camera);
        // No install source is set for this app, so it reports Sideload/Browser.
        install("com.evil.overlay", ACCESSIBILITY, OVERLAY, "android.permission.CAMERA");
        install("com.whatsapp", ACCESSIBILITY);
        // The store source on a listed name is what leaves whatsapp whitelisted; the same name
        // without a source is suspended in a later test.
        shadowOf(context.getPackageManager()).setInstallSourceInfo("com.whatsapp", "com.android.vending", "com.android.vending");

        packageAdded("com.evil.overlay");
        packageAdded("com.whatsapp");
        // Waits for the work both broadcasts queued before events are read.
        drainExecutor();

        // Events keep broadcast order: index 0 is the overlay app and index 1 is whatsapp.
        List<Map<String, Object>> evaluated = DartSide.events("PACKAGE_EVALUATED");
        Map<String, Object> evil = evaluated.get(0);
        assertEquals("com.evil.overlay", evil.get("package_name"));
        assertEquals(80, evil.get("risk_score"));
        assertEquals(true, evil.get("is_dangerous"));
        assertEquals(false, evil.get("is_whitelisted"));
        assertEquals("Sideload/Browser", evil.get("installer"));
        assertTrue(dpm.isPackageSuspended(admin, "com.evil.overlay"));
        assertEquals(DevicePolicyManager.PERMISSION_GRANT_STATE_DENIED,
                dpm.getPermissionGrantState(admin, "com.evil.overlay", "android.permission.CAMERA"));
        // The approval request carries the same installer and score as the evaluation.
        Map<String, Object> pending = DartSide.awaitEvent("APP_PENDING_APPROVAL");
        assertEquals("com.evil.overlay", pending.get("package_name"));
        assertEquals("Sideload/Browser", pending.get("installer"));
        assertEquals(80, pending.get("risk_score"));

        Map<String, Object> whatsapp = evaluated.get(1);
        assertEquals("com.whatsapp", whatsapp.get("package_name"));
        assertEquals(true, whatsapp.get("is_whitelisted"));
        assertEquals(15, whatsapp.get("risk_score"));
        assertFalse(dpm.isPackageSuspended(admin, "com.whatsapp"));
        // Only the held overlay app asked for approval.
        assertEquals(1, DartSide.events("APP_PENDING_APPROVAL").size());
        assertEquals(Arrays.asList("com.evil.overlay"), AppFreezeManager.frozenPackages(context));
    }

    @Test
    public void approveAppUnfreezesHeldAppAndRejectAppFreezesIt() throws Exception {
        shadowOf(dpm).setDeviceOwner(admin);
        // Two held apps: one to approve, one to reject.
        install("com.held.one", OVERLAY);
        install("com.held.two", OVERLAY);
        packageAdded("com.held.one");
        packageAdded("com.held.two");

        // appName feeds only the toast; reject gets no appName, so its toast names the package.
        assertEquals(true, DartSide.call("approveApp", Map.of("packageName", "com.held.one", "appName", "Satu")).value);
        assertFalse(dpm.isPackageSuspended(admin, "com.held.one"));
        assertEquals("Aplikasi Satu disetujui dan diaktifkan kembali", ShadowToast.getTextOfLatestToast());
        assertEquals("com.held.one", DartSide.awaitEvent("APP_APPROVED_LOCAL").get("package_name"));
        assertTrue(AppWhitelistManager.isWhitelisted(context, "com.held.one"));

        assertEquals(true, DartSide.call("rejectApp", Map.of("packageName", "com.held.two")).value);
        assertTrue(dpm.isPackageSuspended(admin, "com.held.two"));
        // This text is ExternalTask kind 3, with the package name as its value.
        assertEquals("Aplikasi com.held.two ditolak dan dibekukan", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("com.held.two"), AppFreezeManager.frozenPackages(context));
        // Rejecting takes the package off the holding set, so it stays frozen with no request
        // pending.
        assertFalse(AppWhitelistManager.holdingPackages.contains("com.held.two"));

        // An empty package name is answered with an error code instead of a value.
        assertEquals("INVALID_ARGUMENT", DartSide.call("rejectApp", Map.of("packageName", "")).errorCode);
    }

    @Test
    public void syncWhitelistAfterRestartFreezesHeldAppsAndUnfreezesApprovedOnes() throws Exception {
        shadowOf(dpm).setDeviceOwner(admin);
        install("com.held.app");
        install("com.approved.app");
        // What an earlier run left: one app held, one approved.
        context.getSharedPreferences("edr_whitelist_prefs", 0).edit()
                .putStringSet("holding_approval_packages_set", new HashSet<>(Arrays.asList("com.held.app")))
                .putStringSet("whitelisted_packages_set", new HashSet<>(Arrays.asList("com.approved.app")))
                .commit();

        assertEquals(true, DartSide.call("syncWhitelist", null).value);
        // Lets any freeze the sync queued on the whitelist executor finish before the check.
        drainExecutor();
        assertTrue(dpm.isPackageSuspended(admin, "com.held.app"));

        // Suspended by hand so the second sync has an approved app to unfreeze.
        assertEquals(true, DartSide.call("suspendPackage", Map.of("packageName", "com.approved.app")).value);
        assertEquals(true, DartSide.call("syncWhitelist", null).value);
        drainExecutor();
        assertFalse(dpm.isPackageSuspended(admin, "com.approved.app"));
        assertTrue(dpm.isPackageSuspended(admin, "com.held.app"));
        // After both syncs, only the held app stays frozen.
        assertEquals(Arrays.asList("com.held.app"), AppFreezeManager.frozenPackages(context));
    }

    @Test
    public void suspendDeviceFreezesUnlistedAppsAndResumeDeviceKeepsHeldOnesFrozen() throws Exception {
        shadowOf(dpm).setDeviceOwner(admin);
        install("com.game.app");
        install("com.whatsapp");
        install("com.held.app");
        // Seeds one held app, as an earlier run would leave it.
        context.getSharedPreferences("edr_whitelist_prefs", 0).edit()
                .putStringSet("holding_approval_packages_set", new HashSet<>(Arrays.asList("com.held.app")))
                .commit();

        // Here whatsapp is spared without any store source, unlike the per-package evaluation in a
        // later test.
        assertEquals(true, DartSide.call("suspendDevice", null).value);
        assertEquals(true, DartSide.call("isDeviceFrozen", null).value);
        assertTrue(dpm.isPackageSuspended(admin, "com.game.app"));
        assertTrue(dpm.isPackageSuspended(admin, "com.held.app"));
        assertFalse(dpm.isPackageSuspended(admin, "com.whatsapp"));

        setUp(); // the app restarts while the device is frozen
        // Only preferences and the shadow policy survived the reset, so resume works from those,
        // and the held app stays frozen.
        assertEquals(true, DartSide.call("resumeDevice", null).value);
        assertEquals(false, DartSide.call("isDeviceFrozen", null).value);
        assertFalse(dpm.isPackageSuspended(admin, "com.game.app"));
        assertTrue(dpm.isPackageSuspended(admin, "com.held.app"));
    }

    @Test
    public void suspendPackageSuspendsAndUnsuspendsButNeverThisApp() throws Exception {
        shadowOf(dpm).setDeviceOwner(admin);
        install("com.game.app");

        // The suspend flag picks suspend or unsuspend.
        assertEquals(true, DartSide.call("suspendPackage", Map.of("packageName", "com.game.app", "suspend", true)).value);
        assertTrue(dpm.isPackageSuspended(admin, "com.game.app"));
        assertEquals(true, DartSide.call("suspendPackage", Map.of("packageName", "com.game.app", "suspend", false)).value);
        assertFalse(dpm.isPackageSuspended(admin, "com.game.app"));
        // The app's own package is refused with false.
        assertEquals(false, DartSide.call("suspendPackage", Map.of("packageName", context.getPackageName())).value);
        // Unsuspending also takes the package off the frozen list.
        assertTrue(AppFreezeManager.frozenPackages(context).isEmpty());

        // Without packageName the call fails even though suspend is given.
        assertEquals("INVALID_ARGUMENT", DartSide.call("suspendPackage", Map.of("suspend", true)).errorCode);
    }

    @Test
    public void deviceOwnerBlocksUninstallAndLocksDevice() {
        shadowOf(dpm).setDeviceOwner(admin);
        // Also made active admin, which the shadow needs before the uninstall block state can be
        // read.
        shadowOf(dpm).setActiveAdmin(admin);
        assertEquals(true, DartSide.call("isDeviceOwner", null).value);

        // Enabling the admin receiver turns the uninstall block on by itself.
        new DeviceOwnerReceiver().onReceive(context, new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED));
        assertTrue(dpm.isUninstallBlocked(admin, context.getPackageName()));
        assertEquals(true, DartSide.call("setAntiUninstall", Map.of("enabled", false)).value);
        assertFalse(dpm.isUninstallBlocked(admin, context.getPackageName()));
        assertEquals(true, DartSide.call("setAntiUninstall", Map.of("enabled", true)).value);
        assertTrue(dpm.isUninstallBlocked(admin, context.getPackageName()));

        assertEquals(true, DartSide.call("lockDevice", null).value);
    }
    @Test
    public void packageAddedTrustsListedNamesOnlyFromAStoreAndSeesDeclaredAccessibilityServices() throws Exception {
        shadowOf(dpm).setDeviceOwner(admin);
        install("com.whatsapp"); // a copy from outside any store
        install("com.google.android.fake"); // a vendor prefix, not a system app
        install("com.manual.overlay", OVERLAY);
        // Opened from a file manager through the package installer, which is not a store source.
        shadowOf(context.getPackageManager()).setInstallSourceInfo("com.manual.overlay", "com.android.documentsui", "com.google.android.packageinstaller");
        // Declares an accessibility service without requesting the permission, then gets a Play
        // Store source.
        installWithAccessibilityService("com.reader.helper", OVERLAY);
        shadowOf(context.getPackageManager()).setInstallSourceInfo("com.reader.helper", "com.android.vending", "com.android.vending");

        for (String packageName : new String[]{"com.whatsapp", "com.google.android.fake", "com.manual.overlay", "com.reader.helper"}) {
            packageAdded(packageName);
        }
        drainExecutor();

        List<Map<String, Object>> evaluated = DartSide.events("PACKAGE_EVALUATED");
        // None is whitelisted: whatsapp lacks a store source, the vendor prefix earns nothing, and
        // a store source does not help reader.helper's unlisted name.
        assertEquals(Arrays.asList(false, false, false, false), evaluated.stream().map(event -> event.get("is_whitelisted")).toList());
        // Scores follow the loop order: the two plain installs score alike, the file-manager app
        // 45, and the declared accessibility service lifts reader.helper to 80.
        assertEquals(Arrays.asList(20, 20, 45, 80), evaluated.stream().map(event -> event.get("risk_score")).toList());
        // Both plain installs are suspended despite their trusted-looking names.
        assertTrue(dpm.isPackageSuspended(admin, "com.whatsapp"));
        assertTrue(dpm.isPackageSuspended(admin, "com.google.android.fake"));
    }


    @Test
    public void withoutDeviceOwnerAppsAreOnlyRecordedAndNothingIsBlockedOrLocked() throws Exception {
        // No Device Owner is set in this test.
        install("com.game.app");

        assertEquals(false, DartSide.call("isDeviceOwner", null).value);
        // The package is still recorded as frozen though nothing was suspended.
        assertEquals(false, DartSide.call("suspendPackage", Map.of("packageName", "com.game.app")).value);
        assertEquals(Arrays.asList("com.game.app"), AppFreezeManager.frozenPackages(context));
        assertEquals("NOT_ADMIN", DartSide.call("lockDevice", null).errorCode);
        // AppUtils.setAntiUninstall only logs a warning without Device Owner, yet the call still
        // reports true.
        assertEquals(true, DartSide.call("setAntiUninstall", Map.of("enabled", true)).value);
        shadowOf(dpm).setActiveAdmin(admin); // only to read the block state
        assertFalse(dpm.isUninstallBlocked(admin, context.getPackageName()));
    }

    @Test
    public void installedAppsAuditScoresAppsHighestFirst() {
        install("com.plain.app");
        install("com.banker.trojan", ACCESSIBILITY, OVERLAY, "android.permission.READ_SMS");
        install("com.sideload.overlay", OVERLAY);
        install("com.whatsapp", "android.permission.CAMERA");
        shadowOf(context.getPackageManager()).setInstallSourceInfo("com.whatsapp", "com.android.vending", "com.android.vending");
        installWithAccessibilityService("com.bca", OVERLAY); // a listed name, opened from a file manager
        shadowOf(context.getPackageManager()).setInstallSourceInfo("com.bca", "com.android.documentsui", "com.android.packageinstaller");

        List<Map<String, Object>> apps = (List<Map<String, Object>>) DartSide.call("getInstalledAppsAudit", null).value;

        assertEquals(5, apps.size());
        // Sorted by risk, highest first. The listed name com.bca ranks second because it came from
        // a file manager and declares an accessibility service.
        assertEquals(Arrays.asList("com.banker.trojan", "com.bca", "com.sideload.overlay", "com.plain.app", "com.whatsapp"),
                apps.stream().map(app -> app.get("package_name")).toList());
        // A store-installed app asking only for CAMERA scores below a plain app with no install
        // source.
        assertEquals(Arrays.asList(95, 80, 45, 10, 5), apps.stream().map(app -> app.get("risk_score")).toList());
        assertEquals(true, apps.get(1).get("is_sideloaded"));
        Map<String, Object> trojan = apps.get(0);
        // Dangerous permissions are reported by label, not by permission name.
        assertEquals(Arrays.asList("Aksesibilitas (Accessibility)", "Jendela Melayang (Overlay)", "Baca/Terima SMS"),
                trojan.get("dangerous_permissions"));
        assertEquals(true, trojan.get("is_sideloaded"));
        assertEquals("Sideload/Browser", trojan.get("installer"));
        assertEquals(false, apps.get(4).get("is_sideloaded"));
        // Not sideloaded, yet its CAMERA request is still listed.
        assertEquals(Arrays.asList("Kamera/Mikrofon"), apps.get(4).get("dangerous_permissions"));
    }

    private void install(String packageName, String... permissions) {
        // Goes straight into the shadow PackageManager with no broadcast; tests call packageAdded
        // when the receiver should run.
        shadowOf(context.getPackageManager()).installPackage(packageInfo(packageName, permissions));
    }

    // The app declares an accessibility service: the system binds it under that permission.
    private void installWithAccessibilityService(String packageName, String... permissions) {
        PackageInfo packageInfo = packageInfo(packageName, permissions);
        ServiceInfo service = new ServiceInfo();
        service.name = packageName + ".ReaderService";
        service.packageName = packageName;
        service.applicationInfo = packageInfo.applicationInfo;
        // Only the service carries the permission; requestedPermissions stays as given, which is
        // how AppUtils.declaresAccessibilityService detects it.
        service.permission = ACCESSIBILITY;
        packageInfo.services = new ServiceInfo[]{service};
        shadowOf(context.getPackageManager()).installPackage(packageInfo);
    }

    private static PackageInfo packageInfo(String packageName, String... permissions) {
        ApplicationInfo applicationInfo = new ApplicationInfo();
        applicationInfo.packageName = packageName;
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = packageName;
        packageInfo.applicationInfo = applicationInfo;
        // No permissions become null, as the platform reports for a package requesting none, so
        // code reading requestedPermissions meets its null case.
        packageInfo.requestedPermissions = permissions.length == 0 ? null : permissions;
        return packageInfo;
    }

    private void packageAdded(String packageName) {
        // Delivers the intent the system sends on install, with a package: URI, straight to the
        // receiver on the test thread.
        new PackageInstallReceiver().onReceive(context,
                new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + packageName)));
    }

    private static void drainExecutor() throws Exception {
        // Blocks until an empty task queued on the whitelist executor has run, so work queued
        // ahead of it can finish. A TimeoutException fails the test after 10 seconds.
        AppWhitelistManager.executor.submit(() -> { }).get(10, TimeUnit.SECONDS);
    }
}
