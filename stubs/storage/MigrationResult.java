// Stand-in for the secure-storage library's migration result callback used by ApkInspector; not the library's code.
package storage;

public interface MigrationResult {
    void onSuccess(Object result);

    void onError(Exception exception);
}
