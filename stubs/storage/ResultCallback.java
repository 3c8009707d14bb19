// Stand-in for the secure-storage library's result callback implemented by ApkInspector; not the library's code.
package storage;

public interface ResultCallback {
    void onSuccess(Object result);

    void onError(Exception exception);
}
