/*
 * Robolectric tests that drive the sentinel service in three ways: from the Dart side of the
 * method channel, from the boot receiver, and by building the service directly. Each then checks
 * what was started or stopped, or which events came back. The helpers give the shadowed
 * application, a Downloads folder that exists, files with a chosen header, and the content
 * observers registered on the MediaStore downloads URI. Tests that build the service destroy it at
 * the end. Events are awaited by name, and watcher lists are polled, because they are filled after
 * create returns.
 */
package com.nd1.edr_mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Build;
import android.os.Environment;
import android.os.FileObserver;
import android.provider.MediaStore;
import android.provider.Settings;

import app.monitor.DownloadFolderObserver;

import com.nd1.edr_mobile.receivers.PackageInstallReceiver;
import com.nd1.edr_mobile.services.EdrMasterSentinelService;

import coroutines.CoroutineJob;
import coroutines.JobKey;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SentinelTest {

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Makes sure the public Downloads folder exists, so that a service built afterwards finds it
     * to watch; the destroy test calls this only so that one observer appears.
     */
    private static File downloads() {
        File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        folder.mkdirs();
        return folder;
    }

    /**
     * Writes the header followed by 64 zero bytes, so the zip signature header {'P','K',3,4} gives
     * a 68-byte file.
     */
    private static void write(File folder, String name, byte[] head) throws Exception {
        try (FileOutputStream out = new FileOutputStream(new File(folder, name))) {
            out.write(head);
            out.write(new byte[64]);
        }
    }

    /**
     * Observers registered on the MediaStore downloads collection; the destroy test expects one
     * while the service runs and none after destroy.
     */
    private static Collection<ContentObserver> mediaObservers() {
        return shadowOf(app().getContentResolver()).getContentObservers(MediaStore.Downloads.EXTERNAL_CONTENT_URI);
    }

    /**
     * getNextStartedService removes the intent it returns, so each call checks a later start.
     */
    private static void assertStartsSentinel() {
        assertEquals(EdrMasterSentinelService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void channelStartsSentinel() {
        DartSide.startApp();
        // The reply must be true, and the start must also show up as a started service intent.
        assertEquals(true, DartSide.call("startSentinel", null).value);
        assertStartsSentinel();
    }

    @Test
    public void channelStopsSentinel() {
        DartSide.startApp();
        assertEquals(true, DartSide.call("stopSentinel", null).value);
        assertEquals(EdrMasterSentinelService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void bootCompletedStartsSentinel() {
        // The receiver is called directly with a boot intent, so only its own handling is tested,
        // not broadcast delivery.
        new PackageInstallReceiver().onReceive(app(), new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertStartsSentinel();
    }

    // Robolectric's FileObserver maps only CREATE, MODIFY and DELETE onto a WatchService, so an
    // observer of CLOSE_WRITE | MOVED_TO never hears of the file; the test delivers the event the
    // kernel would send to the observer the service registered.
    @Test
    public void fileWrittenIntoDownloadIsIntercepted() throws Exception {
        DartSide.startApp();
        File downloads = downloads();
        // A second folder for the service to watch, which is why the test waits for two observers.
        new File(Environment.getExternalStorageDirectory(), "WhatsApp/Media/WhatsApp Documents").mkdirs();
        ServiceController<EdrMasterSentinelService> controller = Robolectric.buildService(EdrMasterSentinelService.class).create();
        EdrMasterSentinelService service = controller.get();
        // The list is filled after create returns, so its size is polled below rather than read
        // once.
        List<DownloadFolderObserver> observers = (List<DownloadFolderObserver>) service.downloadWatcher.third;
        DartSide.awaitTrue(() -> observers.size() == 2);
        // Downloads must be first, because the events below are delivered to the observer at index
        // 0.
        assertEquals(downloads, observers.get(0).folder);

        // A .pdf name over zip content is reported as a masqueraded APK with risk score 95.
        write(downloads, "undangan.pdf", new byte[]{'P', 'K', 3, 4});
        // The name is passed relative to the watched folder, as FileObserver passes it.
        observers.get(0).onEvent(FileObserver.CLOSE_WRITE, "undangan.pdf");
        Map<String, Object> masqueraded = DartSide.awaitEvent("DOWNLOAD_INTERCEPTED");
        assertEquals("MASQUERADED_APK", masqueraded.get("file_type"));
        assertEquals(true, masqueraded.get("is_masqueraded"));
        assertEquals(95, masqueraded.get("risk_score"));

        // Text under a .txt name gives the plain case: type FILE, not masqueraded, risk 25.
        write(downloads, "catatan.txt", "catatan rapat".getBytes(StandardCharsets.UTF_8));
        observers.get(0).onEvent(FileObserver.CLOSE_WRITE, "catatan.txt");
        // The first interception is already in the list, so the test waits for a count of two and
        // reads index 1.
        DartSide.awaitTrue(() -> DartSide.events("DOWNLOAD_INTERCEPTED").size() == 2);
        Map<String, Object> plain = DartSide.events("DOWNLOAD_INTERCEPTED").get(1);
        assertEquals("FILE", plain.get("file_type"));
        assertEquals(false, plain.get("is_masqueraded"));
        assertEquals(25, plain.get("risk_score"));
        controller.destroy();
    }

    @Test
    public void cycleReportsAdbAndTestKeys() {
        DartSide.startApp();
        Settings.Global.putInt(app().getContentResolver(), "adb_enabled", 1);
        // Build.TAGS is a static final field, so it is set by reflection; both settings come
        // before create, which starts the cycle that reports them.
        ReflectionHelpers.setStaticField(Build.class, "TAGS", "test-keys");
        ServiceController<EdrMasterSentinelService> controller = Robolectric.buildService(EdrMasterSentinelService.class).create();

        Map<String, Object> event = DartSide.awaitEvent("DEVICE_INTEGRITY_COMPROMISED");
        assertEquals(65, event.get("risk_score"));
        assertEquals("Device.InsecureConfiguration", event.get("threat_name"));
        assertEquals(true, event.get("is_adb_enabled"));
        controller.destroy();
    }

    @Test
    public void destroyStopsObserversAndMonitorLoop() {
        downloads();
        ServiceController<EdrMasterSentinelService> controller = Robolectric.buildService(EdrMasterSentinelService.class).create();
        EdrMasterSentinelService service = controller.get();
        List<FileObserver> observers = (List<FileObserver>) service.downloadWatcher.third;
        DartSide.awaitTrue(() -> observers.size() == 1);
        // Taken before destroy: the scope's Job, whose children include the monitor loop.
        CoroutineJob scopeJob = (CoroutineJob) service.scope.coroutineContext.get(JobKey.INSTANCE);
        assertEquals(1, mediaObservers().size());

        // The monitor job stops being active and the observer lists empty at once, but the loop's
        // child job leaves the scope only after its block returns, hence the wait.
        controller.destroy();
        assertFalse(service.monitorJob.isActive());
        assertTrue(observers.isEmpty());
        assertTrue(mediaObservers().isEmpty());
        // The loop's wait ends: the job leaves its parent once its block has returned.
        DartSide.awaitTrue(() -> scopeJob.children.isEmpty());
    }

    @Test
    public void verifyFileSha256ChecksEitherCaseAndSkipsEmptyHash() throws Exception {
        File file = new File(app().getFilesDir(), "abc");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("abc".getBytes(StandardCharsets.UTF_8));
        }
        // The SHA-256 digest of the three bytes "abc".
        String hash = "ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad";
        assertTrue(EdrMasterSentinelService.verifyFileSha256(null, file, hash));
        assertTrue(EdrMasterSentinelService.verifyFileSha256(null, file, hash.toUpperCase()));
        // Replacing each 'b' with 'c' changes the digest, so the check must fail.
        assertFalse(EdrMasterSentinelService.verifyFileSha256(null, file, hash.replace('b', 'c')));
        // An empty expected hash passes even for a file that does not exist, so the check is
        // skipped when no hash is given.
        assertTrue(EdrMasterSentinelService.verifyFileSha256(null, new File(file, "missing"), ""));
    }
}
