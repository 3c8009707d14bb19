// Stand-in for the Flutter engine's method channel.
package io.flutter.plugin.common;

import channel.CallHandler;

import methodcall.ChannelCall;

public class MethodChannel {
    public final BinaryMessenger messenger;
    public final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(CallHandler handler) {
        messenger.handlers.put(name, handler);
    }

    /**
     * Flutter sends this call to the Dart side; this stub only records it in sentToDart.
     */
    public void invokeMethod(String method, Object arguments) {
        messenger.sentToDart.add(new ChannelCall(method, arguments));
    }
}
