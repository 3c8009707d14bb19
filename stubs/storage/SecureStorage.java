// Stand-in for the secure-storage library's storage and migration pieces merged into ApkInspector; not the library's code.
package storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import app.security.MigrationKey;

import auth.AuthCallback;

import cipher.KeyCipher;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.crypto.Cipher;

public class SecureStorage {
    public static final Charset CHARSET = StandardCharsets.UTF_8;

    public final Context context;
    public final SharedPreferences preferences;
    public final CipherProvider cipherProvider;
    public final Options options;
    public KeyCipher keyCipher;

    public SecureStorage(Context context, SharedPreferences preferences, CipherProvider cipherProvider, Options options) {
        this.context = context;
        this.preferences = preferences;
        this.cipherProvider = cipherProvider;
        this.options = options;
    }

    public static void encryptAll(Map<?, ?> values, SharedPreferences preferences, KeyCipher keyCipher) throws Exception {
        SharedPreferences.Editor editor = preferences.edit();
        for (Map.Entry<?, ?> entry : values.entrySet()) {
            byte[] bytes = ((String) entry.getValue()).getBytes(CHARSET);
            editor.putString((String) entry.getKey(), Base64.encodeToString(keyCipher.encrypt(bytes), 0));
        }
        editor.apply();
    }

    public static void deleteBackup(SharedPreferences preferences, SharedPreferences backupPreferences,
            MigrationKey migrationKey, String backupOption) {
        backupPreferences.edit().clear().apply();
        preferences.edit().remove(backupOption).apply();
    }

    public static boolean recoverFromError(SecureStorage storage, String operation, String key, Exception exception) {
        Log.w("SecureStorage", "Failed to " + operation + " " + key, exception);
        if (!storage.options.resetOnError) {
            return false;
        }
        storage.preferences.edit().remove(key).apply();
        return true;
    }

    public void updateAlgorithmMarkers(MigrationKey migrationKey) {
        preferences.edit().putString("algorithm", "AES/GCM/NoPadding").apply();
    }

    public void authenticate(Cipher cipher, AuthCallback callback) {
        callback.onError(new Exception("Authentication is not available"));
    }

    public void deleteAll(MigrationKey migrationKey, ResultCallback callback) {
        preferences.edit().clear().apply();
        callback.onSuccess(null);
    }

    public interface CipherProvider {
        KeyCipher createKeyCipher(Context context, Cipher cipher) throws Exception;

        boolean isBiometric();

        StorageCipher getStorageCipher(Context context) throws Exception;

        interface StorageCipher {
            void deleteKey() throws Exception;
        }
    }

    public static class Options {
        public final boolean resetOnError;
        public final String backupOption;
        private final boolean deleteOldKey;

        public Options(boolean resetOnError, String backupOption, boolean deleteOldKey) {
            this.resetOnError = resetOnError;
            this.backupOption = backupOption;
            this.deleteOldKey = deleteOldKey;
        }

        public boolean shouldDeleteOldKey() {
            return deleteOldKey;
        }
    }
}
