/*
 * Robolectric tests that act as the Dart side of the native channel for the storage scan and the
 * quarantine vault. They check the replies to quarantine, restore, purge and delete calls, and the
 * events a scan sends. Setup starts the app before each test, so that MainActivity has registered
 * its channel handler before any call. Files are created in a per-test temporary folder with a
 * chosen header. Results come back either as a Reply, whose value or errorCode is checked, or as
 * events that are awaited by name. Several tests chain calls and reuse the record returned by
 * quarantineFile.
 */
package com.nd1.edr_mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import methodcall.ChannelCall;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {
    /**
     * Each test gets a fresh folder that is removed afterwards, so source files do not carry over
     * between tests.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Without a registered handler, the messenger would answer each call with notImplemented.
     */
    @Before
    public void start() {
        DartSide.startApp();
    }

    /**
     * Writes size bytes that start with the header and are zero after it; the header must fit
     * within size, or arraycopy throws. Header PK\3\4 with size 64 gives the 4 signature bytes and
     * then 60 zeros. Parent folders are created first, so nested paths work.
     */
    private static File write(File file, byte[] header, int size) throws IOException {
        file.getParentFile().mkdirs();
        byte[] body = new byte[size];
        System.arraycopy(header, 0, body, 0, header.length);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(body);
        }
        return file;
    }

    /**
     * Builds a map from alternating key, value arguments; keys must be Strings, and an odd count
     * throws on the last key. For example, args("path", p) gives {path=p}.
     */
    private static Map<String, Object> args(Object... pairs) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    @Test
    public void scanDirectoryReportsExecutablesOutsideAppDataAndCompletesOnce() throws IOException {
        File root = temp.newFolder("storage");
        write(new File(root, "Download/invoice.apk"), new byte[]{'P', 'K', 3, 4}, 64);
        write(new File(root, "payload/classes.dex"), new byte[]{'d', 'e', 'x', '\n'}, 64);
        write(new File(root, "notes.txt"), new byte[]{'h', 'i'}, 64);
        write(new File(root, "fake.apk"), new byte[]{'n', 'o', 'p', 'e'}, 64);
        // Android/data is skipped: the scan counts 4 of the 5 files, and reports neither this file
        // nor fake.apk, whose content lacks the zip header.
        write(new File(root, "Android/data/com.example/cache.apk"), new byte[]{'P', 'K', 3, 4}, 64);

        assertEquals(true, DartSide.call("scanDirectory", args("path", root.getPath())).value);
        Map<String, Object> completed = DartSide.awaitEvent("STORAGE_SCAN_COMPLETED");

        Set<String> reported = new HashSet<>();
        for (Map<String, Object> event : DartSide.events("STORAGE_SCAN_APK")) {
            reported.add((String) event.get("file_name"));
            // Each reported file carries its SHA-256 digest as 64 hex characters.
            assertEquals(64, ((String) event.get("sha256")).length());
        }
        assertEquals(Set.of("invoice.apk", "classes.dex"), reported);
        assertEquals(4, completed.get("total_scanned"));
        // Exactly one completion event, so completion is not signalled twice.
        assertEquals(1, DartSide.events("STORAGE_SCAN_COMPLETED").size());
    }

    @Test
    public void stopScanEndsARunningScan() throws IOException {
        File root = temp.newFolder("many");
        // 3000 files give the scan enough work for stopScan to arrive while it is still running.
        for (int i = 0; i < 3000; i++) {
            new File(root, "f" + i + ".txt").createNewFile();
        }
        DartSide.call("scanDirectory", args("path", root.getPath()));
        assertEquals(true, DartSide.call("stopScan", null).value);

        Map<String, Object> completed = DartSide.awaitEvent("STORAGE_SCAN_COMPLETED");
        // A stopped scan still sends its completion event, with a count below the file total.
        assertTrue((Integer) completed.get("total_scanned") < 3000);
    }

    @Test
    public void quarantinedFileIsListedAndRestored() throws IOException {
        File source = write(temp.newFile("dropper.apk"), new byte[]{'P', 'K', 3, 4}, 5000);
        byte[] content = Files.readAllBytes(source.toPath());

        Map<String, Object> record = (Map<String, Object>) DartSide.call("quarantineFile",
                args("filePath", source.getPath(), "threatName", "Android.Dropper")).value;
        File vault = new File((String) record.get("quarantined_path"));
        assertFalse(source.exists());
        assertEquals(true, record.get("source_deleted"));
        assertTrue(vault.exists());
        // The vault copy differs from the source bytes, so the file is stored transformed rather
        // than copied as it is.
        assertFalse(java.util.Arrays.equals(content, Files.readAllBytes(vault.toPath())));

        List<Map<String, Object>> listed = (List<Map<String, Object>>) DartSide.call("getQuarantinedFiles", null).value;
        assertEquals(1, listed.size());
        assertEquals("Android.Dropper", listed.get(0).get("threat_name"));
        assertEquals(record.get("sha256"), listed.get(0).get("sha256"));

        // Restore takes the record id and both paths; afterwards the original bytes are back, the
        // vault copy is gone and the list is empty.
        Object restored = DartSide.call("restoreFile", args("id", record.get("id"),
                "quarantinedPath", vault.getPath(), "originalPath", source.getPath())).value;
        assertEquals(true, restored);
        assertArrayEquals(content, Files.readAllBytes(source.toPath()));
        assertFalse(vault.exists());
        assertTrue(((List) DartSide.call("getQuarantinedFiles", null).value).isEmpty());
    }

    @Test
    public void filesQuarantinedTogetherEachKeepTheirOwnVaultCopy() throws IOException {
        List<DartSide.Reply> replies = new ArrayList<>();
        for (int i = 0; i < 20; i++) { // a batch of detections, sent without waiting for each reply
            File source = write(temp.newFile("threat" + i + ".apk"), new byte[]{'P', 'K', 3, 4}, 100);
            DartSide.Reply reply = new DartSide.Reply();
            // Going straight to the messenger lets all 20 calls be in flight, each with its own
            // Reply.
            MainActivity.methodChannel.messenger.callFromDart("com.nd1.edr/native",
                    new ChannelCall("quarantineFile", args("filePath", source.getPath())), reply);
            replies.add(reply);
        }
        // Replies can complete after the call returns, so the test polls until every one is done.
        DartSide.awaitTrue(() -> replies.stream().allMatch(reply -> reply.done));

        Set<Object> vaultCopies = new HashSet<>();
        for (DartSide.Reply reply : replies) {
            vaultCopies.add(((Map<String, Object>) reply.value).get("quarantined_path"));
        }
        // Twenty distinct vault paths, so files quarantined together never share or overwrite a
        // vault copy.
        assertEquals(20, vaultCopies.size());
        assertEquals(20, ((List) DartSide.call("getQuarantinedFiles", null).value).size());
    }

    @Test
    public void restoreDecodesXorVaultFilesAndRefusesMissingOnes() throws IOException {
        File vault = temp.newFile("old.bin");
        // Each byte is XORed with 0x5a; restoring this file must give back "ab".
        Files.write(vault.toPath(), new byte[]{'a' ^ 0x5a, 'b' ^ 0x5a});
        File target = new File(temp.getRoot(), "restored.txt");

        DartSide.call("restoreFile", args("quarantinedPath", vault.getPath(), "originalPath", target.getPath()));
        assertArrayEquals(new byte[]{'a', 'b'}, Files.readAllBytes(target.toPath()));

        // The first restore removed the vault file, so restoring the same path again replies
        // NOT_FOUND.
        assertEquals("NOT_FOUND", DartSide.call("restoreFile", args("quarantinedPath", vault.getPath(),
                "originalPath", target.getPath())).errorCode);
        // An empty quarantinedPath fails the argument check before any file lookup.
        assertEquals("INVALID_ARGUMENT", DartSide.call("restoreFile", args("quarantinedPath", "")).errorCode);
    }

    @Test
    public void quarantineRefusesMissingAndEmptyPaths() {
        // A missing source and an empty path give different error codes.
        assertEquals("FILE_NOT_FOUND", DartSide.call("quarantineFile",
                args("filePath", new File(temp.getRoot(), "gone.apk").getPath())).errorCode);
        assertEquals("INVALID_ARGUMENT", DartSide.call("quarantineFile", args("filePath", "")).errorCode);
    }

    @Test
    public void purgeDeletesTheVaultCopyAndItsRecord() throws IOException {
        File source = write(temp.newFile("spy.apk"), new byte[]{'P', 'K', 3, 4}, 100);
        Map<String, Object> record = (Map<String, Object>) DartSide.call("quarantineFile", args("filePath", source.getPath())).value;

        // Purge takes both the id and the vault path, and removes the copy and its record, leaving
        // nothing to restore.
        assertEquals(true, DartSide.call("purgeFile", args("id", record.get("id"),
                "quarantinedPath", record.get("quarantined_path"))).value);
        assertFalse(new File((String) record.get("quarantined_path")).exists());
        assertTrue(((List) DartSide.call("getQuarantinedFiles", null).value).isEmpty());
    }

    @Test
    public void deleteFileDirectlyDeletesAndRefusesAnEmptyPath() throws IOException {
        File file = temp.newFile("remote.apk");
        assertEquals(true, DartSide.call("deleteFileDirectly", args("filePath", file.getPath())).value);
        assertFalse(file.exists());
        // An empty path gives INVALID_PATH here, not the INVALID_ARGUMENT of the quarantine calls.
        assertEquals("INVALID_PATH", DartSide.call("deleteFileDirectly", args("filePath", "")).errorCode);
    }
}
