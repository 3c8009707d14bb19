/*
 * Serves as the native side of a Flutter app that scans, quarantines, restores and deletes files,
 * freezes apps, runs a local DNS VPN, and reports device and permission state. Calls from Dart
 * arrive on the channel set up in configureFlutterEngine and are dispatched by name in
 * handleMethodCall. Each handler either replies at once or launches a task in the activity's
 * coroutine scope and hands it the MethodResult to reply later. Quarantined files are encrypted
 * with AES-GCM under a keystore key, or under a key derived from ANDROID_ID when the keystore key
 * can't be obtained, and decryptFile tries the two keys in that same order. Outcomes of the VPN
 * consent and device admin screens come back through onActivityResult, matched by request codes 15
 * and 26.
 */
package com.nd1.edr_mobile;

import util.AppUtils;

import app.scope.CoroutineScope;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.VpnService;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Log;
import android.view.accessibility.AccessibilityManager;

import com.nd1.edr_mobile.services.EdrMasterSentinelService;
import com.nd1.edr_mobile.services.LocalDnsVpnService;

import collections.ArrayConverter;
import collections.EmptyLists;
import collections.MapFactory;

import app.notify.NotificationHelper;
import app.quarantine.ByteHexFormatter;
import app.quarantine.KeyEventHandler;
import app.quarantine.NotificationChannels;
import app.quarantine.FileDecryptor;
import app.quarantine.FileScanTask;
import app.quarantine.InstallStatusReceiver;
import app.quarantine.InstalledAppScanner;
import app.quarantine.PathCheckTask;
import app.quarantine.QuarantineFileCoroutine;
import app.quarantine.RestoreFileCoroutine;

import app.freeze.AppFreezeManager;
import app.freeze.AppWhitelistManager;
import app.freeze.FreezeTask;

import core.EventField;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import io.flutter.embedding.android.FlutterActivity;

import lang.BooleanUtils;

import methodcall.ChannelCall;

import org.json.JSONObject;

import reply.MethodResult;

import text.CharsetConstants;

import text.StringUtils;

import coroutines.CoroutineDispatchers;
import coroutines.CoroutineLauncher;
import coroutines.SupervisingJob;

/**
 * Single activity that hosts the Flutter UI. Its static fields give other code a way to reach the
 * channel and the main thread. Its instance fields hold state shared between the dispatcher and
 * the background tasks that receive the activity, such as the scan stop flag.
 */
public final class MainActivity extends FlutterActivity {
    /**
     * Static, so each run of configureFlutterEngine replaces it with the newest engine's channel;
     * it stays null until the first run.
     */
    public static MethodChannel methodChannel;
    /**
     * Handler bound to the main looper; posting to it moves work onto the UI thread, which is
     * where Flutter expects MethodChannel replies and calls to happen.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Scan stop flag: stopScan sets it to true, and scanDirectory resets it to false before
     * launching a FileScanTask that receives this activity.
     */
    public boolean isScanStopped;
    public File storageFile;
    /**
     * Scope for every coroutine launched from handleMethodCall; it is built once per activity, in
     * the constructor.
     */
    public final CoroutineScope scope;
    /**
     * Receiver for "com.nd1.edr.INSTALL_STATUS" broadcasts. configureFlutterEngine registers it
     * and onDestroy unregisters it, so both must use this same instance.
     */
    public final InstallStatusReceiver receiver;

    /**
     * Combines the background dispatcher with a fresh SupervisingJob to build the scope, and wraps
     * this activity in the receiver; both exist before the engine is configured.
     */
    public MainActivity() {
        this.scope = CoroutineLauncher.createScope(AppUtils.combineContexts(CoroutineDispatchers.background, new SupervisingJob()));
        this.receiver = new InstallStatusReceiver(this);
    }

    /**
     * Returns the AES key stored under a fixed alias in the Android keystore, creating it on first
     * use. Synchronized so that two threads calling at once can't both see the alias missing and
     * both generate a key.
     */
    public final synchronized SecretKey getKeystoreKey() throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException, CertificateException {
        String alias = "ND1_EDR_QUARANTINE_MASTER_KEY";
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // load(null) is required before any AndroidKeyStore lookup; without it the store is
        // uninitialised and containsAlias throws KeyStoreException.
        keyStore.load(null);
        if (!keyStore.containsAlias(alias)) {
            // A generator bound to the "AndroidKeyStore" provider stores the new key under the
            // alias by itself, so the next call finds it through containsAlias. The returned
            // object is a handle, and the key bytes stay inside the keystore.
            KeyGenerator keyGenerator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
            // The key is 256-bit, limited to encrypt and decrypt with GCM and no padding, and
            // usable without user authentication. encryptFile's "AES/GCM/NoPadding" transformation
            // has to match these parameters or init is refused.
            KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(alias,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setKeySize(256)
                    .setUserAuthenticationRequired(false)
                    .build();
            keyGenerator.init(spec);
            SecretKey secretKey = keyGenerator.generateKey();
            return secretKey;
        }
        // Later calls read the entry with no protection parameter. An entry that isn't a secret
        // key entry, or one that yields a null key, ends in the exception below.
        KeyStore.Entry entry = keyStore.getEntry(alias, null);
        KeyStore.SecretKeyEntry secretKeyEntry = null;
        if (entry instanceof KeyStore.SecretKeyEntry) {
            secretKeyEntry = (KeyStore.SecretKeyEntry) entry;
        }
        if (secretKeyEntry != null) {
            SecretKey secretKey = secretKeyEntry.getSecretKey();
            if (secretKey != null) {
                return secretKey;
            }
        }
        // Callers catch this: encryptFile and decryptFile then continue with the legacy key.
        throw new IllegalStateException("Gagal memuat kunci dari AndroidKeyStore");
    }

    // Software key derived from the ANDROID_ID, used when the hardware keystore is unavailable
    public final SecretKeySpec getLegacyKey() throws NoSuchAlgorithmException {
        ContentResolver contentResolver = getContentResolver();
        // The fallback key depends on this value, so it must come out the same at encryption and
        // at decryption for a file to be restored.
        String androidId = Settings.Secure.getString(contentResolver, "android_id");
        // When ANDROID_ID is null, a fixed seed takes its place, so the derived key is then the
        // same on every device where that happens.
        if (androidId == null) {
            androidId = "LEGACY_KEY_SEED_PLACEHOLDER";
        }
        // The seed is ANDROID_ID plus a fixed suffix. Its SHA-256 digest is 32 bytes, which
        // becomes a 256-bit AES key, and the same input always gives the same key.
        MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
        String seed = androidId + "_LEGACY_KEY_SALT_PLACEHOLDER";
        // The charset has to stay the same between encryption and decryption: different bytes
        // would give a different digest and so a different key.
        Charset charset = CharsetConstants.DEFAULT_CHARSET;
        byte[] keyBytes = seed.getBytes(charset);
        byte[] keyHash = sha256.digest(keyBytes);
        return new SecretKeySpec(keyHash, "AES");
    }

    /**
     * Decrypts with the keystore key first. Any exception in that attempt, whether from loading
     * the key or from decrypting, leads to a second attempt with the legacy key, which mirrors
     * encryptFile's fallback since no marker records which key was used. An exception from the
     * second attempt propagates to the caller.
     */
    public static final void decryptFile(MainActivity activity, File sourceFile, File targetFile) throws NoSuchAlgorithmException {
        FileDecryptor fileDecryptor = new FileDecryptor(sourceFile, targetFile);
        try {
            fileDecryptor.invoke(activity.getKeystoreKey());
        } catch (Exception e) {
            Log.w("MainActivity", "Dekripsi dengan Hardware Keystore gagal (" + e.getMessage() + "), mencoba dekripsi dengan legacy key...");
            fileDecryptor.invoke(activity.getLegacyKey());
        }
    }

    /**
     * Encrypts sourceFile into targetFile, and the output is the IV, then the ciphertext, then the
     * GCM tag from doFinal. For example, a 20,000-byte source is read in chunks of 8192, 8192 and
     * 3616 bytes. With the 12-byte IV and a 16-byte tag, the target holds 12 + 20,000 + 16 =
     * 20,028 bytes.
     */
    public static final void encryptFile(MainActivity activity, File sourceFile, File targetFile) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        SecretKey secretKey;
        try {
            secretKey = activity.getKeystoreKey();
        } catch (Exception e) {
            Log.w("MainActivity", "Hardware Keystore tidak tersedia, fallback ke seed terisolasi: " + e.getMessage());
            secretKey = activity.getLegacyKey();
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The cipher picks the random 12-byte IV itself: a keystore key refuses one from the caller.
        cipher.init(Cipher.ENCRYPT_MODE, secretKey);
        // The IV is read back after init because the cipher generated it. Decryption needs these
        // exact bytes, and that is why they are written first.
        byte[] iv = cipher.getIV();
        FileOutputStream fos = new FileOutputStream(targetFile);
        try {
            // The IV is written in front of the ciphertext
            fos.write(iv);
            FileInputStream fileInputStream = new FileInputStream(sourceFile);
            try {
                // Reading in 8 KB chunks keeps memory use fixed whatever the file size.
                byte[] buffer = new byte[8192];
                while (true) {
                    int read = fileInputStream.read(buffer);
                    if (read == -1) {
                        break;
                    }
                    // update may buffer its input and return null or an empty array, so only
                    // non-empty output is written. Nothing is lost, because doFinal flushes
                    // whatever is still held.
                    byte[] updated = cipher.update(buffer, 0, read);
                    if (updated != null && updated.length != 0) {
                        fos.write(updated);
                    }
                }
                // doFinal emits the last ciphertext bytes and the authentication tag. Without it
                // the file would fail GCM verification on decryption.
                byte[] finalData = cipher.doFinal();
                if (finalData != null && finalData.length != 0) {
                    fos.write(finalData);
                }
            } catch (Throwable th) {
                // On failure the input stream is closed with the original throwable passed along,
                // then the throwable is rethrown. The outer catch does the same for the output
                // stream, and the target file is not deleted here.
                AppUtils.closeFinally(fileInputStream, th);
                throw th;
            }
            // This explicit close runs only on the success path, since the catch blocks handle
            // only failures.
            fileInputStream.close();
        } catch (Throwable th) {
            AppUtils.closeFinally(fos, th);
            throw th;
        }
        fos.close();
    }

    // Returns the hex SHA-256 of the file, or null if it cannot be read
    public static String computeSha256(File file) {
        MessageDigest digest;
        FileInputStream stream;
        try {
            // The digest and the stream are both set up before any reading. If the file can't be
            // opened, because it is missing, unreadable or a directory, the method returns null at
            // once.
            digest = MessageDigest.getInstance("SHA-256");
            stream = new FileInputStream(file);
        } catch (Exception e) {
            return null;
        }
        try {
            byte[] buffer = new byte[8192];
            while (true) {
                int read = stream.read(buffer);
                if (read == -1) {
                    break;
                }
                // Only the bytes actually read are hashed, so a short final chunk adds no stale
                // buffer contents. An empty file gives the SHA-256 of zero bytes.
                digest.update(buffer, 0, read);
            }
        } catch (Throwable th) {
            // An exception while reading closes the stream and is rethrown into the inner catch,
            // which turns it into null. Callers therefore get the same null for an open failure
            // and a read failure.
            try {
                AppUtils.closeFinally(stream, th);
                throw th;
            } catch (Exception e) {
                return null;
            }
        }
        try {
            stream.close();
            // The 32-byte digest is turned into text one byte at a time by joinToString with
            // ByteHexFormatter.
            byte[] hash = digest.digest();
            return ArrayConverter.joinToString(hash, new ByteHexFormatter(0));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Heuristic root check that returns true as soon as any listed su binary or Superuser.apk path
     * exists. If none exists, it returns true only when the build tags contain "test-keys", which
     * marks a build signed with test keys rather than release keys.
     */
    public static boolean isRootDetected() {
        String[] paths = {"/system/app/Superuser.apk", "/sbin/su", "/system/bin/su", "/system/xbin/su",
                "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su", "/system/bin/failsafe/su",
                "/data/local/su"};
        for (String path : paths) {
            if (new File(path).exists()) {
                return true;
            }
        }
        // Build.TAGS can be null on some builds, hence the null check before the substring test.
        String tags = Build.TAGS;
        return tags != null && StringUtils.contains(tags, "test-keys", false);
    }

    /**
     * Dispatches each channel call by name through a chain of negated equals tests. A name's
     * handler sits in an else branch far below its test, while the names from getQuarantinedFiles
     * onward are tested positively. A branch either replies on result itself or launches a
     * coroutine that receives result and replies later, and in the second case the branch doesn't
     * touch result again, since a Flutter result takes one reply.
     */
    public static final void handleMethodCall(MainActivity activity, ChannelCall call, MethodResult result) {
        String method = call.method;

        // "openSecuritySetting" is handled in the last else branch of the method, which opens the
        // screen named by settingType.
        if (!method.equals("openSecuritySetting")) {

            // "canInstallUnknownApps" is answered in the matching else branch near the end of the
            // method.
            if (!method.equals("canInstallUnknownApps")) {
                // "openInstallPermissionSettings" is handled in its else branch near the end; each
                // test down to setAntiUninstall pairs with an else branch in reverse order.
                if (!method.equals("openInstallPermissionSettings")) {

                    if (!method.equals("getDeviceInfo")) {

                        // "getSecurityPosture" reaches the else branch that builds the nine-flag
                        // map.
                        if (!method.equals("getSecurityPosture")) {

                            if (!method.equals("startVpn")) {

                                if (!method.equals("stopVpn")) {

                                    if (!method.equals("startSentinel")) {

                                        if (!method.equals("stopSentinel")) {

                                            if (!method.equals("lockDevice")) {

                                                if (!method.equals("installApk")) {

                                                    if (!method.equals("deleteFileDirectly")) {

                                                        if (!method.equals("quarantineFile")) {

                                                            if (!method.equals("scanDirectory")) {

                                                                if (!method.equals("stopScan")) {

                                                                    if (!method.equals("isDeviceOwner")) {

                                                                        if (!method.equals("updateDnsBlacklist")) {

                                                                            if (!method.equals("getDnsBlacklist")) {

                                                                                // "setAntiUninstall" is the innermost negated test;
                                                                                // its handler is the first else branch after the
                                                                                // positive chain closes.
                                                                                if (!method.equals("setAntiUninstall")) {

                                                                                    // From here on, names are tested positively.
                                                                                    // getQuarantinedFiles turns every stored metadata
                                                                                    // record into a map.
                                                                                    if (method.equals("getQuarantinedFiles")) {
                                                                                        try {
                                                                                            // Mode 0 is Context.MODE_PRIVATE. Entries are keyed
                                                                                            // by id, as purgeFile's remove(id) shows, and each
                                                                                            // value is a JSON string.
                                                                                            SharedPreferences prefs = activity.getApplicationContext().getSharedPreferences("edr_quarantine_meta", 0);
                                                                                            Map<String, ?> all = prefs.getAll();
                                                                                            List quarantinedList = new ArrayList();
                                                                                            for (Map.Entry<String, ?> entry : all.entrySet()) {
                                                                                                Object value = entry.getValue();
                                                                                                // Non-string values are skipped. Missing JSON fields
                                                                                                // come back as "" from optString and 0 from optLong,
                                                                                                // so a partial record still yields all eight keys. A
                                                                                                // value that isn't valid JSON throws, and the whole
                                                                                                // call then fails with GET_QUARANTINE_ERROR.
                                                                                                if (value instanceof String) {
                                                                                                    JSONObject meta = new JSONObject((String) value);
                                                                                                    // AppUtils.pair takes the value first and the key
                                                                                                    // second, and the keys repeat the JSON field names.
                                                                                                    // The list follows the preference map's iteration
                                                                                                    // order, which is not sorted.
                                                                                                    quarantinedList.add(MapFactory.mapOf(new EventField[]{AppUtils.pair(meta.optString("id"), "id"), AppUtils.pair(meta.optString("file_name"), "file_name"), AppUtils.pair(meta.optString("original_path"), "original_path"), AppUtils.pair(meta.optString("quarantined_path"), "quarantined_path"), AppUtils.pair(meta.optString("sha256"), "sha256"), AppUtils.pair(meta.optLong("file_size"), "file_size"), AppUtils.pair(meta.optString("threat_name"), "threat_name"), AppUtils.pair(meta.optLong("quarantined_at"), "quarantined_at")}));
                                                                                                }
                                                                                            }

                                                                                            result.success(quarantinedList);
                                                                                        } catch (Exception e) {
                                                                                            result.error("GET_QUARANTINE_ERROR", e.getMessage(), null);
                                                                                        }
                                                                                    } else {
                                                                                        // restoreFile needs both paths to be non-empty,
                                                                                        // while id may be null and is passed on unchanged.
                                                                                        // RestoreFileCoroutine receives result, so the reply
                                                                                        // comes from it rather than from this branch.
                                                                                        if (method.equals("restoreFile")) {
                                                                                            String id = (String) call.argument("id");
                                                                                            String quarantinedPath = (String) call.argument("quarantinedPath");
                                                                                            String originalPath = (String) call.argument("originalPath");
                                                                                            if (!(quarantinedPath == null || quarantinedPath.length() == 0) && !(originalPath == null || originalPath.length() == 0)) {
                                                                                                CoroutineLauncher.launch(activity.scope, null, new RestoreFileCoroutine(quarantinedPath, originalPath, activity, id, result, null), 3);

                                                                                            } else {
                                                                                                result.error("INVALID_ARGUMENT", "quarantinedPath dan originalPath diperlukan", null);
                                                                                            }
                                                                                        } else {
                                                                                            // purgeFile deletes the vault file when a path is
                                                                                            // given and drops the metadata when an id is given;
                                                                                            // either argument may be absent. The reply is true
                                                                                            // whatever delete returned, including when the file
                                                                                            // was already gone.
                                                                                            if (method.equals("purgeFile")) {
                                                                                                String id = (String) call.argument("id");
                                                                                                String quarantinedPath = (String) call.argument("quarantinedPath");

                                                                                                if (quarantinedPath != null) {
                                                                                                    File vaultFile = new File(quarantinedPath);
                                                                                                    vaultFile.delete();
                                                                                                }

                                                                                                if (id != null) {
                                                                                                    SharedPreferences prefs = activity.getApplicationContext().getSharedPreferences("edr_quarantine_meta", 0);

                                                                                                    // apply writes to disk asynchronously, but later
                                                                                                    // reads through the preferences in this process see
                                                                                                    // the removal at once.
                                                                                                    prefs.edit().remove(id).apply();
                                                                                                }

                                                                                                result.success(true);

                                                                                            } else {
                                                                                                // approveApp turns null arguments into "" and
                                                                                                // rejects a blank packageName with INVALID_ARGUMENT
                                                                                                // before anything is stored. appName may stay empty.
                                                                                                if (method.equals("approveApp")) {
                                                                                                    String packageName = (String) call.argument("packageName");

                                                                                                    if (packageName == null) {
                                                                                                        packageName = "";
                                                                                                    }

                                                                                                    String appName = (String) call.argument("appName");

                                                                                                    if (appName == null) {
                                                                                                        appName = "";
                                                                                                    }

                                                                                                    if (!StringUtils.isBlank(packageName)) {
                                                                                                        Context context = activity.getApplicationContext();

                                                                                                        AppWhitelistManager.approvePackage(context, packageName, appName);

                                                                                                        result.success(true);
                                                                                                    } else {
                                                                                                        result.error("INVALID_ARGUMENT", "packageName tidak boleh kosong", null);
                                                                                                    }
                                                                                                } else {
                                                                                                    // rejectApp handles null and blank values the same
                                                                                                    // way as approveApp, then removes the package from
                                                                                                    // holding.
                                                                                                    if (method.equals("rejectApp")) {
                                                                                                        String packageName = (String) call.argument("packageName");

                                                                                                        if (packageName == null) {
                                                                                                            packageName = "";
                                                                                                        }

                                                                                                        if (!StringUtils.isBlank(packageName)) {
                                                                                                            Context context = activity.getApplicationContext();

                                                                                                            AppWhitelistManager.removeFromHolding(context, packageName);

                                                                                                            result.success(true);
                                                                                                        } else {
                                                                                                            result.error("INVALID_ARGUMENT", "packageName tidak boleh kosong", null);
                                                                                                        }
                                                                                                    } else {
                                                                                                        // syncWhitelist queues a FreezeTask on
                                                                                                        // AppWhitelistManager's executor and replies true
                                                                                                        // before the task runs. The reply means only that
                                                                                                        // the work was queued.
                                                                                                        if (method.equals("syncWhitelist")) {
                                                                                                            Context context = activity.getApplicationContext();

                                                                                                            AppWhitelistManager.executor.execute(new FreezeTask(context, 2));

                                                                                                            result.success(true);
                                                                                                        } else {
                                                                                                            // getInstalledAppsAudit, evaluateDeviceIntegrity and
                                                                                                            // evaluateNetworkSecurity all launch
                                                                                                            // InstalledAppScanner, told apart only by the
                                                                                                            // trailing integer 2, 1 or 0. The scanner replies
                                                                                                            // through result.
                                                                                                            if (method.equals("getInstalledAppsAudit")) {
                                                                                                                CoroutineLauncher.launch(activity.scope, null, new InstalledAppScanner(activity, result, null, 2), 3);

                                                                                                            } else {
                                                                                                                if (method.equals("evaluateDeviceIntegrity")) {
                                                                                                                    CoroutineLauncher.launch(activity.scope, null, new InstalledAppScanner(activity, result, null, 1), 3);

                                                                                                                } else {
                                                                                                                    if (method.equals("evaluateNetworkSecurity")) {
                                                                                                                        CoroutineLauncher.launch(activity.scope, null, new InstalledAppScanner(activity, result, null, 0), 3);

                                                                                                                    } else {
                                                                                                                        // suspendDevice and resumeDevice call
                                                                                                                        // AppFreezeManager on the calling thread and reply
                                                                                                                        // true once the call returns.
                                                                                                                        if (method.equals("suspendDevice")) {
                                                                                                                            Context context = activity.getApplicationContext();

                                                                                                                            AppFreezeManager.freezeAll(context);

                                                                                                                            result.success(true);
                                                                                                                        } else {
                                                                                                                            if (method.equals("resumeDevice")) {
                                                                                                                                Context context = activity.getApplicationContext();

                                                                                                                                AppFreezeManager.unfreezeAll(context);

                                                                                                                                result.success(true);
                                                                                                                            } else {
                                                                                                                                if (method.equals("suspendPackage")) {
                                                                                                                                    String packageName = (String) call.argument("packageName");
                                                                                                                                    Boolean suspendArg = (Boolean) call.argument("suspend");
                                                                                                                                    // suspend defaults to true when absent, so a call
                                                                                                                                    // carrying only packageName freezes the app.
                                                                                                                                    boolean suspend = suspendArg != null ? suspendArg.booleanValue() : true;

                                                                                                                                    if (packageName != null) {
                                                                                                                                        boolean success;
                                                                                                                                        // Freezing replies with freezeApp's boolean.
                                                                                                                                        // Unfreezing always replies true, because
                                                                                                                                        // unfreezeApp returns no outcome here.
                                                                                                                                        if (suspend) {
                                                                                                                                            Context context = activity.getApplicationContext();

                                                                                                                                            success = AppFreezeManager.freezeApp(context, packageName);
                                                                                                                                        } else {
                                                                                                                                            Context context = activity.getApplicationContext();

                                                                                                                                            AppFreezeManager.unfreezeApp(context, packageName);
                                                                                                                                            success = true;
                                                                                                                                        }
                                                                                                                                        result.success(success);
                                                                                                                                    } else {
                                                                                                                                        result.error("INVALID_ARGUMENT", "packageName tidak boleh null", null);
                                                                                                                                    }
                                                                                                                                } else {
                                                                                                                                    if (method.equals("isHostIsolated")) {
                                                                                                                                        Context context = activity.getApplicationContext();

                                                                                                                                        boolean isIsolated = AppUtils.isHostIsolated(context);
                                                                                                                                        result.success(isIsolated);
                                                                                                                                    } else {
                                                                                                                                        if (method.equals("setHostIsolation")) {
                                                                                                                                            Boolean isolateArg = (Boolean) call.argument("isolate");
                                                                                                                                            // isolate defaults to false, so a call without it
                                                                                                                                            // lifts isolation.
                                                                                                                                            boolean isolate = isolateArg != null ? isolateArg.booleanValue() : false;

                                                                                                                                            try {
                                                                                                                                                Intent intent = new Intent(activity, LocalDnsVpnService.class);
                                                                                                                                                if (isolate) {
                                                                                                                                                    intent.setAction("com.nd1.edr.ISOLATE_NETWORK");
                                                                                                                                                } else {
                                                                                                                                                    intent.setAction("com.nd1.edr.UNISOLATE_NETWORK");
                                                                                                                                                }
                                                                                                                                                // The choice reaches LocalDnsVpnService as an intent
                                                                                                                                                // action. A reply of true means the start request
                                                                                                                                                // was accepted, not that the service has applied it.
                                                                                                                                                activity.startService(intent);

                                                                                                                                                result.success(true);
                                                                                                                                            } catch (Exception e) {
                                                                                                                                                result.error("ISOLATION_ERROR", e.getMessage(), null);
                                                                                                                                            }
                                                                                                                                        } else {
                                                                                                                                            if (method.equals("getAppVersionInfo")) {
                                                                                                                                                try {
                                                                                                                                                    PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
                                                                                                                                                    int versionCode;
                                                                                                                                                    // On API 28 and later the long version code is cast
                                                                                                                                                    // to int, which keeps its low 32 bits: 0x100000005
                                                                                                                                                    // (major 1, code 5) becomes 5.
                                                                                                                                                    if (Build.VERSION.SDK_INT >= 28) {
                                                                                                                                                        versionCode = (int) packageInfo.getLongVersionCode();
                                                                                                                                                    } else {
                                                                                                                                                        versionCode = packageInfo.versionCode;
                                                                                                                                                    }
                                                                                                                                                    String versionName = packageInfo.versionName;
                                                                                                                                                    if (versionName == null) {
                                                                                                                                                        versionName = "1.0.0";
                                                                                                                                                    }
                                                                                                                                                    result.success(MapFactory.mapOf(new EventField[]{AppUtils.pair(versionName, "versionName"), AppUtils.pair(versionCode, "versionCode")}));
                                                                                                                                                } catch (Exception e) {
                                                                                                                                                    // Any failure replies with versionName "1.0.0" and
                                                                                                                                                    // versionCode 1 instead of an error, so the Dart
                                                                                                                                                    // side can't tell real values from this default.
                                                                                                                                                    result.success(MapFactory.mapOf(new EventField[]{AppUtils.pair("1.0.0", "versionName"), AppUtils.pair(1, "versionCode")}));
                                                                                                                                                }
                                                                                                                                            } else {
                                                                                                                                                if (method.equals("getAvailableStorage")) {
                                                                                                                                                    try {
                                                                                                                                                        // Reports the free bytes on the filesystem holding
                                                                                                                                                        // the cache directory. A failure replies -1 rather
                                                                                                                                                        // than an error, so the caller must check for a
                                                                                                                                                        // negative value.
                                                                                                                                                        StatFs stat = new StatFs(activity.getCacheDir().getPath());
                                                                                                                                                        long availableBytes = stat.getAvailableBytes();
                                                                                                                                                        result.success(availableBytes);
                                                                                                                                                    } catch (Exception e) {
                                                                                                                                                        result.success(-1L);
                                                                                                                                                    }
                                                                                                                                                } else {
                                                                                                                                                    if (method.equals("getUpdateCachePath")) {
                                                                                                                                                        try {
                                                                                                                                                            // Returns cache/app_updates and creates it when
                                                                                                                                                            // missing. mkdirs' result is not checked, so the
                                                                                                                                                            // path is returned even if the directory couldn't be
                                                                                                                                                            // made, and an exception falls back to the bare
                                                                                                                                                            // cache directory path.
                                                                                                                                                            File updateDir = new File(activity.getCacheDir(), "app_updates");
                                                                                                                                                            if (!updateDir.exists()) {
                                                                                                                                                                updateDir.mkdirs();
                                                                                                                                                            }
                                                                                                                                                            result.success(updateDir.getAbsolutePath());
                                                                                                                                                        } catch (Exception e) {
                                                                                                                                                            result.success(activity.getCacheDir().getAbsolutePath());
                                                                                                                                                        }
                                                                                                                                                    } else {
                                                                                                                                                        if (method.equals("isDeviceFrozen")) {
                                                                                                                                                            Context context = activity.getApplicationContext();

                                                                                                                                                            // The frozen state comes straight from
                                                                                                                                                            // AppFreezeManager.
                                                                                                                                                            result.success(AppFreezeManager.isDeviceFrozen(context));

                                                                                                                                                        } else {
                                                                                                                                                            // Any unrecognised name replies notImplemented,
                                                                                                                                                            // which the Dart side receives as a
                                                                                                                                                            // MissingPluginException.
                                                                                                                                                            result.notImplemented();
                                                                                                                                                        }
                                                                                                                                                    }
                                                                                                                                                }
                                                                                                                                            }
                                                                                                                                        }
                                                                                                                                    }
                                                                                                                                }
                                                                                                                            }
                                                                                                                        }
                                                                                                                    }
                                                                                                                }
                                                                                                            }
                                                                                                        }
                                                                                                    }
                                                                                                }
                                                                                            }
                                                                                        }
                                                                                    }
                                                                                } else {
                                                                                    // setAntiUninstall: enabled defaults to true when
                                                                                    // the argument is absent.
                                                                                    Boolean enabledArg = (Boolean) call.argument("enabled");
                                                                                    boolean enabled = enabledArg != null ? enabledArg.booleanValue() : true;

                                                                                    AppUtils.setAntiUninstall(activity.getApplicationContext(), enabled);

                                                                                    result.success(true);
                                                                                }
                                                                            } else {
                                                                                // getDnsBlacklist replies with a fresh ArrayList
                                                                                // copy of the blacklist rather than the collection
                                                                                // itself.
                                                                                result.success(new ArrayList(AppUtils.getDnsBlacklist()));
                                                                            }
                                                                        } else {
                                                                            // updateDnsBlacklist passes a missing domains
                                                                            // argument on as an empty list rather than null. The
                                                                            // element types are not checked here.
                                                                            List domains = (List) call.argument("domains");

                                                                            if (domains == null) {
                                                                                domains = EmptyLists.EMPTY;
                                                                            }

                                                                            AppUtils.updateDnsBlacklist(domains);

                                                                            result.success(true);
                                                                        }
                                                                    } else {
                                                                        // isDeviceOwner is true only when this package is
                                                                        // the device owner; an active device admin alone
                                                                        // does not count.
                                                                        DevicePolicyManager dpm = (DevicePolicyManager) activity.getSystemService("device_policy");
                                                                        result.success(dpm.isDeviceOwnerApp(activity.getPackageName()));
                                                                    }
                                                                } else {
                                                                    // stopScan only sets the flag and replies, without
                                                                    // waiting for a running FileScanTask to finish.
                                                                    activity.isScanStopped = true;
                                                                    result.success(true);
                                                                }
                                                            } else {
                                                                // scanDirectory falls back to the external storage
                                                                // root when path is null, empty or names nothing
                                                                // that exists. For example, "/no/such/dir" scans the
                                                                // storage root.
                                                                String path = (String) call.argument("path");
                                                                File targetDirectory;
                                                                if (path != null) {
                                                                    if (path.length() != 0 && (new File(path)).exists()) {
                                                                        targetDirectory = new File(path);
                                                                    } else {
                                                                        targetDirectory = Environment.getExternalStorageDirectory();
                                                                    }
                                                                } else {
                                                                    targetDirectory = Environment.getExternalStorageDirectory();
                                                                }

                                                                // The flag is cleared before the launch so that a
                                                                // stop left over from an earlier scan doesn't end
                                                                // the new one. The reply of true comes straight
                                                                // away, while the scan runs in the background.
                                                                activity.isScanStopped = false;
                                                                CoroutineLauncher.launch(activity.scope, null, new FileScanTask(activity, targetDirectory, null), 3);
                                                                result.success(true);
                                                            }
                                                        } else {
                                                            // quarantineFile uses "Malware.Generic" when no
                                                            // threatName is given and rejects a null or empty
                                                            // filePath. QuarantineFileCoroutine does the work
                                                            // and sends the reply.
                                                            String filePath = (String) call.argument("filePath");
                                                            String threatName = (String) call.argument("threatName");

                                                            if (threatName == null) {
                                                                threatName = "Malware.Generic";
                                                            }

                                                            if (filePath != null && filePath.length() != 0) {
                                                                CoroutineLauncher.launch(activity.scope, null, new QuarantineFileCoroutine(filePath, activity, result, threatName, null), 3);
                                                            } else {
                                                                result.error("INVALID_ARGUMENT", "filePath wajib diisi", null);
                                                            }
                                                        }
                                                    } else {
                                                        // deleteFileDirectly treats a missing file as
                                                        // already deleted and replies true. For an existing
                                                        // file it replies with delete's result, logged at
                                                        // warning level.
                                                        String filePath = (String) call.argument("filePath");
                                                        if (filePath != null && filePath.length() != 0) {
                                                            try {
                                                                File file = new File(filePath);
                                                                if (file.exists()) {
                                                                    boolean deleted = file.delete();
                                                                    Log.w("MainActivity", "Remote purge file: " + filePath + ", status berhasil: " + deleted);
                                                                    result.success(deleted);
                                                                } else {
                                                                    result.success(true);
                                                                }
                                                            } catch (Exception e) {
                                                                Log.e("MainActivity", "Gagal menghapus file langsung: " + e.getMessage());
                                                                result.error("DELETE_FAILED", e.getMessage(), null);
                                                            }
                                                        } else {
                                                            result.error("INVALID_PATH", "filePath tidak boleh kosong", null);
                                                        }
                                                    }
                                                } else {
                                                    // installApk requires a non-empty filePath and hands
                                                    // it to PathCheckTask, which replies.
                                                    String filePath = (String) call.argument("filePath");
                                                    if (filePath != null && filePath.length() != 0) {
                                                        CoroutineLauncher.launch(activity.scope, null, new PathCheckTask(activity, filePath, result, null), 3);
                                                    } else {
                                                        result.error("INVALID_PATH", "filePath wajib diisi", null);
                                                    }
                                                }
                                            } else {
                                                // lockNow runs only while the app's device admin
                                                // component is active; otherwise the reply is
                                                // NOT_ADMIN. Exceptions, such as a SecurityException
                                                // when the admin lacks the force-lock policy, become
                                                // LOCK_ERROR.
                                                try {
                                                    DevicePolicyManager dpm = (DevicePolicyManager) activity.getSystemService("device_policy");
                                                    ComponentName adminComponent = AppUtils.deviceAdminComponent(activity.getApplicationContext());

                                                    if (dpm.isAdminActive(adminComponent)) {
                                                        dpm.lockNow();
                                                        result.success(true);
                                                    } else {
                                                        result.error("NOT_ADMIN", "Device Admin/Owner belum aktif untuk lockNow()", null);
                                                    }
                                                } catch (Exception e) {
                                                    result.error("LOCK_ERROR", e.getMessage(), null);
                                                }
                                            }
                                        } else {
                                            // stopSentinel calls stopService on the application
                                            // context and replies true even if the service wasn't
                                            // running.
                                            try {
                                                Intent intent = new Intent(activity.getApplicationContext(), EdrMasterSentinelService.class);
                                                activity.getApplicationContext().stopService(intent);
                                                result.success(true);
                                            } catch (Exception e) {
                                                result.error("SENTINEL_ERROR", e.getMessage(), null);
                                            }
                                        }
                                    } else {
                                        // From API 26 the sentinel starts through
                                        // NotificationChannels.startForeground, since Android 8
                                        // and later restrict starting services from the
                                        // background; older versions use startService.
                                        try {
                                            Context context = activity.getApplicationContext();
                                            Intent intent = new Intent(context, EdrMasterSentinelService.class);
                                            if (Build.VERSION.SDK_INT >= 26) {
                                                NotificationChannels.startForeground(context, intent);
                                            } else {
                                                context.startService(intent);
                                            }
                                            result.success(true);
                                        } catch (Exception e) {
                                            result.error("SENTINEL_ERROR", e.getMessage(), null);
                                        }
                                    }
                                } else {
                                    // stopVpn sends STOP_VPN as an action through startService, so
                                    // the running LocalDnsVpnService receives the command in its
                                    // start handling instead of being stopped from outside.
                                    try {
                                        Intent stopIntent = new Intent(activity, LocalDnsVpnService.class);
                                        stopIntent.setAction("com.nd1.edr.STOP_VPN");
                                        activity.startService(stopIntent);

                                        result.success(true);
                                    } catch (Exception e) {
                                        result.error("VPN_ERROR", e.getMessage(), null);
                                    }
                                }
                            } else {
                                try {
                                    // prepare returns an intent when the user has not yet granted
                                    // VPN consent; the consent screen then opens under request
                                    // code 15 and the reply is false. onActivityResult starts the
                                    // service once the user accepts.
                                    Intent prepareIntent = VpnService.prepare(activity);
                                    if (prepareIntent != null) {
                                        activity.startActivityForResult(prepareIntent, 15);
                                        result.success(false);
                                    } else {
                                        // A null intent means consent is already in place, so
                                        // onActivityResult is called directly with RESULT_OK to
                                        // reuse the same start path, and the reply is true.
                                        activity.onActivityResult(15, RESULT_OK, null);
                                        result.success(true);
                                    }
                                } catch (Exception e) {
                                    result.error("VPN_ERROR", e.getMessage(), null);
                                }
                            }
                        } else {
                            // Any exception while the flags are gathered turns the whole reply
                            // into POSTURE_ERROR.
                            try {
                                Object service = activity.getSystemService("accessibility");
                                AccessibilityManager am;
                                if (!(service instanceof AccessibilityManager)) {
                                    am = null;
                                } else {
                                    am = (AccessibilityManager) service;
                                }
                                // -1 sets every feedback-type bit, so enabled services of all
                                // feedback types are listed. A missing manager gives an empty
                                // list.
                                List enabledServices = am != null ? am.getEnabledAccessibilityServiceList(-1) : null;
                                if (enabledServices == null) {
                                    enabledServices = EmptyLists.EMPTY;
                                }
                                boolean accessibilityActive = false;
                                if (!enabledServices.isEmpty()) {
                                    for (Object serviceInfo : enabledServices) {
                                        // Accessibility counts as active when any enabled service
                                        // belongs to this app's package.
                                        if (BooleanUtils.areEqual(((AccessibilityServiceInfo) serviceInfo).getResolveInfo().serviceInfo.packageName, activity.getPackageName())) {
                                            accessibilityActive = true;
                                            break;
                                        }
                                    }
                                }
                                boolean overlayActive = Settings.canDrawOverlays(activity);
                                boolean installActive = true;
                                // Below API 26 there is no per-app install permission, so the flag
                                // is reported true. On newer versions a failed query counts as not
                                // granted.
                                if (Build.VERSION.SDK_INT < 26) {
                                    installActive = true;
                                } else {
                                    try {
                                        PackageManager pm = activity.getPackageManager();
                                        installActive = pm.canRequestPackageInstalls();
                                    } catch (Exception e) {
                                        installActive = false;
                                    }
                                }
                                boolean notificationListenerActive = false;
                                boolean notifEnabled = false;
                                // On API 33 and later the flag is the POST_NOTIFICATIONS runtime
                                // permission, where 0 is PERMISSION_GRANTED; below that it is the
                                // app-level notification switch.
                                if (Build.VERSION.SDK_INT >= 33) {
                                    notifEnabled = AppUtils.checkSelfPermission(activity, "android.permission.POST_NOTIFICATIONS") == 0;
                                } else {
                                    notifEnabled = NotificationHelper.create(activity).areEnabled();
                                }
                                String flat = Settings.Secure.getString(activity.getContentResolver(), "enabled_notification_listeners");
                                if (flat == null) {
                                    flat = "";
                                }
                                // notification_listener_granted is true whenever notifications are
                                // enabled. Only otherwise is the enabled_notification_listeners
                                // setting searched for the package name.
                                if (notifEnabled) {
                                    notificationListenerActive = true;
                                } else {
                                    String packageName = activity.getPackageName();
                                    notificationListenerActive = StringUtils.contains(flat, packageName, false);
                                }

                                DevicePolicyManager dpm = (DevicePolicyManager) activity.getSystemService("device_policy");
                                boolean isDeviceOwner = dpm.isDeviceOwnerApp(activity.getPackageName());
                                boolean isAdmin = dpm.isAdminActive(AppUtils.deviceAdminComponent(activity.getApplicationContext()));
                                boolean rootDetected = isRootDetected();
                                boolean storageActive = false;
                                // On API 30 and later storage means all-files access; below that
                                // it means READ_EXTERNAL_STORAGE.
                                if (Build.VERSION.SDK_INT >= 30) {
                                    storageActive = Environment.isExternalStorageManager();
                                } else {
                                    storageActive = AppUtils.checkSelfPermission(activity, "android.permission.READ_EXTERNAL_STORAGE") == 0;
                                }
                                boolean hostIsolated = AppUtils.isHostIsolated(activity.getApplicationContext());

                                // As elsewhere, each pair has its value first and its key second,
                                // giving nine keys in the reply.
                                result.success(MapFactory.mapOf(new EventField[]{AppUtils.pair(accessibilityActive, "accessibility_enabled"), AppUtils.pair(overlayActive, "overlay_granted"), AppUtils.pair(installActive, "install_unknown_granted"), AppUtils.pair(notificationListenerActive, "notification_listener_granted"), AppUtils.pair(storageActive, "storage_granted"), AppUtils.pair(rootDetected, "is_root_detected"), AppUtils.pair(isDeviceOwner, "device_owner_active"), AppUtils.pair(isAdmin, "device_admin_active"), AppUtils.pair(hostIsolated, "is_host_isolated")}));
                            } catch (Exception e) {
                                result.error("POSTURE_ERROR", e.getMessage(), null);
                            }
                        }
                    } else {
                        try {
                            Object service = activity.getSystemService("batterymanager");
                            BatteryManager batteryManager;
                            if (!(service instanceof BatteryManager)) {
                                batteryManager = null;
                            } else {
                                batteryManager = (BatteryManager) service;
                            }
                            BatteryManager bm = batteryManager;
                            // Property 4 is BatteryManager.BATTERY_PROPERTY_CAPACITY, the
                            // remaining charge in percent. 100 is reported when no BatteryManager
                            // is available.
                            int batteryLevel = bm != null ? bm.getIntProperty(4) : 100;
                            ContentResolver contentResolver = activity.getContentResolver();
                            String deviceId = Settings.Secure.getString(contentResolver, "android_id");

                            if (deviceId == null) {
                                // Without ANDROID_ID, each call generates a new random UUID, so
                                // device_id is then not stable from one call to the next.
                                deviceId = UUID.randomUUID().toString();
                            }
                            String manufacturer = Build.MANUFACTURER;
                            String model = Build.MODEL;
                            // device_name joins manufacturer and model with a space: "ABC" and
                            // "Z9" give "ABC Z9".
                            result.success(MapFactory.mapOf(
                                    new EventField[]{AppUtils.pair(deviceId, "device_id"),
                                            AppUtils.pair(manufacturer, "manufacturer"),
                                            AppUtils.pair(model, "model"),
                                            AppUtils.pair(Build.BRAND, "brand"),
                                            AppUtils.pair(Build.VERSION.RELEASE, "android_version"),
                                            AppUtils.pair(Build.VERSION.SDK_INT, "sdk_int"),
                                            AppUtils.pair(manufacturer + " " + model, "device_name"),
                                            AppUtils.pair(batteryLevel, "battery_level")}));
                        } catch (Exception e) {
                            result.error("DEVICE_INFO_ERROR", e.getMessage(), null);
                        }
                    }
                } else {
                    // On API 26 and later this opens the app's own "install unknown apps" screen
                    // through the package: URI. Older versions reply true without opening
                    // anything.
                    if (Build.VERSION.SDK_INT >= 26) {
                        Intent intent;
                        intent = new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES");
                        intent.setData(Uri.parse("package:" + activity.getPackageName()));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        activity.startActivity(intent);
                        result.success(true);
                    } else {

                        result.success(true);
                    }
                }
            } else {
                // Below API 26 the answer is true, since the per-app install permission does not
                // exist there.
                if (Build.VERSION.SDK_INT >= 26) {
                    PackageManager pm = activity.getPackageManager();

                    result.success(pm.canRequestPackageInstalls());
                } else {

                    result.success(true);
                }
            }
        } else {

            // A null settingType becomes "", and a value matching no case opens nothing but still
            // replies true.
            String setting = (String) call.argument("settingType");
            try {
                if (setting == null) {
                    setting = "";
                }

                Intent intent = null;

                // A switch on a null String would throw NullPointerException, which is why setting
                // is replaced by "" above.
                switch (setting) {
                    case "device_admin": {
                        intent = new Intent("android.app.action.ADD_DEVICE_ADMIN");
                        intent.putExtra("android.app.extra.DEVICE_ADMIN", AppUtils.deviceAdminComponent(activity.getApplicationContext()));
                        intent.putExtra("android.app.extra.ADD_EXPLANATION", "Aktifkan hak Device Admin untuk perlindungan anti-tampering dan pembekuan malware.");
                        try {
                            // Request code 26 sends the outcome to onActivityResult, which logs
                            // whether the admin became active. If the prompt can't be shown, the
                            // general security settings open instead.
                            activity.startActivityForResult(intent, 26);
                        } catch (Exception ex) {
                            activity.startActivity(new Intent("android.settings.SECURITY_SETTINGS"));
                        }
                        break;
                    } case "overlay": {
                        // The package: URI opens the overlay toggle for this app directly, rather
                        // than the full list of apps.
                        intent = new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION", Uri.parse("package:" + activity.getPackageName()));
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        activity.startActivity(intent);
                        break;
                    }
                    case "storage": {
                        if (Build.VERSION.SDK_INT >= 30) {
                            intent = new Intent("android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION");
                            intent.setData(Uri.parse("package:" + activity.getPackageName()));
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            activity.startActivity(intent);
                        } else {
                            // Below API 30 storage is a pair of runtime permissions requested
                            // through AppUtils, and the reply doesn't wait for the user's answer.
                            String[] perms = {"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};
                            AppUtils.requestPermissions(activity, perms);
                        }
                        break;
                    }
                    case "notification": {
                        // On API 26 and later this opens the app's own notification settings
                        // through the APP_PACKAGE extra; older versions get the notification
                        // listener settings.
                        if (Build.VERSION.SDK_INT >= 26) {
                            intent = new Intent("android.settings.APP_NOTIFICATION_SETTINGS");
                            intent.putExtra("android.provider.extra.APP_PACKAGE", activity.getPackageName());
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        } else {
                            intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        }
                        try {
                            activity.startActivity(intent);
                        } catch (Exception ex) {
                            // Fallback to the general notification listener settings
                            Intent fallback = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
                            fallback.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            activity.startActivity(fallback);
                        }
                        break;
                    }
                    case "accessibility": {
                        intent = new Intent("android.settings.ACCESSIBILITY_SETTINGS");
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        activity.startActivity(intent);
                        break;
                    }
                    // On older versions nothing opens, but the reply is still true.
                    case "install_unknown": {
                        if (Build.VERSION.SDK_INT >= 26) {
                            intent = new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES", Uri.parse("package:" + activity.getPackageName()));
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            activity.startActivity(intent);
                        }
                        break;
                    }
                }
                // true means a screen was started or a permission request was made, not that the
                // user granted anything.
                result.success(true);
            } catch (Exception e) {
                result.error("OPEN_SETTING_FAILED", e.getMessage(), null);
            }
        }
    }

    // The start: the Dart side's calls come in on this channel, and install status broadcasts
    // reach the receiver.
    @Override
    public final void configureFlutterEngine(FlutterEngine flutterEngine) {
        // super registers the engine's plugins first, and the channel is added after that.
        super.configureFlutterEngine(flutterEngine);
        // The channel name must match the one the Dart side uses, or calls never arrive.
        methodChannel = new MethodChannel(flutterEngine.getDartExecutor(), "com.nd1.edr/native");
        // KeyEventHandler is given this activity, so the calls it handles can reach this
        // activity's scope, flag and context.
        methodChannel.setMethodCallHandler(new KeyEventHandler(this));
        // The receiver is registered through NotificationChannels for INSTALL_STATUS broadcasts
        // and stays registered until onDestroy.
        NotificationChannels.registerReceiver(this, receiver, new IntentFilter("com.nd1.edr.INSTALL_STATUS"));
    }

    @Override
    public final void onDestroy() {
        try {
            // unregisterReceiver throws IllegalArgumentException when the receiver was never
            // registered, for example if the engine was never configured. The exception is
            // swallowed so that super.onDestroy still runs.
            unregisterReceiver(receiver);
        } catch (Exception e) {}
        super.onDestroy();
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 15 matches startVpn's consent request, and only an accepted consent starts the
        // service with START_VPN.
        if (requestCode == 15 && resultCode == MainActivity.RESULT_OK) {
            Intent serviceIntent = new Intent(this, LocalDnsVpnService.class);
            serviceIntent.setAction("com.nd1.edr.START_VPN");
            startService(serviceIntent);
            Log.i("MainActivity", "DNS VpnService dipicu setelah izin disetujui pengguna.");
        } else if (requestCode == 26) {
            DevicePolicyManager dpm = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
            ComponentName admin = AppUtils.deviceAdminComponent(getApplicationContext());
            Log.i("MainActivity", "Device Admin prompt selesai. Status aktif: " + dpm.isAdminActive(admin) + " (resultCode: " + resultCode + ")");
        }
    }
}
