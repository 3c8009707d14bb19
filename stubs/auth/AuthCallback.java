// Stand-in for the secure-storage library's authentication callback used by ApkInspector and CoroutineDefaults; not the library's code.
package auth;

import storage.ResultCallback;

public class AuthCallback {
    private final Object first;
    private final Object second;
    private final Object third;
    private final int kind;
    private final boolean flag;

    public AuthCallback(Object first, Object second, Object third, int kind) {
        this(first, second, third, kind, false);
    }

    public AuthCallback(Object first, Object second, Object third, int kind, boolean flag) {
        this.first = first;
        this.second = second;
        this.third = third;
        this.kind = kind;
        this.flag = flag;
    }

    public void onError(Exception exception) {
        if (first instanceof ResultCallback) {
            ((ResultCallback) first).onError(exception);
        }
    }
}
