// Stand-in for Flutter's locale span attribute read by ApkInspector; not Flutter's code.
package io.flutter.view;

import spans.SpanType;

public class k_2 extends m_2 {
    public final String d;

    public k_2(int a, int b, SpanType c, String d) {
        super(a, b, c);
        this.d = d;
    }
}
