/*
 * Starts the app, checks that getDeviceInfo reports the Build values, and checks that an unknown
 * method gets the not-implemented reply.
 */
package com.nd1.edr_mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startedAppAnswersDeviceInfoAndRefusesUnknownMethods() {
        DartSide.startApp();

        Map<String, Object> info = (Map<String, Object>) DartSide.call("getDeviceInfo", null).value;
        assertEquals(Build.MODEL, info.get("model"));
        assertEquals(Build.VERSION.SDK_INT, info.get("sdk_int"));
        // device_name joins manufacturer and model with one space.
        assertEquals(Build.MANUFACTURER + " " + Build.MODEL, info.get("device_name"));

        assertTrue(DartSide.call("noSuchMethod", null).notImplemented);
    }
}
