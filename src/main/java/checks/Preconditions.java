/*
 * Both methods throw IllegalStateException; requireJob always throws, with the scope appended to
 * the message.
 */
package checks;

import app.scope.CoroutineScope;

public abstract class Preconditions {
    public static void fail(String message) {
        throw new IllegalStateException(message);
    }

    public static void requireJob(CoroutineScope scope, String message) {
        throw new IllegalStateException(message + scope);
    }
}
