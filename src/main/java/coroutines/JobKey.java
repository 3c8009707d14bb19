/*
 * Key under which a context holds its job; CoroutineJob registers itself under it.
 */
package coroutines;

public final class JobKey {
    public static final JobKey INSTANCE = new JobKey();
}
