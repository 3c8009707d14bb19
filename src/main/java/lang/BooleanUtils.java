/*
 * Compares with Objects.equals, so two nulls count as equal.
 */
package lang;

import java.util.Objects;

public abstract class BooleanUtils {
    public static boolean areEqual(Object first, Object second) {
        return Objects.equals(first, second);
    }
}
