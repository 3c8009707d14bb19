package contexts;

/**
 * A context that holds only itself, under its key.
 */
public abstract class ContextElement extends ExecutionContext {
    public final Object key;

    public ContextElement(Object key) {
        this.key = key;
        elements.put(key, this);
    }
}
