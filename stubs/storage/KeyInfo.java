// Stand-in for the secure-storage library's key description used by ApkInspector; not the library's code.
package storage;

public class KeyInfo {
    private final String storageName;

    public KeyInfo(String storageName) {
        this.storageName = storageName;
    }

    public String getStorageName() {
        return storageName;
    }

    public boolean isDefault() {
        return storageName == null || storageName.isEmpty();
    }

    public Preferences defaultPreferences() {
        return new Preferences("SecureStorage");
    }

    public Preferences preferencesFor(String name) {
        return new Preferences(name);
    }

    public static class Preferences {
        private final String fileName;

        public Preferences(String fileName) {
            this.fileName = fileName;
        }

        public String fileName() {
            return fileName;
        }
    }
}
