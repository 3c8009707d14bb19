package coroutines;

/**
 * The root job of a scope: a child that fails does not cancel it or its other children.
 */
public final class SupervisingJob extends CoroutineJob {
    public SupervisingJob() {
        super(null);
    }
}
