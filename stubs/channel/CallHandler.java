// Stand-in for the Flutter engine's handler of method calls from the Dart side.
package channel;

import methodcall.ChannelCall;

import reply.MethodResult;

public interface CallHandler {
    void onCall(ChannelCall call, MethodResult result);
}
