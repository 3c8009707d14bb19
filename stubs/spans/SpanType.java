// Stand-in for the span attribute types ApkInspector turns into text spans; not the library's code.
package spans;

public enum SpanType {
    VERBATIM,
    LOCALE;

    public static int ordinal(SpanType type) {
        return type == null ? -1 : type.ordinal();
    }
}
