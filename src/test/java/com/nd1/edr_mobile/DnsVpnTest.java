/*
 * Runs LocalDnsVpnService and the channel's VPN methods under Robolectric with two shadows.
 * TunBuilder gives the service one end of a Unix socket pair as its tun device and records each
 * route it establishes. ProtectingVpnService records which sockets the service exempts from the
 * VPN. Tests write raw IPv4/UDP DNS packets into the other end, then check what comes back or what
 * is relayed to a local UDP resolver. The shadows keep static lists, so setUp clears them and
 * tearDown closes every pair and restores the static blocklist and isolation flag.
 */
package com.nd1.edr_mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import com.nd1.edr_mobile.services.LocalDnsVpnService;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DnsVpnTest.TunBuilder.class, DnsVpnTest.ProtectingVpnService.class})
public class DnsVpnTest {

    /**
     * The tun device. The JVM has none (and the real Builder calls Android-only InetAddress
     * members; Robolectric's createPipe() is a plain file and createSocketPair() gives no valid
     * descriptor), so each establish() gives one end of a Unix socket pair; the test holds the
     * other end and plays the network stack, one write per packet. Closing the interface ends the
     * device, as the kernel does: a read blocked on it returns.
     */
    @Implements(VpnService.Builder.class)
    public static class TunBuilder {
        /**
         * Every tunnel in a test, in order: index 0 is the first start, and each isolate or lift
         * that re-establishes appends another.
         */
        static final List<Tun> established = new ArrayList<>();
        static boolean permissionRevoked; // establish() then returns null, as the platform does

        @RealObject
        VpnService.Builder builder;
        /**
         * The last route added, copied into the Tun on establish; addAddress and addDnsServer
         * return the builder without recording anything.
         */
        String route;

        @Implementation
        protected VpnService.Builder addAddress(String address, int prefixLength) {
            return builder;
        }

        @Implementation
        protected VpnService.Builder addRoute(String address, int prefixLength) {
            route = address + "/" + prefixLength;
            return builder;
        }

        @Implementation
        protected VpnService.Builder addDnsServer(String address) {
            return builder;
        }

        @Implementation
        protected ParcelFileDescriptor establish() throws Exception {
            if (permissionRevoked) {
                return null;
            }
            // A revoked permission returns before a Tun is built, so established counts only
            // tunnels the service actually got.
            Tun tun = new Tun(route);
            established.add(tun);
            return tun.serviceEnd;
        }
    }

    // Socket protection from the VPN is a device function: on the JVM protect(DatagramSocket) calls
    // the Android-only DatagramSocket.getFileDescriptor$(). Here it records the protected socket.
    @Implements(VpnService.class)
    public static class ProtectingVpnService extends ShadowVpnService {
        /**
         * Local ports of protected sockets. The relay test matches one against the source port the
         * resolver sees, and the sinkhole test expects none.
         */
        static final List<Integer> protectedPorts = new ArrayList<>();

        @Implementation
        protected boolean protect(DatagramSocket socket) {
            protectedPorts.add(socket.getLocalPort());
            return true;
        }
    }

    static final class Tun {
        final String route;
        /**
         * network is the test's end; device is the end whose descriptor the service reads and
         * writes.
         */
        final SocketChannel network;
        final SocketChannel device;
        final ParcelFileDescriptor serviceEnd;
        volatile boolean closed;

        Tun(String route) throws Exception {
            this.route = route;
            // A fresh temporary directory per tunnel keeps the socket path unique, since binding a
            // Unix socket fails on a path that already exists.
            Path path = Files.createTempDirectory("tun").resolve("socket");
            // The listener only pairs the two ends: connect then accept gives both sides, and
            // try-with-resources closes the listener once they exist.
            try (ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX)) {
                server.bind(UnixDomainSocketAddress.of(path));
                network = SocketChannel.open(UnixDomainSocketAddress.of(path));
                device = server.accept();
            }
            // Non-blocking so receive can poll against a deadline rather than hang when the
            // service writes nothing.
            network.configureBlocking(false);
            // close marks the tunnel closed and closes the test's end; the device channel stays
            // open until tearDown closes it.
            serviceEnd = new ParcelFileDescriptor(fileDescriptor(device)) {
                @Override
                public void close() throws IOException {
                    closed = true;
                    network.close();
                }
            };
        }

        void send(byte[] packet) throws IOException {
            network.write(ByteBuffer.wrap(packet));
        }

        // The next packet the service writes, or null when none comes within the wait.
        byte[] receive(long millis) throws Exception {
            ByteBuffer buffer = ByteBuffer.allocate(4096);
            long deadline = System.currentTimeMillis() + millis;
            // Polls every 10 ms. A read of 0 means nothing is waiting yet, and on the first
            // non-empty read buffer.position() is the packet's length.
            while (System.currentTimeMillis() < deadline) {
                if (network.read(buffer) > 0) {
                    return Arrays.copyOf(buffer.array(), buffer.position());
                }
                Thread.sleep(10);
            }
            return null;
        }

        // The JDK keeps a channel's descriptor private; Unsafe (module jdk.unsupported) reads it.
        private static FileDescriptor fileDescriptor(SocketChannel channel) throws Exception {
            // theUnsafe is a private static field, hence setAccessible and get(null).
            Field unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
            unsafeField.setAccessible(true);
            sun.misc.Unsafe unsafe = (sun.misc.Unsafe) unsafeField.get(null);
            // The fd field is looked up on the channel's runtime implementation class and read by
            // offset, which avoids the module access checks a reflective get on a java.base class
            // would hit.
            Field fd = channel.getClass().getDeclaredField("fd");
            return (FileDescriptor) unsafe.getObject(channel, unsafe.objectFieldOffset(fd));
        }
    }

    // A loopback address, so the relay test can bind a real UDP socket to it.
    private static final String RESOLVER = "127.0.5.53";

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<LocalDnsVpnService> services = new ArrayList<>();
    private Set<Object> savedBlacklist;

    @Before
    public void setUp() {
        // blockedDomains is static and outlives each test, so a copy is kept for tearDown to trim
        // back to.
        savedBlacklist = new HashSet<>(LocalDnsVpnService.blockedDomains);
        TunBuilder.established.clear();
        TunBuilder.permissionRevoked = false;
        ProtectingVpnService.protectedPorts.clear();
    }

    @After
    public void tearDown() throws IOException {
        for (LocalDnsVpnService service : services) {
            // Every service built in a test is flagged as no longer running.
            service.running = false;
        }
        // Closing both ends of every pair ends any read still blocked on a device and frees the
        // sockets before the next test.
        for (Tun tun : TunBuilder.established) {
            tun.network.close();
            tun.device.close();
        }
        // retainAll drops the names a test added.
        LocalDnsVpnService.blockedDomains.retainAll(savedBlacklist);
        // The isolation flag is static too and is set by the isolation tests.
        LocalDnsVpnService.isHostIsolated = false;
    }

    @Test
    public void startVpnAsksConsentThenStartsTheService() {
        MainActivity activity = DartSide.startApp();
        ShadowActivity shadowActivity = shadowOf(activity);
        Application app = activity.getApplication();

        // prepare() first yields a consent intent, so startVpn answers false, launches it for
        // result with request code 15, and starts no service yet.
        assertEquals(false, DartSide.call("startVpn", null).value);
        ShadowActivity.IntentForResult consent = shadowActivity.getNextStartedActivityForResult();
        assertEquals(15, consent.requestCode);
        assertNull(shadowOf(app).getNextStartedService());

        // Only a RESULT_OK for that request starts the service with the START action.
        shadowActivity.receiveResult(consent.intent, Activity.RESULT_OK, null);
        assertVpnStart(shadowOf(app).getNextStartedService());

        // A null prepare result means consent is already held, so startVpn answers true and starts
        // the service directly.
        ShadowVpnService.setPrepareResult(null);
        assertEquals(true, DartSide.call("startVpn", null).value);
        assertVpnStart(shadowOf(app).getNextStartedService());
    }

    @Test
    public void stopVpnStopsTheServiceAndClosesTheTunnel() {
        MainActivity activity = DartSide.startApp();
        ServiceController<LocalDnsVpnService> controller = startService();

        // stopVpn only sends the STOP action; the test delivers it to the running controller as
        // start id 2.
        assertEquals(true, DartSide.call("stopVpn", null).value);
        Intent stop = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals("com.nd1.edr.STOP_VPN", stop.getAction());
        controller.withIntent(stop).startCommand(0, 2);

        LocalDnsVpnService service = controller.get();
        assertFalse(service.running);
        assertNull(service.tunInterface);
        // The first tunnel's descriptor was closed, which the overridden close records.
        assertTrue(TunBuilder.established.get(0).closed);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void startWithoutVpnPermissionStaysStoppedAndALaterStartRetries() {
        // establish() will return null, so the first start must leave the service not running.
        TunBuilder.permissionRevoked = true;
        Intent start = new Intent(context, LocalDnsVpnService.class).setAction("com.nd1.edr.START_VPN");
        ServiceController<LocalDnsVpnService> controller = Robolectric.buildService(LocalDnsVpnService.class, start).create().startCommand(0, 1);
        services.add(controller.get());
        assertFalse(controller.get().running);

        TunBuilder.permissionRevoked = false;
        // Redelivering the same START intent retries; exactly one tunnel exists because the
        // refused attempt added none.
        controller.withIntent(start).startCommand(0, 2);
        assertTrue(controller.get().running);
        assertEquals(1, TunBuilder.established.size());
    }

    @Test
    public void dnsBlacklistUpdatesAreListed() {
        DartSide.startApp();

        assertEquals(true, DartSide.call("updateDnsBlacklist", Map.of("domains", List.of("kurir-paket.example"))).value);

        List<Object> listed = (List<Object>) DartSide.call("getDnsBlacklist", null).value;
        // Five entries means the added name plus those listed before it, c2-command-botnet.net
        // among them.
        assertEquals(5, listed.size());
        assertTrue(listed.containsAll(List.of("kurir-paket.example", "c2-command-botnet.net")));
    }

    @Test
    public void setHostIsolationIsolatesAndLiftsThroughTheService() {
        MainActivity activity = DartSide.startApp();
        Application app = activity.getApplication();
        ServiceController<LocalDnsVpnService> controller = startService();

        // setHostIsolation only starts the service with an intent; delivering it to the running
        // controller as start id 2 performs the isolation.
        assertEquals(true, DartSide.call("setHostIsolation", Map.of("isolate", true)).value);
        controller.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        Map<String, Object> isolated = DartSide.awaitEvent("NETWORK_ISOLATION_TRIGGERED");
        assertEquals("ISOLATED", isolated.get("status"));
        assertEquals(100, isolated.get("risk_score"));
        // Isolation is saved in the edr_vpn_prefs preferences, which the restart check below
        // depends on.
        assertTrue(context.getSharedPreferences("edr_vpn_prefs", 0).getBoolean("is_host_isolated", false));
        assertEquals(true, DartSide.call("isHostIsolated", null).value);
        // Isolating re-establishes as tunnel 1 with a route over all of IPv4 and closes tunnel 0.
        assertEquals("0.0.0.0/0", TunBuilder.established.get(1).route);
        assertTrue(TunBuilder.established.get(0).closed);

        // A restarted service reads the isolation back from its preferences.
        LocalDnsVpnService.isHostIsolated = false;
        // Only create() runs here, with no start command, so the flag must come back during
        // creation.
        services.add(Robolectric.buildService(LocalDnsVpnService.class).create().get());
        assertTrue(LocalDnsVpnService.isHostIsolated);

        assertEquals(true, DartSide.call("setHostIsolation", Map.of("isolate", false)).value);
        // Lifting arrives as start id 3 and re-establishes as tunnel 2 with the single-host /32
        // route again.
        controller.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 3);
        Map<String, Object> lifted = DartSide.awaitEvent("NETWORK_ISOLATION_LIFTED");
        assertEquals("NORMAL", lifted.get("status"));
        assertEquals(0, lifted.get("risk_score"));
        assertEquals(false, DartSide.call("isHostIsolated", null).value);
        assertEquals("1.1.1.1/32", TunBuilder.established.get(2).route);
    }

    @Test
    public void sinkholeAnswersNxdomainForListedNameAndNamesUnderIt() throws Exception {
        startService();
        Tun tun = TunBuilder.established.get(0);

        // The mixed-case subdomain checks that matching ignores case and covers names below a
        // listed one.
        for (String name : new String[]{"c2-command-botnet.net", "api.C2-Command-Botnet.net"}) {
            byte[] query = query(0x1234, name, RESOLVER);
            tun.send(query);
            byte[] dns = replyPayload(query, tun.receive(5000));
            // The transaction id must be echoed.
            assertEquals(0x1234, ((dns[0] & 0xff) << 8) | (dns[1] & 0xff));
            // 0x81 sets QR and RD; 0x83 sets RA with RCODE 3, NXDOMAIN. The counts are one
            // question and no records, and the question is echoed from query byte 40, after the
            // 20-byte IPv4, 8-byte UDP and 12-byte DNS headers.
            assertEquals(0x81, dns[2] & 0xff);
            assertEquals(0x83, dns[3] & 0xff);
            assertArrayEquals(new byte[]{0, 1, 0, 0, 0, 0, 0, 0}, Arrays.copyOfRange(dns, 4, 12));
            assertArrayEquals(Arrays.copyOfRange(query, 40, query.length), Arrays.copyOfRange(dns, 12, dns.length));
        }
        // A blocked name is answered inside the service, so no socket was opened or protected.
        assertTrue(ProtectingVpnService.protectedPorts.isEmpty());
    }

    @Test
    public void sinkholeRelaysOtherNamesToTheirResolver() throws Exception {
        startService();
        Tun tun = TunBuilder.established.get(0);
        byte[] query = query(0x4321, "bank-resmi.co.id", RESOLVER);
        // The resolver's answer is the query's DNS payload with flags 0x8180: a response with RD
        // and RA set and no error.
        byte[] answer = Arrays.copyOfRange(query, 28, query.length);
        answer[2] = (byte) 0x81;
        answer[3] = (byte) 0x80;

        // Bound before the query is sent so the relayed datagram is not missed; the 5 s timeout
        // fails the test rather than hanging.
        try (DatagramSocket resolver = new DatagramSocket(new InetSocketAddress(RESOLVER, 53))) {
            resolver.setSoTimeout(5000);
            tun.send(query);
            DatagramPacket received = new DatagramPacket(new byte[512], 512);
            resolver.receive(received);
            // The relay forwards only the DNS payload, without the IPv4 and UDP headers.
            assertArrayEquals(Arrays.copyOfRange(query, 28, query.length), Arrays.copyOf(received.getData(), received.getLength()));
            // The forwarding socket is the one and only protected socket, so its traffic bypasses
            // the tunnel.
            assertEquals(List.of(received.getPort()), ProtectingVpnService.protectedPorts);
            // Answering to the sender's address lets the service wrap the answer into a packet on
            // the tun.
            resolver.send(new DatagramPacket(answer, answer.length, received.getSocketAddress()));

            assertArrayEquals(answer, replyPayload(query, tun.receive(5000)));
        }
    }

    @Test
    public void sinkholeAnswersNothingWhileIsolated() throws Exception {
        ServiceController<LocalDnsVpnService> controller = startService();
        byte[] query = query(0x0bad, "c2-command-botnet.net", RESOLVER);

        // Isolating re-establishes as tunnel 1; a query there, even for a blocked name, gets no
        // reply within one second.
        controller.withIntent(new Intent(context, LocalDnsVpnService.class).setAction("com.nd1.edr.ISOLATE_NETWORK")).startCommand(0, 2);
        Tun isolated = TunBuilder.established.get(1);
        isolated.send(query);
        assertNull(isolated.receive(1000));

        controller.withIntent(new Intent(context, LocalDnsVpnService.class).setAction("com.nd1.edr.UNISOLATE_NETWORK")).startCommand(0, 3);
        Tun lifted = TunBuilder.established.get(2);
        lifted.send(query);
        // After lifting, tunnel 2 answers the same blocked query with NXDOMAIN again.
        assertEquals(0x83, replyPayload(query, lifted.receive(5000))[3] & 0xff);
    }

    // Starts with start id 1 and checks the normal route, so callers can treat tunnel 0 as the
    // first.
    private ServiceController<LocalDnsVpnService> startService() {
        Intent start = new Intent(context, LocalDnsVpnService.class).setAction("com.nd1.edr.START_VPN");
        ServiceController<LocalDnsVpnService> controller = Robolectric.buildService(LocalDnsVpnService.class, start).create().startCommand(0, 1);
        services.add(controller.get());
        assertTrue(controller.get().running);
        assertEquals("1.1.1.1/32", TunBuilder.established.get(0).route);
        return controller;
    }

    private static void assertVpnStart(Intent intent) {
        assertEquals(LocalDnsVpnService.class.getName(), intent.getComponent().getClassName());
        assertEquals("com.nd1.edr.START_VPN", intent.getAction());
    }

    // IPv4 header, UDP header and a DNS question for an A record, from 10.0.0.2:40000 to port 53.
    private static byte[] query(int id, String name, String destination) throws IOException {
        // 300 bytes leaves room for the header and question; only position() bytes are copied out.
        ByteBuffer dns = ByteBuffer.allocate(300);
        // Id, flags 0x0100 with RD set, one question, then an int of zero for the authority and
        // additional counts after the zero answer count.
        dns.putShort((short) id).putShort((short) 0x0100).putShort((short) 1).putShort((short) 0).putInt(0);
        // Each label is length-prefixed: c2-command-botnet.net becomes 17, its 17 bytes, 3 and
        // net, then the 0 below, 23 bytes in all.
        for (String label : name.split("\\.")) {
            dns.put((byte) label.length()).put(label.getBytes(StandardCharsets.US_ASCII));
        }
        // The root label, then QTYPE 1 (A) and QCLASS 1 (IN).
        dns.put((byte) 0).putShort((short) 1).putShort((short) 1);
        // 28 covers the 20-byte IPv4 and 8-byte UDP headers; for c2-command-botnet.net the DNS
        // part is 12 + 23 + 4 = 39, so the packet is 67 bytes.
        int length = 28 + dns.position();
        ByteBuffer packet = ByteBuffer.allocate(length);
        // 0x45 is version 4 with a five-word header; then TOS, total length, id and fragment
        // fields as one zero int, TTL 64, protocol 17 (UDP) and a zero checksum.
        packet.put((byte) 0x45).put((byte) 0).putShort((short) length).putInt(0).put((byte) 64).put((byte) 17).putShort((short) 0);
        packet.put(new byte[]{10, 0, 0, 2}).put(InetAddress.getByName(destination).getAddress());
        // The UDP length leaves out only the IPv4 header (67 - 20 = 47 in the example); the UDP
        // checksum stays 0.
        packet.putShort((short) 40000).putShort((short) 53).putShort((short) (length - 20)).putShort((short) 0);
        packet.put(dns.array(), 0, dns.position());
        return packet.array();
    }

    // Checks the reply's IPv4 and UDP headers against the query and returns its DNS payload.
    private static byte[] replyPayload(byte[] query, byte[] reply) {
        assertNotNull("no reply", reply);
        assertEquals(0x45, reply[0]);
        assertEquals(reply.length, ((reply[2] & 0xff) << 8) | (reply[3] & 0xff));
        assertEquals(17, reply[9]);
        // Sums the ten 16-bit header words, checksum included, and folds the carry once; a correct
        // checksum gives 0xffff.
        int sum = 0;
        for (int i = 0; i < 20; i += 2) {
            sum += ((reply[i] & 0xff) << 8) | (reply[i + 1] & 0xff);
        }
        sum = (sum & 0xffff) + (sum >> 16);
        assertEquals(0xffff, sum);
        // Addresses come back swapped: the reply's source is the query's destination and its
        // destination the query's source.
        assertArrayEquals(Arrays.copyOfRange(query, 16, 20), Arrays.copyOfRange(reply, 12, 16));
        assertArrayEquals(Arrays.copyOfRange(query, 12, 16), Arrays.copyOfRange(reply, 16, 20));
        // Ports are swapped the same way: source 53, destination 40000.
        assertArrayEquals(Arrays.copyOfRange(query, 22, 24), Arrays.copyOfRange(reply, 20, 22));
        assertArrayEquals(Arrays.copyOfRange(query, 20, 22), Arrays.copyOfRange(reply, 22, 24));
        // The UDP length must equal the reply's size less its IPv4 header.
        assertEquals(reply.length - 20, ((reply[24] & 0xff) << 8) | (reply[25] & 0xff));
        return Arrays.copyOfRange(reply, 28, reply.length);
    }
}
