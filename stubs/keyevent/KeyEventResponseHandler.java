// Stand-in for the Flutter engine's handler of whether the Dart side handled a key event.
package keyevent;

public interface KeyEventResponseHandler {
    void onResponse(boolean handled);
}
