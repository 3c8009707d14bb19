/*
 * Static helpers for the two notification channels used by the sentinel service and the DNS VPN
 * service. They provide notification builders bound to each channel id, factories that make those
 * channels at low importance, and setters for the badge and description. A builder's notifications
 * show only after a channel with the same id exists, so the factories' channels have to be created
 * first. The class also wraps starting a foreground service and registering a receiver that is not
 * exported.
 */
package app.quarantine;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.nd1.edr_mobile.MainActivity;
import com.nd1.edr_mobile.services.EdrMasterSentinelService;
import com.nd1.edr_mobile.services.LocalDnsVpnService;

public abstract class NotificationChannels {
    public static final String CHANNEL_ID_NOTIFICATION = "edr_sentinel_channel";

    public static final String CHANNEL_ID_VPN = "ND1_VPN_CHANNEL";

    public static Notification.Builder sentinelNotification(EdrMasterSentinelService service) {
        return new Notification.Builder(service, CHANNEL_ID_NOTIFICATION);
    }

    public static Notification.Builder vpnNotification(LocalDnsVpnService service) {
        return new Notification.Builder(service, CHANNEL_ID_VPN);
    }

    /**
     * CHANNEL_ID_EDR holds the same id as CHANNEL_ID_NOTIFICATION, so sentinel notifications land
     * on the channel that createEdrChannel makes.
     */
    private static final String CHANNEL_ID_EDR = "edr_sentinel_channel";

    public static NotificationChannel createEdrChannel() {
        // IMPORTANCE_LOW shows the notification without making a sound.
        return new NotificationChannel(CHANNEL_ID_EDR, "Acme EDR Active Shield",
                NotificationManager.IMPORTANCE_LOW);
    }

    public static NotificationChannel createVpnChannel() {
        return new NotificationChannel(CHANNEL_ID_VPN, "Acme DNS Sinkhole Firewall",
                NotificationManager.IMPORTANCE_LOW);
    }

    public static void hideBadge(NotificationChannel notificationChannel) {
        notificationChannel.setShowBadge(false);
    }

    public static void setEdrDescription(NotificationChannel notificationChannel) {
        notificationChannel.setDescription(
                "Notifikasi status perlindungan real-time Endpoint Detection & Response"
        );
    }

    public static void setDnsDescription(NotificationChannel notificationChannel) {
        notificationChannel.setDescription(
                "Notifikasi status perlindungan DNS loopback C2 & Phishing serta Host Containment"
        );
    }
    public static void startForeground(Context context, Intent intent) {
        // A service started this way must call startForeground shortly after, or the system raises
        // an error for it.
        context.startForegroundService(intent);
    }

    public static void registerReceiver(MainActivity activity, InstallStatusReceiver receiver, IntentFilter intentFilter) {
        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps away from this receiver; the flag
        // exists from API 33.
        activity.registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
    }
}
