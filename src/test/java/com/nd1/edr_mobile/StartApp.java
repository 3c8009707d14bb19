package com.nd1.edr_mobile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start (README): launches MainActivity with the Flutter stand-in, then plays the Dart
 * side and prints the replies to getDeviceInfo and getSecurityPosture.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        DartSide.startApp();
        for (String method : new String[]{"getDeviceInfo", "getSecurityPosture"}) {
            DartSide.Reply reply = DartSide.call(method, null);
            System.out.println(method + " -> " + (reply.errorCode != null ? "error " + reply.errorCode + " " + reply.errorMessage : reply.value));
        }
    }
}
