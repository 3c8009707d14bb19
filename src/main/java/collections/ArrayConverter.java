/*
 * Wraps an array as a fixed-size List backed by it, and joins the transform of each byte into one
 * string; an empty array gives an empty string.
 */
package collections;

import functions.UnaryFunction;

import java.util.Arrays;
import java.util.List;

public abstract class ArrayConverter {
    public static List toList(Object[] items) {
        return Arrays.asList(items);
    }

    public static String joinToString(byte[] bytes, UnaryFunction transform) {
        StringBuilder builder = new StringBuilder();
        for (byte value : bytes) {
            builder.append(transform.invoke(value));
        }
        return builder.toString();
    }
}
