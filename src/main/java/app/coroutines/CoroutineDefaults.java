/*
 * Holds one fixed shared AuthCallback plus a mutable, initially null overrides slot.
 */
package app.coroutines;

import auth.AuthCallback;

public abstract class CoroutineDefaults {
    public static AuthCallback overrides;
    public static final AuthCallback defaults = new AuthCallback(null, null, null, 8, false);
}
