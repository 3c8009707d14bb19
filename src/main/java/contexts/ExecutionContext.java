package contexts;

import functions.BinaryFunction;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The elements a coroutine runs with (its job, its dispatcher), one per key.
 */
public class ExecutionContext {
    public final Map<Object, ContextElement> elements = new LinkedHashMap<>();

    public final Object get(Object key) {
        return elements.get(key);
    }

    // The elements of both; where both hold a key, the other's element wins.
    public final ExecutionContext plus(ExecutionContext other) {
        ExecutionContext merged = new ExecutionContext();
        merged.elements.putAll(elements);
        merged.elements.putAll(other.elements);
        return merged;
    }

    public final Object fold(Object initial, BinaryFunction operation) {
        Object accumulated = initial;
        for (ContextElement element : elements.values()) {
            accumulated = operation.invoke(accumulated, element);
        }
        return accumulated;
    }
}
