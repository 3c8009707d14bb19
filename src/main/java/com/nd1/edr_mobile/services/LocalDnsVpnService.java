/*
 * Runs a VPN-based network guard with two modes, chosen by the static isHostIsolated flag. The DNS
 * sinkhole mode routes only the DNS server's address into a tun interface, while host isolation
 * routes all IPv4 traffic into it. onStartCommand maps intent actions to isolate, unisolate or
 * stop. Isolate and unisolate persist the flag, rebuild the interface and notification through
 * reconfigureVpn, and send an event, while any other start goes to startVpn. startVpn posts the
 * foreground notification, establishes the interface and launches a SentinelWorker; buildUdpPacket
 * forms IPv4/UDP replies from raw request bytes.
 */
package com.nd1.edr_mobile.services;

import util.AppUtils;

import app.scope.CoroutineScope;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import core.EventField;

import scheduling.BackgroundDispatcher;

import collections.MapFactory;

import app.monitor.SentinelWorker;

import app.quarantine.NotificationChannels;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import coroutines.CoroutineDispatchers;
import coroutines.CoroutineLauncher;
import coroutines.SupervisingJob;

public final class LocalDnsVpnService extends VpnService {
    /**
     * Static and volatile so every instance and thread sees the current mode. The isolate and
     * unisolate actions set it, and the notification, interface and log code read it.
     */
    public static volatile boolean isHostIsolated;
    /**
     * Seeded in the static initializer with four domain names. synchronizedSet locks each single
     * call, but iterating it still needs a lock on the set.
     */
    public static final Set blockedDomains;
    /**
     * Descriptor of the current tun interface; reconfigureVpn replaces it, and stop or destroy
     * closes it and sets it to null.
     */
    public ParcelFileDescriptor tunInterface;
    /**
     * Volatile so a change made on one thread is seen on others; it becomes true only after an
     * interface was established.
     */
    public volatile boolean running;
    public final CoroutineScope scope;

    static {
        String[] domains = {"undangan-pernikahan-apk.com", "paket-jnt-tracking.xyz", "c2-command-botnet.net",
                "phishing-bank-bca.online"};
        HashSet<String> set = new HashSet<>(MapFactory.mapCapacity(4));
        for (int i = 0; i < 4; i++) {
            set.add(domains[i]);
        }
        blockedDomains = Collections.synchronizedSet(set);
    }

    public LocalDnsVpnService() {
        super();
        BackgroundDispatcher dispatcher = CoroutineDispatchers.background;
        SupervisingJob supervisor = new SupervisingJob();
        this.scope = CoroutineLauncher.createScope(AppUtils.combineContexts(dispatcher, supervisor));
    }

    // Builds an IPv4/UDP reply to a captured request: addresses and ports are swapped, the response is the payload.
    public static byte[] buildUdpPacket(byte[] rawRequest, int ipHeaderLen, byte[] responseData, int responseSize) {
        // 28 is the 20-byte IPv4 header plus the 8-byte UDP header; a 100-byte response gives a
        // 128-byte packet, so bytes 2 and 3 hold 0x00 and 0x80.
        int totalLength = responseSize + 28;
        byte[] it = new byte[totalLength];
        // 69 is 0x45: version 4 with a five-word (20-byte) header, which the fixed offsets below
        // assume.
        it[0] = 69;
        it[1] = 0;
        it[2] = (byte) (totalLength >> 8 & 0xff);
        it[3] = (byte) (totalLength & 0xff);
        // Identification 1, flags byte 64 (0x40, don't fragment), TTL 64, protocol 17 (UDP).
        it[4] = 0;
        it[5] = 1;
        it[6] = 64;
        it[7] = 0;
        it[8] = 64;
        it[9] = 17;
        // The reply's source address is the request's destination at offset 16, and its
        // destination is the request's source at offset 12.
        System.arraycopy(rawRequest, 16, it, 12, 4);
        System.arraycopy(rawRequest, 12, it, 16, 4);
        // IPv4 header checksum over the 20-byte header
        int sum = 0;
        // Bytes 10 and 11 are still zero from allocation, as the checksum sum requires; each pair
        // of bytes is added as one big-endian 16-bit word.
        for (int index = 0; index < 20; index += 2) {
            int next = index + 1;
            sum += ((it[index] & 0xff) << 8) | (next < 20 ? it[next] & 0xff : 0);
        }
        // Carries above 16 bits are folded back in: 0x2A3F4 becomes 0xA3F4 + 0x2 = 0xA3F6, and its
        // complement 0x5C09 is stored.
        while ((sum >> 16) > 0) {
            sum = (sum & 0xffff) + (sum >> 16);
        }
        int checksum = ~sum;
        it[10] = (byte) ((checksum & 0xffff) >> 8 & 0xff);
        it[11] = (byte) (checksum & 0xff);
        // Ports are read from the request's UDP header at ipHeaderLen. The reply's source port is
        // the request's destination port, and its destination port is the request's source port.
        it[20] = rawRequest[ipHeaderLen + 2];
        it[21] = rawRequest[ipHeaderLen + 3];
        it[22] = rawRequest[ipHeaderLen];
        it[23] = rawRequest[ipHeaderLen + 1];
        // The UDP length counts its own 8-byte header, so 100 response bytes give 108 (0x00,
        // 0x6C).
        int udpLength = responseSize + 8;
        it[24] = (byte) (udpLength >> 8 & 0xff);
        it[25] = (byte) (udpLength & 0xff);
        // A zero UDP checksum means none is sent, which IPv4 allows.
        it[26] = 0;
        it[27] = 0;
        // responseData must hold at least responseSize bytes, and rawRequest at least ipHeaderLen
        // + 4 bytes.
        System.arraycopy(responseData, 0, it, 28, responseSize);
        return it;
    }

    public final Notification buildNotification() {
        // From API 26 on, the builder comes from the channel helper, otherwise a plain builder is
        // used; the title, text and icon follow the current mode.
        Notification.Builder builder = (Build.VERSION.SDK_INT >= 26) ? NotificationChannels.vpnNotification(this) : new Notification.Builder(this);
        if (isHostIsolated) {
            Notification notification = builder.setContentTitle("ISOLASI JARINGAN PERANGKAT AKTIF").setContentText("Akses internet perangkat dibatasi oleh SOC Admin untuk mitigasi ancaman.").setSmallIcon(android.R.drawable.stat_sys_warning).setOngoing(true).build();
            return notification;
        }
        Notification notification = builder.setContentTitle("Perlindungan Jaringan EDR Aktif").setContentText("DNS Sinkhole memblokir domain malware C2 & situs phishing.").setSmallIcon(android.R.drawable.ic_lock_lock).setOngoing(true).build();
        return notification;
    }

    public final ParcelFileDescriptor createVpnInterface() {
        String session;
        VpnService.Builder builder = new VpnService.Builder();
        // Isolation routes every IPv4 destination into the tun. The normal mode adds only the DNS
        // server and a host route to it, so only traffic to that server enters the interface.
        if (isHostIsolated) {
            session = "ND1 Host Isolation Guard";
            builder.setSession(session).addAddress("10.0.0.2", 32).addRoute("0.0.0.0", 0);
        } else {
            session = "ND1 Local DNS Guard";
            builder.setSession(session).addAddress("10.0.0.2", 32).addDnsServer("1.1.1.1").addRoute("1.1.1.1", 32);
        }
        try {
            // The app's own package is left out of the VPN so its traffic bypasses the interface;
            // if that fails, it is logged and the interface is still built.
            builder.addDisallowedApplication(getPackageName());
        } catch (Exception e) {
            Log.w("LocalDnsVpnService", "Gagal mengecualikan " + getPackageName() + " dari VPN: " + e.getMessage());
        }
        // establish returns null when the VPN has not been prepared or permitted, so callers must
        // check the result.
        return builder.establish();
    }

    public final void reconfigureVpn() {
        // With no interface running, a reconfigure becomes a full start.
        if (!this.running) {
            this.startVpn();
            return;
        }
        Log.i("LocalDnsVpnService", "Mengonfigurasi ulang antarmuka VPN (isHostIsolated=" + isHostIsolated + ")...");
        try {
            Object mgr = getSystemService("notification");
            NotificationManager notificationManager = (mgr instanceof NotificationManager) ? (NotificationManager) mgr : null;
            if (notificationManager != null) {
                // Reposts under 2002, the foreground id, so the shown notification switches to the
                // new mode's text.
                notificationManager.notify(2002, buildNotification());
            }
            ParcelFileDescriptor oldInterface = this.tunInterface;
            // The new interface is established before the old descriptor is closed; if building it
            // throws, the field keeps the old interface.
            this.tunInterface = this.createVpnInterface();
            if (oldInterface != null) {
                oldInterface.close();
            }
            Log.i("LocalDnsVpnService", "Antarmuka VPN sukses diperbarui. isHostIsolated=" + isHostIsolated);
            return;
        } catch (Exception e) {
            Log.e("LocalDnsVpnService", "Gagal mengonfigurasi ulang VPN: " + e.getMessage());
            return;
        }
    }

    public final void startVpn() {
        // Repeated starts are ignored once an interface is up.
        if (this.running) {
            return;
        }
        Context applicationContext = getApplicationContext();
        AppUtils.initialize(applicationContext);
        Log.i("LocalDnsVpnService", "Menginisialisasi Local VpnService (isHostIsolated=" + isHostIsolated + ")...");
        try {
            if (Build.VERSION.SDK_INT >= 26) {
                NotificationChannel channel = NotificationChannels.createVpnChannel();
                NotificationChannels.setDnsDescription(channel);
                NotificationChannels.hideBadge(channel);
                NotificationManager notificationManager = getSystemService(NotificationManager.class);
                if (notificationManager != null) {
                    notificationManager.createNotificationChannel(channel);
                }
            }
            // The service goes foreground under id 2002 before the interface is built.
            startForeground(2002, buildNotification());
            this.tunInterface = createVpnInterface();
            // establish() gives null without VPN permission: that is a failure too.
            if (this.tunInterface == null) {
                // Caught by the catch below, so running stays false and a later start can try
                // again.
                throw new IllegalStateException("Izin VPN belum diberikan");
            }
            // running is set before the worker is launched, so the worker starts with the flag
            // already true.
            this.running = true;
            Log.i("LocalDnsVpnService", "Local VpnService sukses aktif. Port 53 terlindungi. isHostIsolated=" + isHostIsolated);
            CoroutineLauncher.launch(scope, null, new SentinelWorker(this, null, 2), 3);
        } catch (Exception e) {
            Log.e("LocalDnsVpnService", "Gagal mengaktifkan VpnService: " + e.getMessage());
        }
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        Context applicationContext = getApplicationContext();
        AppUtils.initialize(applicationContext);
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        try {
            String action = intent == null ? null : intent.getAction();
            if (action != null) {
                // Dispatch is by hashCode and then equals. A hash match whose text differs falls
                // through the later cases to default, so an unknown action, like a null intent or
                // action, starts the VPN.
                switch (action.hashCode()) {
                    case 786668415:
                        if (action.equals("com.nd1.edr.ISOLATE_NETWORK")) {
                            Log.w("LocalDnsVpnService", "Menerima perintah ISOLASI JARINGAN PERANGKAT (Host Containment)");
                            Context it = this.getApplicationContext();
                            // The flag is set before reconfigureVpn so the rebuilt interface and
                            // notification use isolation; apply writes the preference
                            // asynchronously.
                            isHostIsolated = true;
                            SharedPreferences prefs = it.getSharedPreferences("edr_vpn_prefs", 0);
                            prefs.edit().putBoolean("is_host_isolated", true).apply();
                            this.reconfigureVpn();
                            EventField[] fields = new EventField[5];
                            fields[0] = new EventField("event_type", "NETWORK_ISOLATION_TRIGGERED");
                            fields[1] = new EventField("status", "ISOLATED");
                            fields[2] = new EventField("details", "Seluruh lalu lintas jaringan perangkat telah dikarantina (Host Containment aktif)");
                            // Isolation reports a risk score of 100, and lifting it reports 0.
                            fields[3] = new EventField("risk_score", Integer.valueOf(100));
                            fields[4] = new EventField("timestamp", Long.valueOf(System.currentTimeMillis()));
                            AppUtils.sendEvent(MapFactory.mapOf(fields));
                            break;
                        }
                    case 1811494534:
                        if (action.equals("com.nd1.edr.UNISOLATE_NETWORK")) {
                            Log.i("LocalDnsVpnService", "Menerima perintah CABUT ISOLASI JARINGAN");
                            Context it = this.getApplicationContext();
                            isHostIsolated = false;
                            SharedPreferences prefs = it.getSharedPreferences("edr_vpn_prefs", 0);
                            prefs.edit().putBoolean("is_host_isolated", false).apply();
                            this.reconfigureVpn();
                            EventField[] fields = new EventField[5];
                            fields[0] = new EventField("event_type", "NETWORK_ISOLATION_LIFTED");
                            fields[1] = new EventField("status", "NORMAL");
                            fields[2] = new EventField("details", "Isolasi jaringan dicabut. Mode proteksi DNS Sinkhole aktif kembali.");
                            fields[3] = new EventField("risk_score", Integer.valueOf(0));
                            fields[4] = new EventField("timestamp", Long.valueOf(System.currentTimeMillis()));
                            AppUtils.sendEvent(MapFactory.mapOf(fields));
                            break;
                        }
                    case 1121394066:
                        if (action.equals("com.nd1.edr.STOP_VPN")) {
                            // running is cleared first so a later start builds a new interface.
                            this.running = false;
                            ParcelFileDescriptor parcelFileDescriptor = this.tunInterface;
                            if (parcelFileDescriptor != null) {
                                parcelFileDescriptor.close();
                            }
                            this.tunInterface = null;
                            // 1 is STOP_FOREGROUND_REMOVE, which also takes down the notification.
                            this.stopForeground(1);
                            this.stopSelf();
                            Log.i("LocalDnsVpnService", "Local VpnService dimatikan.");
                            break;
                        }
                    default:
                        this.startVpn();
                }
            } else {
                this.startVpn();
            }
            // With START_NOT_STICKY the system does not recreate the service after killing it; a
            // new start command is needed.
            return START_NOT_STICKY;
        } catch (Throwable thrown) {
            // close can throw IOException, and rethrow passes it on unchecked.
            throw rethrow(thrown);
        }
    }

    @Override
    public final void onDestroy() {
        try {
            // Same teardown as the stop action, for when the system or a caller destroys the
            // service directly.
            this.running = false;
            ParcelFileDescriptor oldInterface = this.tunInterface;
            if (oldInterface != null) {
                oldInterface.close();
            }
            this.tunInterface = null;
            this.stopForeground(1);
            this.stopSelf();
            Log.i("LocalDnsVpnService", "Local VpnService dimatikan.");
            super.onDestroy();
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Lets checked exceptions pass through without declaring them.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast lets a caught checked exception leave methods that declare none.
        throw (T) thrown;
    }
}
