/*
 * Caps an int at a maximum: coerceAtMost(120, 100) gives 100.
 */
package math;

public abstract class MathUtils {
    public static int coerceAtMost(int value, int maximum) {
        return Math.min(value, maximum);
    }
}
