// Stand-in for the Flutter engine's messenger. It routes a call from the Dart side to the handler
// set on the channel's name, and keeps what the app sends to the Dart side, so that tests and the
// start can play the Dart side.
package io.flutter.plugin.common;

import channel.CallHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import methodcall.ChannelCall;

import reply.MethodResult;

public class BinaryMessenger {
    public final Map<String, CallHandler> handlers = new HashMap<>();
    public final List<ChannelCall> sentToDart = new ArrayList<>();

    public void callFromDart(String channel, ChannelCall call, MethodResult result) {
        CallHandler handler = handlers.get(channel);
        if (handler == null) {
            result.notImplemented();
            return;
        }
        handler.onCall(call, result);
    }
}
