/*
 * Tests the update-install path. A file placed in the folder the app reports is handed to
 * installApk over the channel, which commits a PackageInstaller session. Robolectric's commit
 * reports at once with no status, so installThroughChannel discards what that report launched.
 * finishSession then delivers a chosen status through the session's IntentSender, and the tests
 * check what the app does for each status and for its helper methods.
 */
package com.nd1.edr_mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Looper;
import android.util.Log;

import com.nd1.edr_mobile.receivers.PackageInstallerStatusReceiver;
import com.nd1.edr_mobile.services.BehavioralAccessibilityService;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageInstaller;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class InstallTest {
    private MainActivity activity;
    private PackageInstaller installer;

    @Before
    public void start() {
        activity = DartSide.startApp();
        installer = activity.getPackageManager().getPackageInstaller();
    }

    /**
     * Writes a short file into the update cache folder the app reports, so the file sits in the
     * app's own path.
     */
    private File updateApk(String name) throws Exception {
        String folder = (String) DartSide.call("getUpdateCachePath", null).value;
        File apk = new File(folder, name);
        Files.write(apk.toPath(), new byte[]{'P', 'K', 3, 4, 1, 2, 3});
        return apk;
    }

    private PackageInstaller.SessionInfo installThroughChannel(File apk) {
        assertEquals(true, DartSide.call("installApk", Map.of("filePath", apk.getPath())).value);
        // The activity keeps the file it was asked to install in storageFile.
        assertEquals(apk, activity.storageFile);
        // Robolectric's commit at once sends the status intent with no status in it, which the
        // receiver takes as a failure; what that started is dropped here.
        shadowOf(Looper.getMainLooper()).idle();
        // Drains every started activity, so the next getNextStartedActivity shows only what the
        // later status delivery causes.
        while (shadowOf(activity).getNextStartedActivity() != null) {
        }
        // The test takes the last session as the one just committed.
        return installer.getAllSessions().get(installer.getAllSessions().size() - 1);
    }

    // Plays the system's installer: the session's status goes to the PendingIntent it was committed with.
    private void finishSession(PackageInstaller.SessionInfo session, int status) throws Exception {
        // Reopening the session by id gives a handle whose shadow holds the IntentSender captured
        // at commit.
        ShadowPackageInstaller.ShadowSession shadowSession = Shadow.extract(installer.openSession(session.getSessionId()));
        IntentSender statusReceiver = ReflectionHelpers.getField(shadowSession, "statusReceiver");
        // The status travels in EXTRA_STATUS, and idling lets the receiver run.
        statusReceiver.sendIntent(activity, 0, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, status), null, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void installApkCommitsASessionAndFallsBackToTheInstallerOnFailure() throws Exception {
        File apk = updateApk("update.apk");
        PackageInstaller.SessionInfo session = installThroughChannel(apk);

        finishSession(session, PackageInstaller.STATUS_SUCCESS);
        // Success is only logged, and nothing is launched.
        assertTrue(ShadowLog.getLogsForTag("MainActivity").stream().anyMatch(log -> log.msg.contains("berhasil dipasang")));
        assertNull(shadowOf(activity).getNextStartedActivity());

        PackageInstaller.SessionInfo failing = installThroughChannel(updateApk("update2.apk"));
        // A failed install falls back to an ACTION_VIEW for the APK MIME type. The content URI
        // comes from the app's FileProvider and carries read access so the viewer can open the
        // file.
        finishSession(failing, PackageInstaller.STATUS_FAILURE);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("application/vnd.android.package-archive", opened.getType());
        assertEquals("content", opened.getData().getScheme());
        assertEquals("com.nd1.edr_mobile.fileprovider", opened.getData().getAuthority());
        assertEquals("update2.apk", opened.getData().getLastPathSegment());
        assertTrue((opened.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void installApkAnswersMissingFilesFailuresAndEmptyPaths() throws Exception {
        // A path that does not exist answers false rather than an error.
        assertEquals(false, DartSide.call("installApk", Map.of("filePath", "/nowhere/update.apk")).value);
        String folder = (String) DartSide.call("getUpdateCachePath", null).value;
        // The folder exists but is not an installable file, and that case ends in an
        // INSTALL_FAILED error.
        assertEquals("INSTALL_FAILED", DartSide.call("installApk", Map.of("filePath", folder)).errorCode);
        // An empty path gets its own error code.
        assertEquals("INVALID_PATH", DartSide.call("installApk", Map.of("filePath", "")).errorCode);
    }

    @Test
    public void statusReceiverReportsSuccessFailureAndAsksForConfirmation() {
        // The receiver is called directly, so these checks need no session.
        PackageInstallerStatusReceiver receiver = new PackageInstallerStatusReceiver();
        receiver.onReceive(activity, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
        assertEquals("SUCCESS", DartSide.awaitEvent("SILENT_UPDATE_SUCCESS").get("status"));

        // Any other failure status is forwarded with its code and the platform's message.
        receiver.onReceive(activity, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_STORAGE)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "penyimpanan penuh"));
        Map<String, Object> failure = DartSide.awaitEvent("SILENT_UPDATE_STATUS");
        assertEquals(PackageInstaller.STATUS_FAILURE_STORAGE, failure.get("status_code"));
        assertEquals("penyimpanan penuh", failure.get("message"));

        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // Pending user action sets smartSilentActive and starts the confirmation intent from
        // EXTRA_INTENT with NEW_TASK added.
        receiver.onReceive(activity, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, confirm));
        assertTrue(BehavioralAccessibilityService.smartSilentActive);
        Intent started = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(confirm.getAction(), started.getAction());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void updateHelpersAnswerFromThePlatform() {
        // Robolectric reports no install permission until setCanRequestPackageInstalls changes it.
        assertEquals(false, DartSide.call("canInstallUnknownApps", null).value);
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        assertEquals(true, DartSide.call("canInstallUnknownApps", null).value);

        assertEquals(true, DartSide.call("openInstallPermissionSettings", null).value);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", settings.getAction());
        // The settings screen is scoped to this package by a package: URI.
        assertEquals(Uri.parse("package:com.nd1.edr_mobile"), settings.getData());

        String folder = (String) DartSide.call("getUpdateCachePath", null).value;
        assertTrue(new File(folder).isDirectory());

        // 100 total, 40 free and 30 available blocks: the reply is available blocks times block
        // size, 30 × BLOCK_SIZE, not the free count.
        ShadowStatFs.registerStats(activity.getCacheDir(), 100, 40, 30);
        assertEquals(30L * ShadowStatFs.BLOCK_SIZE, DartSide.call("getAvailableStorage", null).value);

        Map<String, Object> version = (Map<String, Object>) DartSide.call("getAppVersionInfo", null).value;
        assertEquals("1.0.0", version.get("versionName"));
        assertEquals(1, version.get("versionCode"));
    }
}
