// Stand-in for the secure-storage library's migration state read by ApkInspector; not the library's code.
package storage;

import android.content.SharedPreferences;

import app.security.MigrationKey;

public class MigrationState {
    public final ResultCallback callback;
    public final SecureStorage storage;
    public final MigrationKey migrationKey;
    public final SharedPreferences preferences;
    public final SharedPreferences backupPreferences;

    public MigrationState(ResultCallback callback, SecureStorage storage, MigrationKey migrationKey,
            SharedPreferences preferences, SharedPreferences backupPreferences) {
        this.callback = callback;
        this.storage = storage;
        this.migrationKey = migrationKey;
        this.preferences = preferences;
        this.backupPreferences = backupPreferences;
    }
}
