/*
 * Unchecked cast to List; a value that is not a List throws ClassCastException.
 */
package lang;

import java.util.List;

public abstract class TypeCasts {
    public static List asMutableList(Object value) {
        return (List) value;
    }
}
