/*
 * Checks the posture methods by changing Robolectric's device state between two calls to the same
 * method: device-owner status, ADB with test keys, and an HTTP proxy on the active network. Each
 * pair of calls compares flags, scores, threat levels, findings and emitted events.
 * openSecuritySetting is checked for the screen each setting type opens and the request code it
 * uses.
 */
package com.nd1.edr_mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DevicePolicyManager;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.ProxyInfo;
import android.os.Build;
import android.provider.Settings;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import util.AppUtils;

@RunWith(RobolectricTestRunner.class)
public class PostureTest {

    /**
     * Every posture method replies with a map, which the unchecked cast depends on.
     */
    private static Map<String, Object> reply(String method, Map<String, Object> arguments) {
        return (Map<String, Object>) DartSide.call(method, arguments).value;
    }

    @Test
    public void securityPostureShowsDeviceOwner() {
        MainActivity activity = DartSide.startApp();
        assertEquals(false, reply("getSecurityPosture", null).get("device_owner_active"));
        DevicePolicyManager dpm = activity.getSystemService(DevicePolicyManager.class);
        // The app's own admin component is set as device owner, which turns the flag true.
        shadowOf(dpm).setDeviceOwner(AppUtils.deviceAdminComponent(activity));
        assertEquals(true, reply("getSecurityPosture", null).get("device_owner_active"));
    }

    @Test
    public void deviceIntegrityIsSafeOnCleanDeviceAndWarnsOnAdbWithTestKeys() {
        MainActivity activity = DartSide.startApp();
        Map<String, Object> clean = reply("evaluateDeviceIntegrity", null);
        assertEquals("SAFE", clean.get("threat_level"));
        assertEquals(0, clean.get("risk_score"));
        // A clean device emits no DEVICE_INTEGRITY_COMPROMISED event.
        assertTrue(DartSide.events("DEVICE_INTEGRITY_COMPROMISED").isEmpty());

        Settings.Global.putInt(activity.getContentResolver(), "adb_enabled", 1);
        // TAGS is static final, so it is set by reflection. Together with adb_enabled it yields
        // two findings, score 65 and exactly one event.
        ReflectionHelpers.setStaticField(Build.class, "TAGS", "test-keys");
        Map<String, Object> compromised = reply("evaluateDeviceIntegrity", null);
        assertEquals("WARNING", compromised.get("threat_level"));
        assertEquals(65, compromised.get("risk_score"));
        assertEquals(true, compromised.get("has_test_keys"));
        assertEquals(2, ((List) compromised.get("findings")).size());
        assertEquals(1, DartSide.events("DEVICE_INTEGRITY_COMPROMISED").size());
    }

    @Test
    public void networkSecurityFlagsProxy() {
        MainActivity activity = DartSide.startApp();
        Map<String, Object> direct = reply("evaluateNetworkSecurity", null);
        assertEquals(false, direct.get("is_proxy_enabled"));
        // With no proxy the reply still scores 10 and stays SAFE; adding a proxy raises it by 45
        // to 55 and WARNING.
        assertEquals(10, direct.get("risk_score"));
        assertEquals("SAFE", direct.get("threat_level"));

        ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
        LinkProperties lp = new LinkProperties();
        lp.setHttpProxy(ProxyInfo.buildDirectProxy("127.0.0.1", 8080));
        // The proxy is set on the link properties of the active network.
        shadowOf(cm).setLinkProperties(cm.getActiveNetwork(), lp);
        Map<String, Object> proxied = reply("evaluateNetworkSecurity", null);
        assertEquals(true, proxied.get("is_proxy_enabled"));
        assertEquals(55, proxied.get("risk_score"));
        assertEquals("WARNING", proxied.get("threat_level"));
        // The first finding names the proxy's host and port.
        assertTrue(((List<String>) proxied.get("findings")).get(0).contains("127.0.0.1:8080"));
    }

    @Test
    public void openSecuritySettingOpensEachScreen() {
        MainActivity activity = DartSide.startApp();
        ShadowActivity shadow = shadowOf(activity);
        // HashMap order is arbitrary, but each screen is checked on its own.
        Map<String, String> screens = new HashMap<>();
        screens.put("device_admin", DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
        screens.put("overlay", Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
        screens.put("storage", Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
        screens.put("notification", Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        screens.put("accessibility", Settings.ACTION_ACCESSIBILITY_SETTINGS);
        screens.put("install_unknown", Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
        Map<String, Object> args = new HashMap<>();
        for (Map.Entry<String, String> screen : screens.entrySet()) {
            args.put("settingType", screen.getKey());
            assertEquals(true, DartSide.call("openSecuritySetting", args).value);
            ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
            // The setting type is the assertion message, so a failure names the screen.
            assertEquals(screen.getKey(), screen.getValue(), started.intent.getAction());
            // Only the admin prompt waits for a result.
            assertEquals(screen.getKey().equals("device_admin") ? 26 : -1, started.requestCode);
        }

        // args is reused, so only settingType changes. An unknown type still answers true but
        // opens nothing.
        args.put("settingType", "unknown");
        assertEquals(true, DartSide.call("openSecuritySetting", args).value);
        assertNull(shadow.getNextStartedActivityForResult());
    }
}
