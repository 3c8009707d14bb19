// Stand-in for Flutter's text span attribute read by ApkInspector; not Flutter's code.
package io.flutter.view;

import spans.SpanType;

public class StringAttribute {
    public final int start;
    public final int end;
    public final SpanType type;

    public StringAttribute(int start, int end, SpanType type) {
        this.start = start;
        this.end = end;
        this.type = type;
    }
}
