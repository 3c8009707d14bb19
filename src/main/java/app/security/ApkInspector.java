/*
 * Inspects a downloaded file as an Android package and scores it against three permission and
 * file-name rules, and hashes files with SHA-256. The same class also serves as a ResultCallback
 * for steps of a secure-storage key migration, builds spannable text with speech, locale and link
 * spans, and exposes a two-slot-per-index view over a RingBuffer. The int `kind`, fixed by
 * whichever constructor is used, selects the behaviour, and the four untyped slots `first` to
 * `fourth` hold different objects for each kind. Callers must pair a kind with the slots that
 * kind's code reads, since every use is an unchecked cast.
 */
package app.security;

import auth.AuthCallback;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.SpannableString;
import android.text.style.LocaleSpan;
import android.text.style.TtsSpan;
import android.text.style.URLSpan;
import android.util.Base64;
import android.util.Log;

import cipher.CipherMode;
import cipher.KeyCipher;

import collections.ArrayConverter;
import collections.EmptyLists;
import collections.MapFactory;

import coroutines.CoroutineDispatchers;
import coroutines.CoroutineLauncher;
import coroutines.SupervisingJob;

import containers.RingBuffer;

import flags.Flag;

import io.flutter.embedding.engine.FlutterJNI;
import io.flutter.view.LocaleStringAttribute;
import io.flutter.view.StringAttribute;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Array;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.crypto.Cipher;

import core.EventField;

import spans.SpanType;

import storage.KeyInfo;
import storage.MigrationResult;
import storage.MigrationState;
import storage.ResultCallback;
import storage.SecureStorage;

import text.StringUtils;

import util.AppUtils;

import values.KeyValue;

/**
 * Slot contents by constructor: the Context one gives kind 7 with a Context, a coroutine scope and
 * a list; the RingBuffer one gives kind 1 with the buffer in `fourth`; the string one gives kind
 * 8. A slot read with the wrong type throws ClassCastException at its cast.
 */
public final class ApkInspector implements ResultCallback {
    /** Selects which of the behaviours held by this class an instance performs. */
    public final int kind;
    /**
     * Meaning depends on `kind`; see each constructor and each switch branch for what it holds.
     */
    public Object first;
    public Object second;
    public Object third;
    public Object fourth;

    /**
     * The result map always starts with four default keys, so a caller sees `is_apk` false and
     * `score` 0 when nothing matches or parsing fails. Rules are checked in a fixed order and the
     * first match returns at once. For example, an APK with RECEIVE_SMS, SEND_SMS and
     * SYSTEM_ALERT_WINDOW plus accessibility is reported as the score-98 family, never the
     * score-90 one.
     */
    public static final LinkedHashMap inspectApk(ApkInspector apkInspector, File file) {
        EventField[] fields = new EventField[4];
        Boolean falseValue = Boolean.FALSE;
        fields[0] = new EventField("is_apk", falseValue);
        fields[1] = new EventField("is_heuristic_malicious", falseValue);
        fields[2] = new EventField("threat_family", "Clean");
        fields[3] = new EventField("score", 0);
        // LinkedHashMap keeps insertion order, so the defaults come first, followed by
        // `package_name` and `heuristic_reason` when they are added; overwriting a default keeps
        // its original position.
        LinkedHashMap map = new LinkedHashMap(MapFactory.mapCapacity(4));
        for (int i = 0; i < 4; i++) {
            EventField field = fields[i];
            map.put(field.key, field.value);
        }
        try {
            // The flags fill in requestedPermissions and services.
            // first must hold a Context, as set by the Context constructor.
            PackageInfo packageArchiveInfo = ((Context) apkInspector.first).getPackageManager()
                    .getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_PERMISSIONS | PackageManager.GET_SERVICES);
            // Null means the file could not be parsed as a package archive; the map then goes back
            // with only its defaults.
            if (packageArchiveInfo != null) {
                map.put("is_apk", Boolean.TRUE);
                String packageName = packageArchiveInfo.packageName;
                // A null package name becomes an empty string, so `package_name` is present
                // whenever `is_apk` is true.
                map.put("package_name", packageName == null ? "" : packageName);
                String[] requestedPermissions = packageArchiveInfo.requestedPermissions;
                List permissions;
                if (requestedPermissions != null) {
                    permissions = ArrayConverter.toList(requestedPermissions);
                } else {
                    permissions = EmptyLists.EMPTY;
                }
                // The SMS and install checks need the exact full permission name, while the
                // notification-listener and accessibility checks below accept any permission
                // containing the given text.
                boolean receivesSms = permissions.contains("android.permission.RECEIVE_SMS");
                boolean readsSms = permissions.contains("android.permission.READ_SMS");
                boolean sendsSms = permissions.contains("android.permission.SEND_SMS");
                boolean listensToNotifications = false;
                for (Object permission : permissions) {
                    if (StringUtils.contains((String) permission, "BIND_NOTIFICATION_LISTENER_SERVICE", true)) {
                        listensToNotifications = true;
                        break;
                    }
                }
                boolean installsPackages = permissions.contains("android.permission.REQUEST_INSTALL_PACKAGES");
                boolean usesAccessibility = false;
                for (Object permission : permissions) {
                    if (StringUtils.contains((String) permission, "BIND_ACCESSIBILITY_SERVICE", true)) {
                        usesAccessibility = true;
                        break;
                    }
                }
                // A package also counts as using accessibility when AppUtils finds a declared
                // accessibility service, which is why the archive was read with GET_SERVICES as
                // well as GET_PERMISSIONS.
                usesAccessibility = usesAccessibility || AppUtils.declaresAccessibilityService(packageArchiveInfo);
                boolean drawsOverlays = permissions.contains("android.permission.SYSTEM_ALERT_WINDOW");
                // Lowercasing with Locale.ROOT keeps the keyword matches below independent of the
                // file name's case and of the device's default locale.
                String fileName = file.getName().toLowerCase(Locale.ROOT);
                // File names that pass the APK off as a document
                boolean disguisedAsDocument = StringUtils.contains(fileName, "undangan", false)
                        || StringUtils.contains(fileName, "surat", false)
                        || StringUtils.contains(fileName, "tilang", false)
                        || StringUtils.contains(fileName, "tagihan", false)
                        || StringUtils.contains(fileName, "resi", false)
                        || StringUtils.contains(fileName, "pdf", false)
                        || StringUtils.contains(fileName, "paket", false)
                        || StringUtils.contains(fileName, "dokumen", false);
                // Example: RECEIVE_SMS plus a permission containing
                // BIND_NOTIFICATION_LISTENER_SERVICE matches even without SEND_SMS; SEND_SMS
                // alone, with no read or receive permission, does not.
                if ((receivesSms || readsSms) && (sendsSms || listensToNotifications)) {
                    map.put("is_heuristic_malicious", Boolean.TRUE);
                    map.put("threat_family", "Android.Spy.Banker.OTPStealer");
                    map.put("score", 98);
                    map.put("heuristic_reason",
                            "APK terbukti meminta izin pencurian SMS OTP dan penyadap notifikasi perbankan");
                    return map;
                }
                // Both parts are needed: a file named "invoice_pdf.apk" that does not request
                // REQUEST_INSTALL_PACKAGES is not flagged by this rule.
                if (installsPackages && disguisedAsDocument) {
                    map.put("is_heuristic_malicious", Boolean.TRUE);
                    map.put("threat_family", "Android.Dropper.DisguisedDoc");
                    map.put("score", 95);
                    map.put("heuristic_reason",
                            "APK Dropper bertopeng dokumen undangan/surat meminta izin instalasi paket lain");
                    return map;
                }
                // The last rule does not return early; control falls through to the shared return
                // below with the map it has just filled.
                if (usesAccessibility && drawsOverlays) {
                    map.put("is_heuristic_malicious", Boolean.TRUE);
                    map.put("threat_family", "Android.Trojan.OverlayHijacker");
                    map.put("score", 90);
                    map.put("heuristic_reason",
                            "APK meminta kombinasi izin Aksesibilitas dan Overlay Jendela Melayang berbahaya");
                }
            }
            return map;
        } catch (Exception e) {
            // Any failure, including a ClassCastException when `first` is not a Context, returns
            // the map as filled so far; it may therefore show `is_apk` true with no verdict.
            Log.w("DownloadWatcher", "Gagal inspect heuristik APK: " + e.getMessage());
            return map;
        }
    }

    /**
     * Reads the file in 8 KB chunks, so memory use does not grow with file size, and returns 64
     * lowercase hex characters. Any Exception, such as a missing or unreadable file, yields an
     * empty string instead of a hash.
     */
    public static final String sha256Hex(ApkInspector apkInspector, File file) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            FileInputStream fileInputStream = new FileInputStream(file);
            try {
                byte[] buffer = new byte[8192];
                while (true) {
                    int read = fileInputStream.read(buffer);
                    if (read == -1) {
                        break;
                    }
                    messageDigest.update(buffer, 0, read);
                }
            } catch (Throwable th) {
                AppUtils.closeFinally(fileInputStream, th);
                throw th;
            }
            fileInputStream.close();
            byte[] digest = messageDigest.digest();
            StringBuilder builder = new StringBuilder();
            for (byte value : digest) {
                // Formatter turns a negative byte into its unsigned value for `%x`, so -1 becomes
                // "ff" and 10 becomes "0a", always two digits per byte.
                builder.append(String.format("%02x", Byte.valueOf(value)));
            }
            return builder.toString();
        } catch (Exception unused) {
            return "";
        }
    }

    /**
     * Kind 7: `first` holds the Context that inspectApk casts, `second` a coroutine scope on the
     * background dispatcher combined with a SupervisingJob, and `third` an empty list.
     */
    public ApkInspector(Context context) {
        this.kind = 7;
        this.first = context;
        this.second = CoroutineLauncher.createScope(AppUtils.combineContexts(CoroutineDispatchers.background, new SupervisingJob()));
        this.third = new ArrayList();
    }

    @Override
    public final void onSuccess(Object obj) {
        switch (this.kind) {
            case 2:
                Log.i("FlutterSecureStorage", "Data migration completed successfully!");
                ((ResultCallback) this.first).onSuccess(null);
                return;
            // Kind 3 runs after a second biometric authentication: `first` is the authenticated
            // Cipher, `second` the decrypted data, `fourth` the MigrationState. Data is
            // re-encrypted before the backup is deleted, so if encryptAll throws, the backup
            // survives and the error goes to the state's callback.
            case 3:
                HashMap map = (HashMap) this.second;
                MigrationState migrationState = (MigrationState) this.fourth;
                ApkInspector apkInspector = (ApkInspector) migrationState.callback;
                SecureStorage secureStorage = (SecureStorage) migrationState.storage;
                try {
                    Log.d("FlutterSecureStorage", "Step 4/8: Initializing current biometric cipher...");
                    MigrationKey migrationKey = (MigrationKey) migrationState.migrationKey;
                    SharedPreferences sharedPreferences = (SharedPreferences) migrationState.preferences;
                    SharedPreferences sharedPreferences2 = (SharedPreferences) migrationState.backupPreferences;
                    Context context = secureStorage.context;
                    KeyCipher newKeyCipher = secureStorage.cipherProvider.createKeyCipher(secureStorage.context, (Cipher) this.first);
                    // An empty map skips only the encryption; the backup is still deleted and the
                    // markers are still updated.
                    if (map.isEmpty()) {
                        Log.i("FlutterSecureStorage", "Step 5/8: No data to encrypt, skipping...");
                    } else {
                        Log.d("FlutterSecureStorage", "Step 5/8: Encrypting all data with current biometric cipher...");
                        SecureStorage.encryptAll(map, sharedPreferences, newKeyCipher);
                    }
                    Log.d("FlutterSecureStorage", "Step 6/8: Deleting backup after successful re-encryption...");
                    SecureStorage.deleteBackup(sharedPreferences, sharedPreferences2, migrationKey, secureStorage.options.backupOption);
                    Log.d("FlutterSecureStorage", "Step 7/8: Updating algorithm markers to current...");
                    secureStorage.updateAlgorithmMarkers(migrationKey);
                    Log.d("FlutterSecureStorage", "Step 8/8: Deleting old biometric AES key from Android KeyStore...");
                    // The old key is removed only for a biometric provider whose options ask for
                    // it; a failed delete is logged and does not fail the migration.
                    if (secureStorage.cipherProvider.isBiometric() && secureStorage.options.shouldDeleteOldKey()) {
                        try {
                            secureStorage.cipherProvider.getStorageCipher(context).deleteKey();
                            ((KeyCipher) this.third).deleteKey(context);
                            Log.d("FlutterSecureStorage", "Old key deleted from KeyStore");
                        } catch (Exception e) {
                            Log.w("FlutterSecureStorage", "Failed to delete old key from KeyStore (may not exist)", e);
                        }
                    }
                    // The new cipher replaces the old one only after every earlier step has
                    // succeeded, so an exception leaves the previous cipher in place.
                    secureStorage.keyCipher = newKeyCipher;
                    Log.i("FlutterSecureStorage", "Biometric→Biometric migration WITH BACKUP completed! Data now uses new biometric cipher.");
                    Log.i("FlutterSecureStorage", "Migrated " + map.size() + " data items with new biometric algorithm.");
                    apkInspector.onSuccess(null);
                    return;
                } catch (Exception e) {
                    Log.e("FlutterSecureStorage", "Failed to complete migration after second authentication", e);
                    apkInspector.onError(e);
                    return;
                }
            // Kind 4 writes one value: `obj` is the KeyCipher, `first` the key, `second` the plain
            // text, `third` the MigrationResult, `fourth` the SecureStorage. The ciphertext is
            // stored Base64-encoded with flags 0, the default encoding.
            case 4:
                KeyCipher keyCipher = (KeyCipher) obj;
                MigrationResult migrationResult = (MigrationResult) this.third;
                try {
                    SharedPreferences.Editor edit = ((SecureStorage) this.fourth).preferences.edit();
                    String key = (String) this.first;
                    String value = (String) this.second;
                    byte[] bytes = value.getBytes(SecureStorage.CHARSET);
                    edit.putString(key, Base64.encodeToString(keyCipher.encrypt(bytes), 0));
                    edit.apply();
                    migrationResult.onSuccess(null);
                    return;
                } catch (Exception e) {
                    SecureStorage secureStorage2 = (SecureStorage) this.fourth;
                    final MigrationResult migrationResult2 = (MigrationResult) this.third;
                    final String key2 = (String) this.first;
                    final String value2 = (String) this.second;
                    // When recoverFromError returns false the original error is reported;
                    // otherwise the same write is retried exactly once and a second failure is
                    // reported instead.
                    if (!SecureStorage.recoverFromError(secureStorage2, "write", key2, e)) {
                        migrationResult2.onError(e);
                        return;
                    }
                    try {
                        SharedPreferences.Editor edit2 = ((SecureStorage) this.fourth).preferences.edit();
                        edit2.putString(key2, Base64.encodeToString(keyCipher.encrypt(value2.getBytes(SecureStorage.CHARSET)), 0));
                        edit2.apply();
                        migrationResult2.onSuccess(null);
                        return;
                    } catch (Exception e2) {
                        migrationResult2.onError(e2);
                        return;
                    }
                }
            // Moves a biometric app key from its old location: `first` is the KeyInfo, `second` an
            // authenticated Cipher, `third` the AuthCallback for errors, `fourth` the
            // SecureStorage. The stored key is decrypted, then a new AES-GCM cipher is built and a
            // further authentication is requested with a kind-5 AuthCallback carrying this object,
            // that cipher and the raw key.
            default:
                SecureStorage secureStorage3 = (SecureStorage) this.fourth;
                AuthCallback authCallback = (AuthCallback) this.third;
                KeyInfo keyInfo = (KeyInfo) this.first;
                try {
                    Context context2 = secureStorage3.context;
                    Cipher cipher = (Cipher) this.second;
                    String storageName = keyInfo.getStorageName();
                    // The preferences file is the default one when keyInfo.isDefault() is true,
                    // otherwise the one named for the storage; mode 0 is MODE_PRIVATE.
                    String string = context2.getSharedPreferences((keyInfo.isDefault() ? keyInfo.defaultPreferences() : keyInfo.preferencesFor(storageName)).fileName(), 0)
                            .getString("BVGhpcyBpcyB0aGUga2V5IGZvciBhIHNlY3VyZSBzdG9yYWdlIEFFUyBLZXkK", null);
                    // A missing stored value throws here, so it reaches the catch below and is
                    // reported through the AuthCallback like any decryption failure.
                    if (string == null) {
                        throw new Exception("No biometric app key found to recover");
                    }
                    byte[] appKey = cipher.doFinal(Base64.decode(string, 0));
                    Cipher wrapCipher = CipherMode.AES_GCM_NoPadding.factory.create(context2, keyInfo).createCipher(context2);
                    secureStorage3.authenticate(wrapCipher, new AuthCallback(this, wrapCipher, appKey, 5));
                    return;
                } catch (Exception e) {
                    Log.e("FlutterSecureStorage", "Failed to decrypt biometric app key during relocation", e);
                    authCallback.onError(e);
                    return;
                }
        }
    }

    @Override
    public final void onError(final Exception exc) {
        switch (this.kind) {
            case 2:
                Log.e("FlutterSecureStorage", "Data migration failed: " + exc.getMessage(), exc);
                SecureStorage secureStorage = (SecureStorage) this.fourth;
                ResultCallback resultCallback = (ResultCallback) this.first;
                if (secureStorage.options.resetOnError) {
                    Log.w("FlutterSecureStorage", "resetOnError is enabled. Deleting all data as fallback...");
                    secureStorage.deleteAll((MigrationKey) this.second, resultCallback);
                    return;
                } else {
                    Log.e("FlutterSecureStorage", "Set resetOnError=true to automatically delete data after migration failure.");
                    String algorithmChange = (String) this.third;
                    resultCallback.onError(new Exception("Migration failed after algorithm change (" + algorithmChange + "). Enable resetOnError=true or call deleteAll().", exc));
                    return;
                }
            // A failed second authentication is not handled here; it is wrapped and forwarded to
            // the callback stored in the MigrationState.
            case 3:
                Log.e("FlutterSecureStorage", "Second biometric authentication failed for migration", exc);
                ((ApkInspector) ((MigrationState) this.fourth).callback).onError(new Exception("Migration cancelled: Second biometric authentication failed", exc));
                return;
            // Kind 4 passes the error on unchanged, with no retry, unlike a failure inside
            // onSuccess.
            case 4:
                ((MigrationResult) this.third).onError(exc);
                return;
            // Any kind not listed, such as the key-relocation kind, logs and forwards the error to
            // the AuthCallback in `third`.
            default:
                Log.e("FlutterSecureStorage", "Authentication failed while relocating biometric app key (old location)", exc);
                ((AuthCallback) this.third).onError(exc);
                return;
        }
    }

    /**
     * Parameter order differs from slot order: the first argument goes into `fourth`, and the rest
     * fill `first`, `second` and `third` in turn.
     */
    public ApkInspector(Object obj, Object obj2, Object obj3, Object obj4, int kind) {
        this.kind = kind;
        this.fourth = obj;
        this.first = obj2;
        this.second = obj3;
        this.third = obj4;
    }

    /**
     * Kind 8 keeps the first string in `first`, the array in `second`, the second string in
     * `fourth` and the KeyValue in `third`.
     */
    public ApkInspector(String str, String[] strArr, String str2, KeyValue keyValue) {
        this.kind = 8;
        this.first = str;
        this.second = strArr;
        this.fourth = str2;
        this.third = keyValue;
    }

    /**
     * Kind 1 wraps a RingBuffer in `fourth`; getEntry, removeEntry and copyColumn all read it
     * through that slot.
     */
    public ApkInspector(RingBuffer ringBuffer) {
        this.kind = 1;
        this.fourth = ringBuffer;
    }

    /**
     * Kind 6 leaves all four slots null; any other kind gets a HashSet in `first` and Slots built
     * with 1 and 0 in `second` and `third`.
     */
    public ApkInspector(int kind) {
        this.kind = kind;
        switch (kind) {
            case 6:
                return;
            default:
                Slot slot = new Slot(1);
                Slot slot2 = new Slot(0);
                this.first = new HashSet();
                this.second = slot;
                this.third = slot2;
                return;
        }
    }

    /**
     * Returns null when `first` is null. Attribute type ordinal 0 adds a verbatim TtsSpan and
     * ordinal 1 a LocaleSpan over that attribute's range; other types are ignored. A non-empty
     * `fourth` then links the whole text and a non-empty `third` sets its locale; for "abc", both
     * span 0 to 3.
     */
    public final SpannableString toSpannable() {
        String str = (String) this.first;
        if (str == null) {
            return null;
        }
        SpannableString spannableString = new SpannableString(str);
        List attributes = (List) this.second;
        if (attributes != null) {
            Iterator it = attributes.iterator();
            while (it.hasNext()) {
                StringAttribute attribute = (StringAttribute) it.next();
                int type = SpanType.ordinal(attribute.type);
                if (type != 0) {
                    if (type == 1) {
                        LocaleStringAttribute localeAttribute = (LocaleStringAttribute) attribute;
                        spannableString.setSpan(new LocaleSpan(Locale.forLanguageTag(localeAttribute.locale)), attribute.start, attribute.end, 0);
                    }
                } else {
                    spannableString.setSpan(new TtsSpan.Builder("android.type.verbatim").build(), attribute.start, attribute.end, 0);
                }
            }
        }
        String str2 = (String) this.fourth;
        if (str2 != null && !str2.isEmpty()) {
            spannableString.setSpan(new URLSpan((String) this.fourth), 0, ((String) this.first).length(), 0);
        }
        String str3 = (String) this.third;
        if (str3 != null && !str3.isEmpty()) {
            spannableString.setSpan(new LocaleSpan(Locale.forLanguageTag((String) this.third)), 0, ((String) this.first).length(), 0);
        }
        return spannableString;
    }

    /**
     * Entries are stored as pairs, two slots per index, so index 3 with offset 1 reads entries[7].
     */
    public final Object getEntry(int index, int offset) {
        return ((RingBuffer) this.fourth).entries[(index << 1) + offset];
    }

    public final void removeEntry(int index) {
        ((RingBuffer) this.fourth).removeAt(index);
    }

    /**
     * Builds the path from getDir, which creates the private "lib" directory when it is absent,
     * and the platform library name, which is "libflutter.so" on Android. The file itself is not
     * checked for existence.
     */
    public final File getLibraryFile(Context context) {
        File file = new File(context.getDir("lib", 0), System.mapLibraryName("flutter"));
        return file;
    }

    /**
     * Formatting with Locale.US keeps digits and separators fixed. The message is built even when
     * `fourth` is null and nothing is logged, so a bad format string still throws.
     */
    public void logFormatted(String tag, Object... args) {
        String message = String.format(Locale.US, tag, args);
        Flag flag = (Flag) this.fourth;
        if (flag != null) {
            FlutterJNI.log(message);
        }
    }

    /**
     * Follows the toArray(T[]) convention: the buffer is reused when it is large enough, otherwise
     * a new array of the same component type is made. With size 3 and a buffer of length 5, slots
     * 0 to 2 are filled and slot 3 is set to null as an end marker.
     */
    public final Object[] copyColumn(Object[] buffer, int index) {
        int size = ((RingBuffer) this.fourth).size;
        if (buffer.length < size) {
            buffer = (Object[]) Array.newInstance(buffer.getClass().getComponentType(), size);
        }
        for (int i = 0; i < size; i++) {
            buffer[i] = getEntry(i, index);
        }
        if (buffer.length > size) {
            buffer[size] = null;
        }
        return buffer;
    }

    /**
     * Equal when both are sets of the same size and `set` contains every element of the other. A
     * ClassCastException or NullPointerException from containsAll counts as not equal rather than
     * propagating.
     */
    public static boolean setEquals(Set set, Object obj) {
        if (set == obj) {
            return true;
        }
        if (obj instanceof Set) {
            try {
                Set set2 = (Set) obj;
                if (set.size() != set2.size() || !set.containsAll(set2)) {
                    return false;
                }
                return true;
            } catch (ClassCastException | NullPointerException unused) {
                return false;
            }
        }
        return false;
    }
}
