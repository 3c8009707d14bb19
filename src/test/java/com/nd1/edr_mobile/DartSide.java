/*
 * Lets a test act as the Dart code on MainActivity's method channel. call hands a Reply to the
 * messenger's callFromDart, then runs the main looper until one of the Reply's callbacks marks it
 * done. events and awaitEvent read back the calls the app pushed into sentToDart. All of this goes
 * through the static MainActivity.methodChannel, so startApp must run first.
 */
package com.nd1.edr_mobile;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import methodcall.ChannelCall;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

import reply.MethodResult;

/**
 * Plays the Dart side of the app's channel: sends calls to the started MainActivity, and reads
 * the replies and events it sends back.
 */
public final class DartSide {

    /**
     * Records whichever outcome the app reports. Each callback sets done, which is all that call
     * waits for, so a missing reply ends in the ten-second timeout.
     */
    public static final class Reply implements MethodResult {
        public boolean done;
        public Object value;
        public String errorCode;
        public String errorMessage;
        public boolean notImplemented;

        @Override
        public void success(Object result) {
            done = true;
            value = result;
        }

        @Override
        public void error(String code, String message, Object details) {
            done = true;
            errorCode = code;
            errorMessage = message;
        }

        @Override
        public void notImplemented() {
            done = true;
            notImplemented = true;
        }
    }

    // Starts the app on a device that has shared storage, as a device does.
    public static MainActivity startApp() {
        // Registered before buildActivity so it is in place when setup() runs the activity's
        // create, start and resume.
        ShadowEnvironment.addExternalDir("emulated");
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    // Sends the call and waits, running the main thread, until the reply arrives.
    public static Reply call(String method, Map<String, Object> arguments) {
        Reply reply = new Reply();
        MainActivity.methodChannel.messenger.callFromDart("com.nd1.edr/native", new ChannelCall(method, arguments), reply);
        awaitTrue(() -> reply.done);
        return reply;
    }

    public static List<Map<String, Object>> events(String eventType) {
        // Idling first runs what the app has posted to the main thread, so those sends reach
        // sentToDart before the scan.
        shadowOf(Looper.getMainLooper()).idle();
        List<Map<String, Object>> found = new ArrayList<>();
        for (ChannelCall call : MainActivity.methodChannel.messenger.sentToDart) {
            Map<String, Object> event = (Map<String, Object>) call.arguments;
            if (call.method.equals("onEdrEvent") && eventType.equals(event.get("event_type"))) {
                found.add(event);
            }
        }
        return found;
    }

    public static Map<String, Object> awaitEvent(String eventType) {
        // Rescans on every poll and returns the earliest match, since sentToDart keeps the order
        // of sending.
        awaitTrue(() -> !events(eventType).isEmpty());
        return events(eventType).get(0);
    }

    public interface Condition {
        boolean holds();
    }

    // Background work gets ten seconds at most.
    public static void awaitTrue(Condition condition) {
        // Each pass runs the main looper, checks the condition and only then tests the deadline,
        // so a condition met on the last pass still succeeds; the 20 ms sleep gives background
        // threads time to post.
        long deadline = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.holds()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
