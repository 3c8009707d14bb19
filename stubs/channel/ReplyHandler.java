// Stand-in for the Flutter engine's handler of a reply from the Dart side.
package channel;

public interface ReplyHandler {
    void onReply(Object reply);
}
