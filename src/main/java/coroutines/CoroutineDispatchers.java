/*
 * Holds one shared BackgroundDispatcher for background work.
 */
package coroutines;

import scheduling.BackgroundDispatcher;

public abstract class CoroutineDispatchers {
    public static final BackgroundDispatcher background = new BackgroundDispatcher();
}
