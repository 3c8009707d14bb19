/*
 * Unboxes a Boolean, using the fallback when the value is null.
 */
package checks;

public abstract class BoolChecks {
    public static boolean valueOrDefault(Boolean value, Boolean fallback) {
        return value != null ? value : fallback;
    }
}
