/*
 * A coroutine body that invoke starts and invokeSuspend runs to its end in one step. Kind 0 starts
 * a DownloadFolderObserver for each existing download folder and keeps it in the watcher's list;
 * kind 1 passes a Context to DeviceIntegrityScanner. Any other kind runs the DNS sinkhole: it
 * reads IPv4 UDP packets to port 53 from the tun interface until the service stops. It answers
 * blocked names with NXDOMAIN, relays the other queries upstream and writes the replies back.
 */
package app.monitor;

import android.content.Context;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import app.continuation.Continuation;
import app.coroutines.SuspendLambdaBase;
import app.freeze.DeviceIntegrityScanner;
import app.scope.CoroutineScope;
import app.security.ApkInspector;

import com.nd1.edr_mobile.services.LocalDnsVpnService;

import core.KotlinUnit;

import functions.BinaryFunction;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import util.AppUtils;

/**
 * Sentinel work chosen by kind: 0 watches the download folders (receiver: the download watcher),
 * 1 runs one sentinel cycle (receiver: the sentinel service), 2 is the DNS sinkhole loop over the
 * tun interface (receiver: LocalDnsVpnService).
 */
public final class SentinelWorker extends SuspendLambdaBase implements BinaryFunction {
    public final Object receiver;
    public final int kind;

    public SentinelWorker(Object receiver, Continuation continuation, int kind) {
        super(continuation);
        this.receiver = receiver;
        this.kind = kind;
    }

    @Override
    public final Continuation create(Continuation continuation, Object value) {
        // The new instance carries the receiver and kind over; value is not used.
        return new SentinelWorker(this.receiver, continuation, this.kind);
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        return ((SentinelWorker) create((Continuation) completion, (CoroutineScope) scope)).invokeSuspend(KotlinUnit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        AppUtils.throwOnFailure(result);
        switch (this.kind) {
            case 0: {
                ApkInspector watcher = (ApkInspector) this.receiver;
                File storage = Environment.getExternalStorageDirectory();
                File[] folders = {
                        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                        new File(storage, "WhatsApp/Media/WhatsApp Documents"),
                        new File(storage, "Android/media/com.whatsapp/WhatsApp/Media/WhatsApp Documents")};
                // Observers are kept in the watcher's list so they stay reachable, since a
                // FileObserver that is garbage-collected stops delivering events.
                ArrayList observers = (ArrayList) watcher.third;
                for (File folder : folders) {
                    // A missing folder, such as a WhatsApp path on a device without that app, is
                    // skipped and is not checked again.
                    if (folder.isDirectory()) {
                        DownloadFolderObserver observer = new DownloadFolderObserver(folder, watcher);
                        observer.startWatching();
                        observers.add(observer);
                        Log.i("DownloadWatcher", "Memantau folder: " + folder.getAbsolutePath());
                    }
                }
                return KotlinUnit.INSTANCE;
            }
            case 1: {
                DeviceIntegrityScanner.scanDevice((Context) this.receiver);
                return KotlinUnit.INSTANCE;
            }
            default: {
                runSinkhole((LocalDnsVpnService) this.receiver);
                return KotlinUnit.INSTANCE;
            }
        }
    }

    // Reads IPv4 packets from the tun interface until the service stops or the interface closes.
    // reconfigureVpn closes the old interface after building a new one: the loop goes on over it.
    private static void runSinkhole(LocalDnsVpnService service) {
        ParcelFileDescriptor tun = service.tunInterface;
        if (tun == null) {
            Log.w("LocalDnsVpnService", "Antarmuka VPN tidak tersedia, sinkhole tidak berjalan");
            return;
        }
        byte[] packet = new byte[32767];
        while (service.running && tun != null) {
            readPackets(service, tun, packet);
            ParcelFileDescriptor next = service.tunInterface;
            // After readPackets returns, the loop goes on only if the service has swapped in a
            // different interface; the same interface or null ends it.
            tun = next != tun ? next : null;
        }
    }

    private static void readPackets(LocalDnsVpnService service, ParcelFileDescriptor tun, byte[] packet) {
        FileInputStream in = new FileInputStream(tun.getFileDescriptor());
        FileOutputStream out = new FileOutputStream(tun.getFileDescriptor());
        try {
            while (service.running) {
                int length = in.read(packet);
                if (length < 0) {
                    break;
                }
                // While isolated, every packet is dropped.
                if (LocalDnsVpnService.isHostIsolated || length < 28 || (packet[0] >> 4) != 4) {
                    continue;
                }
                // IHL is the low nibble of byte 0, counted in 32-bit words; e.g. 0x45 gives 5 * 4
                // = 20 header bytes.
                int ipHeaderLen = (packet[0] & 0x0f) * 4;
                // The UDP destination port is in the two bytes at offsets 2 and 3 after the IP
                // header, big-endian; e.g. 0x00 0x35 gives 53.
                int destinationPort = ((packet[ipHeaderLen + 2] & 0xff) << 8) | (packet[ipHeaderLen + 3] & 0xff);
                // Byte 9 is the IP protocol, 17 for UDP; the packet must also hold the 8-byte UDP
                // header and a full 12-byte DNS header.
                if (packet[9] != 17 || destinationPort != 53 || length < ipHeaderLen + 8 + 12) {
                    continue;
                }
                byte[] query = Arrays.copyOfRange(packet, ipHeaderLen + 8, length);
                // Bytes 16 to 19 are the IPv4 destination address, so a query that is not blocked
                // goes to the server the client asked.
                byte[] answer = answerQuery(service, Arrays.copyOfRange(packet, 16, 20), destinationPort, query);
                if (answer != null) {
                    out.write(LocalDnsVpnService.buildUdpPacket(packet, ipHeaderLen, answer, answer.length));
                }
            }
        } catch (IOException e) {
            Log.i("LocalDnsVpnService", "Antarmuka VPN ditutup: " + e.getMessage());
        }
    }

    // NXDOMAIN for a blocked name or one under it; any other query goes to the packet's own
    // destination over a socket kept out of the VPN.
    private static byte[] answerQuery(LocalDnsVpnService service, byte[] destination, int port, byte[] query) throws IOException {
        StringBuilder name = new StringBuilder();
        int offset = 12;
        while (offset < query.length && query[offset] != 0) {
            int labelLength = query[offset] & 0xff;
            if (name.length() > 0) {
                name.append('.');
            }
            // Math.min keeps a label that claims more bytes than remain from reading past the end;
            // offset then passes the end and the loop stops.
            name.append(new String(query, offset + 1, Math.min(labelLength, query.length - offset - 1), "US-ASCII"));
            offset += labelLength + 1;
        }
        String domain = name.toString().toLowerCase(Locale.ROOT);
        boolean blocked = false;
        synchronized (LocalDnsVpnService.blockedDomains) {
            for (Object item : LocalDnsVpnService.blockedDomains) {
                String listed = ((String) item).toLowerCase(Locale.ROOT);
                // Matches the listed domain itself or any name under it; the dot prefix keeps e.g.
                // badexample.com from matching example.com.
                if (domain.equals(listed) || domain.endsWith("." + listed)) {
                    blocked = true;
                    break;
                }
            }
        }
        if (blocked) {
            // The response length offset + 5 takes in the name's final zero byte plus the 4 bytes
            // of question type and class.
            Log.w("LocalDnsVpnService", "DNS SINKHOLE: domain diblokir " + domain);
            // The question is kept; the header says response, recursion available, NXDOMAIN,
            // and no answer records.
            byte[] response = Arrays.copyOf(query, Math.min(offset + 5, query.length));
            // In flags byte 2, 0x80 sets QR for a response; the mask 0x79 keeps the opcode bits
            // and RD and clears AA and TC.
            response[2] = (byte) ((query[2] & 0x79) | 0x80);
            // 0x83 in byte 3 sets RA with RCODE 3, NXDOMAIN.
            response[3] = (byte) 0x83;
            // Bytes 6 to 11 zero the answer, authority and additional counts and leave the
            // question count from the query.
            Arrays.fill(response, 6, 12, (byte) 0);
            return response;
        }
        DatagramSocket socket = new DatagramSocket();
        try {
            // protect sends this socket outside the VPN, so the relayed query does not loop back
            // into the tun interface.
            service.protect(socket);
            // If the server does not answer within 5 seconds, receive throws and this query gets
            // no reply.
            socket.setSoTimeout(5000);
            socket.send(new DatagramPacket(query, query.length, InetAddress.getByAddress(destination), port));
            DatagramPacket reply = new DatagramPacket(new byte[4096], 4096);
            socket.receive(reply);
            return Arrays.copyOf(reply.getData(), reply.getLength());
        } catch (IOException e) {
            Log.w("LocalDnsVpnService", "Gagal meneruskan kueri DNS " + domain + ": " + e.getMessage());
            return null;
        } finally {
            socket.close();
        }
    }
}
