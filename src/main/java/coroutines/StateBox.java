package coroutines;

/**
 * Wraps a result that is itself an incomplete state, so that it is not taken for one.
 */
public final class StateBox {
    public final IncompleteState state;

    public StateBox(IncompleteState state) {
        this.state = state;
    }
}
