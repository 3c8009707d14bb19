package coroutines;

/**
 * The result of a task that threw.
 */
public final class Failure {
    public final Throwable cause;

    public Failure(Throwable cause) {
        this.cause = cause;
    }
}
