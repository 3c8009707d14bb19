/*
 * Gives a collection's size, or 10 as a guess for any other iterable.
 */
package collections;

import java.util.Collection;

public abstract class CollectionConversions {
    public static int sizeOrDefault(Iterable items) {
        return items instanceof Collection ? ((Collection) items).size() : 10;
    }
}
