// Stand-in for the Flutter engine's logging entry point used by ApkInspector; not Flutter's code.
package io.flutter.embedding.engine;

import android.util.Log;

public class FlutterJNI {
    public static void log(String message) {
        Log.i("FlutterJNI", message);
    }
}
