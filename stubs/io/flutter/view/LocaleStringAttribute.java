// Stand-in for Flutter's locale span attribute read by ApkInspector; not Flutter's code.
package io.flutter.view;

import spans.SpanType;

public class LocaleStringAttribute extends StringAttribute {
    public final String locale;

    public LocaleStringAttribute(int start, int end, SpanType type, String locale) {
        super(start, end, type);
        this.locale = locale;
    }
}
