/*
 * Runs ShieldVpnService under Robolectric with a shadowed tunnel and a shadowed socket-owner
 * table. It feeds the service hand-built IPv4 packets through ShadowTunBuilder.send and reads what
 * the engine writes back through ShadowTunBuilder.receive. setUp installs two apps, saves one as
 * blocked on Wi-Fi and the other as blocked on mobile data, starts loopback echo servers and waits
 * for a full-tunnel start; tearDown stops the service. Each flow registers its owner uid before
 * its first packet, because the engine decides per app. Static state is reset on both sides of
 * each test so that tests do not leak into one another.
 */
package dev.sydezo.shield;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.system.OsConstants;

import app.firewall.FirewallRules;
import app.firewall.FirewallUtils;
import app.firewall.QueryRecord;
import app.firewall.QueryStats;
import app.firewall.TcpSession;
import app.firewall.TunnelEngine;
import app.firewall.UdpSession;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import stubs.ShadowOwnerTable;
import stubs.ShadowTunBuilder;

/**
 * The per-app firewall: with per-app rules saved, the service takes the whole tunnel and
 * relays the apps' TCP and UDP to loopback echo servers, refusing the apps blocked on the network.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowTunBuilder.class, ShadowTunBuilder.Protect.class, ShadowOwnerTable.class})
public class FirewallTest {
    // These are the TCP flag-byte bits, combined with |, so SYN | ACK is 18.
    static final int FIN = 1, SYN = 2, RST = 4, PSH = 8, ACK = 16;
    // Packets are addressed to loopback so that the engine's real outgoing sockets reach the echo
    // servers.
    static final byte[] LO = {127, 0, 0, 1};
    // ALLOWED is installed under no package and appears in no block set; the other two uids match
    // the packages that setUp installs and blocks.
    static final int ALLOWED = 10100, WIFI_BLOCKED = 10101, MOBILE_BLOCKED = 10102;
    // Static and always increasing, so every Flow in the JVM gets a fresh source port, and owner
    // entries and engine sessions never collide across tests.
    static int nextPort = 40000;

    ShieldVpnService service;
    ServerSocket tcpEcho;
    DatagramSocket udpEcho;
    /** "closed" each time the TCP echo server sees a connection end; the UDP echo's sender ports. */
    final BlockingQueue<String> serverEvents = new LinkedBlockingQueue<>();
    final BlockingQueue<Integer> udpSenders = new LinkedBlockingQueue<>();

    /** One app TCP flow from 10.111.222.1 to the echo server: seq is the app's next, ack the engine's next. */
    final class Flow {
        /**
         * Fixed when the Flow is built, so one Flow is always one session as the engine sees it.
         */
        final int sport = nextPort++;
        final int port;
        /**
         * 1000 is the app's starting sequence number; ack stays 0 until the SYN-ACK's reply sets
         * it.
         */
        long seq = 1000, ack;
        /**
         * Advertised in every segment this Flow sends; lowering it limits how much the engine may
         * send before the app acks.
         */
        int window = 65535;

        Flow(int uid) {
            // By default the flow goes to the TCP echo server.
            this(uid, tcpEcho.getLocalPort());
        }

        Flow(int uid, int port) {
            this.port = port;
            // Registered before any packet is sent, so the engine's owner lookup already finds the
            // uid on the SYN.
            own(OsConstants.IPPROTO_TCP, sport, port, uid);
        }

        void send(int flags, String data) throws IOException {
            byte[] d = data.getBytes(StandardCharsets.US_ASCII);
            byte[] segment = Packets.tcp(sport, port, seq, ack, flags, d);
            // Bytes 14 and 15 of the TCP header are its window, replacing the 65535 that
            // Packets.tcp writes; this must happen before ipv4 computes the checksum, or the
            // checksum would cover the old value.
            segment[14] = (byte) (window >> 8);
            segment[15] = (byte) window;
            ShadowTunBuilder.send(Packets.ipv4(6, Packets.APP, LO, segment));
            // A SYN or a FIN uses one sequence number: after the SYN, 1000 becomes 1001, and
            // "hello" then makes it 1006; the mask wraps the value at 2^32.
            seq = (seq + d.length + ((flags & (SYN | FIN)) != 0 ? 1 : 0)) & 0xffffffffL;
        }

        /** The engine's next segment: checksums, ports, flags, its seq (but for a SYN) and an ack of all sent. */
        String reply(int flags) throws IOException {
            // Waits up to 5 s; a null means the engine sent nothing, which fails the test here.
            byte[] p = ShadowTunBuilder.receive(5000);
            assertNotNull("reply " + flags, p);
            assertTrue(Packets.checksumsOk(p));
            assertEquals(port, Packets.port(p, 0));
            assertEquals(sport, Packets.port(p, 1));
            assertEquals(flags, Packets.tcpFlags(p));
            // A SYN's seq is the engine's own starting number, which is not known in advance, so
            // only later segments are checked against ack.
            if ((flags & SYN) == 0) assertEquals(ack, Packets.tcpSeq(p));
            // Every reply must ack all that the app has sent so far, including a SYN or FIN.
            assertEquals(seq, Packets.tcpAck(p));
            byte[] data = Packets.tcpPayload(p);
            // Advances past the reply's data, plus one for a SYN or FIN, so that the next send
            // acks it exactly.
            ack = (Packets.tcpSeq(p) + data.length + ((flags & (SYN | FIN)) != 0 ? 1 : 0)) & 0xffffffffL;
            return new String(data, StandardCharsets.US_ASCII);
        }

        /**
         * This is the three-way handshake; afterwards seq and ack both point past the SYNs.
         */
        void connect() throws IOException {
            send(SYN, "");
            reply(SYN | ACK);
            send(ACK, "");
        }
    }

    static void own(int protocol, int sport, int dport, int uid) {
        try {
            // The entry is keyed by protocol, the app's address and port, and the loopback
            // destination, which matches the flow the test packets describe.
            ShadowOwnerTable.register(protocol, new InetSocketAddress(InetAddress.getByAddress(Packets.APP), sport),
                    new InetSocketAddress(InetAddress.getByAddress(LO), dport), uid);
        } catch (IOException e) {
            // Turned into an AssertionError, so that callers need not declare IOException.
            throw new AssertionError(e);
        }
    }

    // Puts a package with the given uid into the shadow PackageManager, so that the service can
    // turn a flow's uid into the package names stored in the block sets.
    static void install(String packageName, int uid) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.uid = uid;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    @Before
    public void setUp() throws Exception {
        // Clears static values that a previous test may have left behind, before the service reads
        // them.
        FirewallUtils.sp = null;
        FirewallRules.mobileMode = false;
        ShadowOwnerTable.clear();
        ShadowTunBuilder.routes.clear();
        // Uses the same lock that firewallRecords takes, because engine threads may add records at
        // the same time.
        synchronized (QueryStats.recentQueries) {
            QueryStats.recentQueries.clear();
        }
        install("com.example.wifiblocked", WIFI_BLOCKED);
        install("com.example.mobileblocked", MOBILE_BLOCKED);
        // commit writes synchronously, so the block sets are stored before the service starts and
        // reads them.
        RuntimeEnvironment.getApplication().getSharedPreferences("shield", Context.MODE_PRIVATE).edit()
                .putStringSet("fwWifi", Set.of("com.example.wifiblocked"))
                .putStringSet("fwMobile", Set.of("com.example.mobileblocked")).commit();
        // Port 0 picks any free port, and binding to loopback keeps both servers local.
        tcpEcho = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        udpEcho = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        // Each loop runs until its socket is closed in tearDown.
        new Thread(this::tcpEchoLoop).start();
        new Thread(this::udpEchoLoop).start();
        // The START intent goes through create and onStartCommand just as the platform would
        // deliver it.
        service = Robolectric.buildService(ShieldVpnService.class,
                new Intent().setAction("dev.sydezo.shield.START")).create().startCommand(0, 1).get();
        // The service comes up on its own thread, so this polls for up to 100 × 50 ms = 5 s before
        // asserting.
        for (int i = 0; i < 100 && !ShieldVpnService.running; i++) Thread.sleep(50);
        assertTrue(ShieldVpnService.running);
        // With per-app rules saved, the service must route all IPv4 traffic through the tunnel,
        // since otherwise the apps' own TCP and UDP would never reach the engine.
        assertTrue(ShieldVpnService.fullTunnel);
        assertTrue(ShadowTunBuilder.routes.contains("0.0.0.0/0"));
    }

    @After
    public void tearDown() throws Exception {
        // STOP is delivered as a new start command, with its own startId.
        service.onStartCommand(new Intent().setAction("dev.sydezo.shield.STOP"), 0, 2);
        // Waits up to 5 s until both running is false and the tunnel descriptor is gone, so that
        // the next setUp never meets the old tunnel.
        for (int i = 0; i < 100 && (ShieldVpnService.running || service.tunFd != null); i++) Thread.sleep(50);
        assertFalse(ShieldVpnService.running);
        tcpEcho.close();
        udpEcho.close();
        // Reset again here, so that other test classes in the same JVM do not inherit these
        // values.
        FirewallRules.mobileMode = false;
        FirewallUtils.sp = null;
    }

    /** Echoes each read; "bye" is echoed and then the server closes first; EOF closes it too. */
    void tcpEchoLoop() {
        while (!tcpEcho.isClosed()) {
            try {
                // Blocks until a connection arrives; once tearDown closes the socket, accept
                // throws and the isClosed check ends the loop.
                Socket s = tcpEcho.accept();
                // One thread per connection, so that several flows can be served at the same time.
                new Thread(() -> {
                    byte[] buf = new byte[4096];
                    try (Socket c = s; InputStream in = c.getInputStream()) {
                        // A read of -1 at EOF ends the loop, and a reset from the engine throws
                        // instead; either way the connection is closed and reported.
                        for (int n; (n = in.read(buf)) > 0; ) {
                            c.getOutputStream().write(buf, 0, n);
                            // Only the chunk just read is checked; leaving the loop closes the
                            // socket through try-with-resources, so the server is the side that
                            // closes first.
                            if (new String(buf, 0, n, StandardCharsets.US_ASCII).endsWith("bye")) break;
                        }
                    } catch (IOException ignored) {
                    }
                    // Added whenever a connection ends, however it ended; tests poll this queue to
                    // learn that the server saw the close.
                    serverEvents.add("closed");
                }).start();
            } catch (IOException ignored) {
            }
        }
    }

    void udpEchoLoop() {
        byte[] buf = new byte[2048];
        while (!udpEcho.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                udpEcho.receive(p);
                // The sender's port is recorded so that a test can tell whether the engine still
                // uses the same socket.
                udpSenders.add(p.getPort());
                // Answers with "echo " followed by the payload, 5 bytes longer than the request,
                // so "ping" comes back as the 9 bytes "echo ping".
                udpEcho.send(new DatagramPacket(("echo " + new String(buf, 0, p.getLength(), StandardCharsets.US_ASCII))
                        .getBytes(StandardCharsets.US_ASCII), 5 + p.getLength(), p.getSocketAddress()));
            } catch (IOException ignored) {
            }
        }
    }

    void sendUdp(int sport, int dport, String data) throws IOException {
        // 17 is the UDP protocol number that ipv4 writes into the header and into the checksum's
        // pseudo-header.
        ShadowTunBuilder.send(Packets.ipv4(17, Packets.APP, LO, Packets.udp(sport, dport, data.getBytes(StandardCharsets.US_ASCII))));
    }

    /** The UDP payload of the next packet, after checking it is the echo server's reply to sport. */
    String udpReply(int sport) throws IOException {
        byte[] p = ShadowTunBuilder.receive(5000);
        assertNotNull(p);
        assertTrue(Packets.checksumsOk(p));
        // The reply must come from the echo server's port and go to the app's source port.
        assertEquals(udpEcho.getLocalPort(), Packets.port(p, 0));
        assertEquals(sport, Packets.port(p, 1));
        return new String(Packets.udpPayload(p), StandardCharsets.US_ASCII);
    }

    void assertNothingSent() throws IOException {
        // Nothing within 500 ms counts as nothing sent, a shorter wait than the 5 s used for
        // expected replies.
        assertNull(ShadowTunBuilder.receive(500));
    }

    List<String> firewallRecords() {
        List<String> found = new ArrayList<>();
        synchronized (QueryStats.recentQueries) {
            for (Object o : QueryStats.recentQueries) {
                QueryRecord r = (QueryRecord) o;
                // Keeps only per-app refusals, formatted as "app domain typeName" so a test can
                // compare them as whole strings.
                if ("Firewall".equals(r.blockedBy)) found.add(r.app + " " + r.domain + " " + r.typeName);
            }
        }
        return found;
    }

    @Test
    public void allowedAppTcpIsRelayedBothWaysAndClosed() throws Exception {
        Flow f = new Flow(ALLOWED);
        f.send(SYN, "");
        f.reply(SYN | ACK);
        f.send(ACK, "");
        // The engine first acks the app's data, then relays the echoed copy as a separate segment.
        f.send(PSH | ACK, "hello");
        f.reply(ACK);
        assertEquals("hello", f.reply(PSH | ACK));
        f.send(ACK, "");
        // The server echoes "bye" and closes first: its FIN reaches the app, the app's FIN ends it.
        f.send(PSH | ACK, "bye");
        f.reply(ACK);
        assertEquals("bye", f.reply(PSH | ACK));
        // The server closed after "bye", so the engine passes its FIN on to the app.
        f.reply(FIN | ACK);
        assertEquals("closed", serverEvents.poll(5, TimeUnit.SECONDS));
        f.send(FIN | ACK, "");
        // After the app's FIN is acked, both directions are closed.
        f.reply(ACK);
        // The session is gone: a late segment is reset.
        f.send(ACK, "");
        // The ack of the engine's FIN was consumed, so this ACK finds no session at all.
        f.reply(RST | ACK);
    }

    @Test
    public void appFinAndRstCloseSessionsAndStraySegmentsAreReset() throws Exception {
        // The app closes first: its FIN is acked, the server sees EOF and the engine's FIN follows.
        Flow f = new Flow(ALLOWED);
        f.connect();
        f.send(PSH | ACK, "last");
        f.reply(ACK);
        assertEquals("last", f.reply(PSH | ACK));
        f.send(FIN | ACK, "");
        f.reply(ACK);
        // Once the app's FIN has been acked, the server reads EOF and closes, and that close comes
        // back to the app as the engine's own FIN.
        f.reply(FIN | ACK);
        assertEquals("closed", serverEvents.poll(5, TimeUnit.SECONDS));
        // A reset from the app closes its session and the server's connection.
        Flow r = new Flow(ALLOWED);
        r.connect();
        r.send(PSH | ACK, "x");
        r.reply(ACK);
        assertEquals("x", r.reply(PSH | ACK));
        r.send(RST | ACK, "");
        // The app's RST makes the engine drop the server connection, and the echo thread reports
        // it closed.
        assertEquals("closed", serverEvents.poll(5, TimeUnit.SECONDS));
        // Since the session was dropped with the RST, this late ACK is answered with a reset.
        r.send(ACK, "");
        r.reply(RST | ACK);
        // A reset without a session is never answered.
        r.send(RST, "");
        assertNothingSent();
        // A connection the server refuses is reset towards the app.
        ServerSocket gone = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        gone.close();
        Flow refused = new Flow(ALLOWED, gone.getLocalPort());
        refused.send(SYN, "");
        byte[] p = ShadowTunBuilder.receive(5000);
        assertNotNull(p);
        assertEquals(RST | ACK, Packets.tcpFlags(p));
        // The reset acks the SYN: seq has already moved one past it, to 1001.
        assertEquals(refused.seq, Packets.tcpAck(p));
    }

    @Test
    public void serverDataWaitsForTheAppsWindow() throws Exception {
        Flow f = new Flow(ALLOWED);
        // A 4-byte window lets the engine send at most 4 bytes before the app acks them.
        f.window = 4;
        f.connect();
        f.send(PSH | ACK, "abcdefgh");
        f.reply(ACK);
        // The server echoes all 8 bytes, but only the first 4 fit in the window.
        assertEquals("abcd", f.reply(PSH | ACK));
        // The rest must wait, since nothing more may be sent until the app acks.
        assertNothingSent();
        f.send(ACK, "");
        // The ACK acknowledges "abcd" and reopens the 4-byte window, so the remaining "efgh"
        // follows.
        assertEquals("efgh", f.reply(PSH | ACK));
    }

    @Test
    public void allowedAppUdpIsRelayedBothWays() throws Exception {
        // Flows whose socket can't connect (a broadcast address) leave no socket open.
        int before = new File("/proc/self/fd").list().length;
        for (int sport = 42000; sport < 42030; sport++) {
            ShadowTunBuilder.send(Packets.ipv4(17, Packets.APP, new byte[]{-1, -1, -1, -1},
                    Packets.udp(sport, 9, "hello?".getBytes(StandardCharsets.US_ASCII))));
        }
        own(OsConstants.IPPROTO_UDP, 41000, udpEcho.getLocalPort(), ALLOWED);
        sendUdp(41000, udpEcho.getLocalPort(), "ping");
        assertEquals("echo ping", udpReply(41000));
        // After 30 failed flows, fewer than 10 new descriptors show that their sockets were closed
        // rather than kept.
        assertTrue(new File("/proc/self/fd").list().length - before < 10);
    }

    @Test
    public void appBlockedOnWifiIsRefusedAndLoggedOncePerFlow() throws Exception {
        Flow f = new Flow(WIFI_BLOCKED);
        f.send(SYN, "");
        // A blocked app's SYN is answered with a reset and never reaches the server.
        f.reply(RST | ACK);
        // seq is set back so that the same SYN is sent again, on the same ports, as a second
        // attempt.
        f.seq = 1000;
        f.send(SYN, "");
        f.reply(RST | ACK);
        own(OsConstants.IPPROTO_UDP, 41001, udpEcho.getLocalPort(), WIFI_BLOCKED);
        sendUdp(41001, udpEcho.getLocalPort(), "ping");
        // A second datagram on the same blocked flow is dropped too.
        sendUdp(41001, udpEcho.getLocalPort(), "ping");
        assertNothingSent();
        // The UDP echo server never received a datagram.
        assertNull(udpSenders.poll());
        String app = "com.example.wifiblocked 127.0.0.1 ";
        // Only one record per flow, even though each flow was tried twice, with typeName giving
        // the protocol and the destination port.
        assertEquals(List.of(app + "TCP " + tcpEcho.getLocalPort(), app + "UDP " + udpEcho.getLocalPort()),
                firewallRecords());
    }

    @Test
    public void networkSwitchAndReloadCloseNowBlockedSessions() throws Exception {
        Flow open = new Flow(MOBILE_BLOCKED);
        open.connect();
        open.send(PSH | ACK, "up");
        open.reply(ACK);
        assertEquals("up", open.reply(PSH | ACK));
        // Network id 7 is arbitrary; only the capabilities passed with it matter to the callback.
        Network network = ShadowNetwork.newInstance(7);
        NetworkCapabilities cellular = ShadowNetworkCapabilities.newInstance();
        shadowOf(cellular).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        // Calling the callback directly stands in for the device moving over to mobile data.
        service.networkCallback.onCapabilitiesChanged(network, cellular);
        // The app blocked on mobile data loses its open session and is refused from now on ...
        open.reply(RST | ACK);
        assertEquals("closed", serverEvents.poll(5, TimeUnit.SECONDS));
        Flow again = new Flow(MOBILE_BLOCKED);
        again.send(SYN, "");
        again.reply(RST | ACK);
        // ... while the app blocked only on Wi-Fi may connect, until a reload blocks it here too.
        Flow other = new Flow(WIFI_BLOCKED);
        other.connect();
        other.send(PSH | ACK, "up");
        other.reply(ACK);
        assertEquals("up", other.reply(PSH | ACK));
        // Adds the Wi-Fi-blocked app to the mobile block set as well.
        RuntimeEnvironment.getApplication().getSharedPreferences("shield", Context.MODE_PRIVATE).edit()
                .putStringSet("fwMobile", Set.of("com.example.mobileblocked", "com.example.wifiblocked")).commit();
        // RELOAD makes the running service read the block sets again, and it resets sessions that
        // are now blocked.
        service.onStartCommand(new Intent().setAction("dev.sydezo.shield.RELOAD"), 0, 3);
        other.reply(RST | ACK);
        assertEquals("closed", serverEvents.poll(5, TimeUnit.SECONDS));

        LinkProperties lp = new LinkProperties();
        lp.addLinkAddress(new LinkAddress(InetAddress.getByName("fe80::1"), 64));
        lp.addLinkAddress(new LinkAddress(InetAddress.getByName("fd00::5"), 64));
        service.networkCallback.onLinkPropertiesChanged(network, lp);
        // fe80::1, which is link-local, and fd00::5, which is unique local, do not set
        // hasGlobalIpv6.
        assertFalse(service.hasGlobalIpv6);
        lp.addLinkAddress(new LinkAddress(InetAddress.getByName("2001:db8::5"), 64));
        service.networkCallback.onLinkPropertiesChanged(network, lp);
        // Adding 2001:db8::5 is enough to set the flag.
        assertTrue(service.hasGlobalIpv6);
    }

    @Test
    public void idleSessionsExpireInTheEnginesSweep() throws Exception {
        Flow f = new Flow(ALLOWED);
        f.connect();
        own(OsConstants.IPPROTO_UDP, 41002, udpEcho.getLocalPort(), ALLOWED);
        sendUdp(41002, udpEcho.getLocalPort(), "a");
        assertEquals("echo a", udpReply(41002));
        // The first socket's port, which the end of the test compares with the later one.
        int firstSender = udpSenders.poll(5, TimeUnit.SECONDS);
        // Age both sessions past their idle limits (10 min TCP, 2 min UDP) on the engine's thread;
        // the engine's own sweep, due within 10 s of its start, then closes them.
        TunnelEngine engine = service.packetLoop;
        // Queued so that the change runs on the engine's own thread, rather than racing with it on
        // the test thread; the lambda returns Unit because the queue holds Kotlin functions.
        engine.taskQueue.add(() -> {
            // 601000 ms is just past the 10-minute TCP limit of 600000 ms.
            for (TcpSession s : engine.tcpSessions.values()) s.lastActivity -= 601000L;
            // 121000 ms is just past the 2-minute UDP limit of 120000 ms.
            for (UdpSession s : engine.udpSessions.values()) s.lastActivity -= 121000L;
            return Unit.INSTANCE;
        });
        // Wakes the selector, so that the engine drains its task queue now instead of at its next
        // event.
        engine.selector.wakeup();
        // Waits 15 s, which covers a sweep due within 10 s.
        byte[] p = ShadowTunBuilder.receive(15000);
        assertNotNull(p);
        assertEquals(RST | ACK, Packets.tcpFlags(p));
        // The reset carries the engine's next sequence number, which is the Flow's ack.
        assertEquals(f.ack, Packets.tcpSeq(p));
        assertEquals("closed", serverEvents.poll(5, TimeUnit.SECONDS));
        // The UDP flow's old socket is gone: the next datagram goes out from a new one.
        sendUdp(41002, udpEcho.getLocalPort(), "b");
        assertEquals("echo b", udpReply(41002));
        // A different sender port shows that the old socket was closed and a new one was opened.
        assertNotEquals(firstSender, (int) udpSenders.poll(5, TimeUnit.SECONDS));
    }
}
