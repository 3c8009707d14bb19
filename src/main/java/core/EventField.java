package core;

/**
 * One key and its value in an event or reply map.
 */
public final class EventField {
    public final String key;
    public final Object value;

    public EventField(String key, Object value) {
        this.key = key;
        this.value = value;
    }
}
