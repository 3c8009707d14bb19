package collections;

import core.EventField;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class MapFactory {
    // Keeps the fields' order, as the Dart side reads the maps in that order.
    public static Map<String, Object> mapOf(EventField[] fields) {
        LinkedHashMap<String, Object> map = new LinkedHashMap<>(mapCapacity(fields.length));
        for (EventField field : fields) {
            map.put(field.key, field.value);
        }
        return map;
    }

    // The initial capacity that holds the given number of entries without a resize.
    public static int mapCapacity(int expectedSize) {
        return expectedSize < 3 ? expectedSize + 1 : (int) (expectedSize / 0.75f + 1.0f);
    }
}
