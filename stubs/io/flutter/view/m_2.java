// Stand-in for Flutter's text span attribute read by ApkInspector; not Flutter's code.
package io.flutter.view;

import spans.SpanType;

public class m_2 {
    public final int a;
    public final int b;
    public final SpanType c;

    public m_2(int a, int b, SpanType c) {
        this.a = a;
        this.b = b;
        this.c = c;
    }
}
