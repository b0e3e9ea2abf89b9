/*
 * Robolectric tests that run ShieldVpnService through START, RELOAD and STOP Intents and feed raw
 * IP/UDP DNS packets into its tunnel through the ShadowTunBuilder shadow. They check the answers,
 * the routes installed, the Log records, the saved counters, notifications and the Quick Settings
 * tile. setUp points the service at a local DnsStandIn, with both the custom DoH upstream and the
 * UDP fallback system properties aimed at it. A registered listener counts the service's change
 * notifications, and every start, reload and stop waits for that count to rise. exchange then
 * waits for the service executor to finish each packet's task, so the Log and counters are settled
 * before assertions.
 */
package dev.sydezo.shield;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.service.quicksettings.Tile;

import app.firewall.FilterListsKt;
import app.firewall.FirewallUtils;
import app.firewall.QueryRecord;
import app.firewall.QueryStats;
import app.firewall.SecurityAlerts;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.zip.GZIPOutputStream;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowVpnService;

import stubs.DnsStandIn;
import stubs.ShadowTileHost;
import stubs.ShadowTunBuilder;

/** The VPN service, started by Intents with their actions; DNS through the tun stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowTunBuilder.class, ShadowTileHost.class})
public class ServiceTest {
    // DNS record type numbers from the DNS standard.
    static final int A = 1, AAAA = 28, TXT = 16;
    final DnsStandIn standIn = new DnsStandIn();
    // changes counts each notification the service sends to its listeners. Tests wait for it to
    // grow to know that a start, reload or stop has finished.
    final AtomicInteger changes = new AtomicInteger();
    final Function0<Unit> listener = () -> {
        changes.incrementAndGet();
        return Unit.INSTANCE;
    };
    Application app;
    SharedPreferences sp;
    ServiceController<ShieldVpnService> controller;
    ShieldVpnService service;
    // sent counts packets since the last start, for the executor wait. id is bumped on every
    // query, so query IDs start at 101 and source ports at 40101.
    int sent, id = 100;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The preferences handle and the statics are reset, and the upstream is committed straight
        // to the "shield" preferences before the service starts.
        FirewallUtils.sp = null;
        sp = app.getSharedPreferences("shield", 0);
        FilterListsKt.cachedCatalog = null;
        QueryStats.totalCount.set(0);
        QueryStats.blockedCount.set(0);
        QueryStats.pendingQueries.set(0);
        QueryStats.pendingBlocked.set(0);
        synchronized (QueryStats.recentQueries) {
            QueryStats.recentQueries.clear();
        }
        synchronized (SecurityAlerts.alertedDomains) {
            SecurityAlerts.alertedDomains.clear();
        }
        ShadowTunBuilder.routes.clear();
        standIn.start();
        // The UDP fallback address and port are read from system properties. answersQueries later
        // repoints the port to make the fallback fail.
        System.setProperty("shield.udpFallback", "127.0.0.1");
        System.setProperty("shield.udpFallbackPort", String.valueOf(standIn.udpPort()));
        sp.edit().putString("upstream", "custom").putString("customDoh", standIn.url()).commit();
        ShieldVpnService.listeners.add(listener);
    }

    @After
    public void tearDown() throws Exception {
        // Only a service that still holds a tun is stopped here. Either way, running must end up
        // false.
        if (controller != null && service.tunFd != null) {
            int before = changes.get();
            controller.withIntent(new Intent().setAction("dev.sydezo.shield.STOP")).startCommand(0, 99);
            until(() -> changes.get() > before, 5000);
        }
        assertFalse(ShieldVpnService.running);
        ShieldVpnService.listeners.remove(listener);
        // Clears any pending-consent state that tile() set.
        ShadowVpnService.setPrepareResult(null);
        standIn.stop();
    }

    static void until(BooleanSupplier done, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        // Polls every 20 ms of real time and fails once ms milliseconds have passed.
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    void start() throws Exception {
        start(new Intent().setAction("dev.sydezo.shield.START"));
    }

    void start(Intent intent) throws Exception {
        int before = changes.get();
        // The Intent is delivered as start ID 1. The wait needs both the running flag and a fresh
        // notification.
        controller = Robolectric.buildService(ShieldVpnService.class, intent).create().startCommand(0, 1);
        service = controller.get();
        until(() -> ShieldVpnService.running && changes.get() > before, 5000);
        // A stop leaves executor null, so each start brings an executor whose completed count
        // begins at zero, and sent restarts to match.
        sent = 0;
    }

    void reload() throws Exception {
        int before = changes.get();
        // Routes are cleared first, so the list holds only what the reload installs.
        ShadowTunBuilder.routes.clear();
        controller.withIntent(new Intent().setAction("dev.sydezo.shield.RELOAD")).startCommand(0, 2);
        until(() -> changes.get() > before, 5000);
        assertTrue(ShieldVpnService.running);
    }

    /** Sends one packet into the tunnel; returns the app's answer once the query's task is done. */
    byte[] exchange(byte[] packet) throws Exception {
        // The packet goes through the shadow tun, and the reply is awaited for up to 10 s.
        ShadowTunBuilder.send(packet);
        byte[] reply = ShadowTunBuilder.receive(10000);
        assertNotNull("no answer", reply);
        int n = ++sent;
        ThreadPoolExecutor pool = (ThreadPoolExecutor) service.executor;
        // Waiting until the executor has completed one task per packet sent since start means the
        // Log and counters already include this query when the caller reads them.
        until(() -> pool.getCompletedTaskCount() >= n, 5000);
        return reply;
    }

    /** One DNS query over IPv4 to the resolver; returns the answer's DNS message. */
    byte[] ask(byte[] resolver, String name, int type) throws Exception {
        int qid = ++id;
        // IPv4 protocol 17 is UDP with destination port 53. The source port 40000 + qid keeps each
        // query distinct.
        byte[] reply = exchange(Packets.ipv4(17, Packets.APP, resolver, Packets.udp(40000 + qid, 53, Packets.query(qid, name, type))));
        assertTrue(Packets.checksumsOk(reply));
        byte[] dns = Packets.udpPayload(reply);
        // The DNS ID is the first two bytes, big-endian, and it must echo the query's ID.
        assertEquals(qid, ((dns[0] & 255) << 8) | (dns[1] & 255));
        return dns;
    }

    byte[] ask(String name, int type) throws Exception {
        return ask(Packets.RESOLVER, name, type);
    }

    String addresses(String name, int type) throws Exception {
        return Packets.addresses(ask(name, type)).toString();
    }

    /** The newest record of the Log. */
    static QueryRecord last() {
        synchronized (QueryStats.recentQueries) {
            // The list is read under its own lock, and its last element is the newest record.
            return (QueryRecord) QueryStats.recentQueries.last();
        }
    }

    @Test
    public void startReloadStop() throws Exception {
        standIn.table.put("news.example.io", "192.0.2.8");
        start();
        assertEquals(Arrays.asList("10.111.222.2/32", "fd00:6d74:7368::2/128"), ShadowTunBuilder.routes);
        assertFalse(ShieldVpnService.fullTunnel);
        assertNotNull(service.networkCallback);
        assertEquals("[0.0.0.0]", addresses("ads.example.com", A));
        assertEquals("[0.0.0.0]", addresses("phish.example.com", A));
        assertEquals("[192.0.2.8]", addresses("news.example.io", A));

        sp.edit().putString("block", "example.io").putString("allow", "ads.example.com").commit();
        reload();
        assertEquals("[0.0.0.0]", addresses("news.example.io", A));
        assertEquals("Your rules", last().blockedBy);
        standIn.table.put("ads.example.com", "192.0.2.5");
        assertEquals("[192.0.2.5]", addresses("ads.example.com", A));
        // The IPv6 resolver address is answered too.
        byte[] udp = Packets.udp(40999, 53, Packets.query(9, "tracker.example.net", AAAA));
        // A hand-built IPv6 header: version 6 in the first word, the payload length, next header
        // 17 (UDP), hop limit 64, then the source address and the destination, which is the
        // service's ipv6Address.
        byte[] v6 = exchange(ByteBuffer.allocate(40 + udp.length).putInt(0x60000000).putShort((short) udp.length).put((byte) 17)
                .put((byte) 64).put(InetAddress.getByName("fd00:6d74:7368::1").getAddress()).put(ShieldVpnService.ipv6Address).put(udp).array());
        assertEquals(0x60, v6[0]);
        // The DNS message starts at offset 48, after the 40-byte IPv6 header and the 8-byte UDP
        // header. The blocked AAAA query is answered with ::.
        assertEquals("[0:0:0:0:0:0:0:0]", Packets.addresses(Arrays.copyOfRange(v6, 48, v6.length)).toString());

        // Per-app rules appear: the full tunnel, where any resolver is answered and AAAA is empty
        // without global IPv6; they vanish: resolver-only routes again.
        standIn.table.put("mail.example.net", "192.0.2.9");
        // One app rule is enough to switch to the full tunnel on reload.
        sp.edit().putStringSet("fwWifi", new HashSet<>(Arrays.asList("com.example.other"))).commit();
        reload();
        assertTrue(ShieldVpnService.fullTunnel);
        assertEquals(Arrays.asList("0.0.0.0/0", "::/0"), ShadowTunBuilder.routes);
        byte[] other = {(byte) 192, 0, 2, 53};
        assertEquals("[192.0.2.9]", Packets.addresses(ask(other, "mail.example.net", A)).toString());
        int https = standIn.httpsQueries.get();
        byte[] aaaa = ask(other, "mail.example.net", AAAA);
        assertEquals(0, Packets.rcode(aaaa));
        assertEquals("[]", Packets.addresses(aaaa).toString());
        // The empty AAAA answer with rcode 0 costs no DoH request.
        assertEquals(https, standIn.httpsQueries.get());
        sp.edit().remove("fwWifi").commit();
        reload();
        assertFalse(ShieldVpnService.fullTunnel);
        assertEquals(Arrays.asList("10.111.222.2/32", "fd00:6d74:7368::2/128"), ShadowTunBuilder.routes);
        assertEquals("[0.0.0.0]", addresses("tracker.example.net", A));

        int beforeStop = changes.get();
        controller.withIntent(new Intent().setAction("dev.sydezo.shield.STOP")).startCommand(0, 3);
        until(() -> !ShieldVpnService.running && changes.get() > beforeStop, 5000);
        // Stop releases the tun, the executor and the network callback.
        assertNull(service.tunFd);
        assertNull(service.executor);
        assertNull(service.networkCallback);
    }

    @Test
    public void answersQueries() throws Exception {
        // "example.com" on the block list covers shop.example.com, and banner.example.com on the
        // allow list wins over it.
        sp.edit().putString("allow", "banner.example.com").putString("block", "example.com").commit();
        standIn.table.put("banner.example.com", "192.0.2.7");
        standIn.table.put("news.example.io", "192.0.2.8");
        standIn.table.put("mail.example.io", "192.0.2.9");
        start();

        // Listed names and their subdomains: A 0.0.0.0, AAAA ::, other types no answer.
        assertEquals("[0.0.0.0]", addresses("tracker.example.net", A));
        QueryRecord r = last();
        assertEquals("tracker.example.net", r.domain);
        assertEquals(A, r.qtype);
        assertEquals("Ads and trackers", r.blockedBy);
        assertEquals("[0:0:0:0:0:0:0:0]", addresses("cdn.tracker.example.net", AAAA));
        byte[] txt = ask("tracker.example.net", TXT);
        assertEquals(0, Packets.rcode(txt));
        assertEquals("[]", Packets.addresses(txt).toString());
        // Byte 7 is the low byte of the header's answer count, so the TXT reply has zero answer
        // records.
        assertEquals(0, txt[7]);
        // The block list covers subdomains; the allow list beats both it and the lists.
        assertEquals("[0.0.0.0]", addresses("shop.example.com", A));
        assertEquals("Your rules", last().blockedBy);
        assertEquals("[192.0.2.7]", addresses("banner.example.com", A));
        assertNull(last().blockedBy);

        // Neither: resolved over DoH, then served from the cache.
        int https = standIn.httpsQueries.get();
        // The first lookup goes upstream over DoH, costing one HTTPS request. The second is a
        // cache hit with no new request.
        assertEquals("[192.0.2.8]", addresses("news.example.io", A));
        assertFalse(last().cached);
        assertEquals(https + 1, standIn.httpsQueries.get());
        assertEquals("[192.0.2.8]", addresses("news.example.io", A));
        assertTrue(last().cached);
        assertEquals(https + 1, standIn.httpsQueries.get());

        // DoH failing: UDP fallback; both failing: SERVFAIL.
        standIn.httpsFails = true;
        assertEquals("[192.0.2.9]", addresses("mail.example.io", A));
        assertEquals(1, standIn.udpQueries.get());
        assertFalse(last().failed);
        // Binding and then closing a socket gives a local port with nothing listening, so the
        // fallback fails as well and the answer is rcode 2, SERVFAIL.
        DatagramSocket dead = new DatagramSocket();
        System.setProperty("shield.udpFallbackPort", String.valueOf(dead.getLocalPort()));
        dead.close();
        byte[] fail = ask("other.example.io", A);
        assertEquals(2, Packets.rcode(fail));
        assertTrue(last().failed);

        // Nine queries were asked above. The four blocked ones are the two tracker names, the TXT
        // query and shop.example.com.
        assertEquals(9, QueryStats.totalCount.get());
        assertEquals(4, QueryStats.blockedCount.get());
        assertEquals(9, QueryStats.recentQueries.size());
    }

    @Test
    public void securityAlerts() throws Exception {
        // Notifications are posted only after POST_NOTIFICATIONS is granted to the app.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        start();
        assertEquals("[0.0.0.0]", addresses("phish.example.com", A));
        assertEquals("Malware and phishing", last().blockedBy);
        List<Notification> posted = shadowOf(nm).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("Dangerous site blocked", posted.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertTrue(posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("phish.example.com"));
        nm.cancelAll();

        // The same domain again within ten minutes, and a block by a list outside Security: none.
        addresses("phish.example.com", A);
        addresses("ads.example.com", A);
        assertEquals(0, shadowOf(nm).size());
        // Alerts off: none; on again: the other domain alerts.
        sp.edit().putBoolean("securityAlerts", false).commit();
        addresses("malware.example.net", A);
        assertEquals("Malware and phishing", last().blockedBy);
        assertEquals(0, shadowOf(nm).size());
        sp.edit().putBoolean("securityAlerts", true).commit();
        // alertedDomains is cleared so the result doesn't depend on whether the suppressed query
        // was remembered.
        synchronized (SecurityAlerts.alertedDomains) {
            SecurityAlerts.alertedDomains.clear();
        }
        addresses("malware.example.net", A);
        assertEquals(1, shadowOf(nm).size());
    }

    @Test
    public void statsSavedEvery15sAndAtStop() throws Exception {
        // Saved totals start at 10 and 3. The two queries below, one of them blocked, should raise
        // them to 12 and 4 at the periodic save, which is waited for up to 20 s.
        sp.edit().putLong("totalQueries", 10).putLong("totalBlocked", 3).commit();
        standIn.table.put("news.example.io", "192.0.2.8");
        start();
        addresses("ads.example.com", A);
        addresses("news.example.io", A);
        until(() -> sp.getLong("totalQueries", 0) == 12 && sp.getLong("totalBlocked", 0) == 4, 20000);
        assertTrue(ShieldVpnService.running);
        assertEquals("[0.0.0.0]", addresses("tracker.example.net", A));
        int before = changes.get();
        // Stop saves the rest: one more blocked query makes 13 and 5, while the in-memory
        // totalCount still counts this run's three queries.
        controller.withIntent(new Intent().setAction("dev.sydezo.shield.STOP")).startCommand(0, 2);
        until(() -> changes.get() > before, 5000);
        assertEquals(13, sp.getLong("totalQueries", 0));
        assertEquals(5, sp.getLong("totalBlocked", 0));
        assertEquals(3, QueryStats.totalCount.get());
    }

    @Test
    public void tile() throws Exception {
        // The tile is built as a service and reads the VPN state when onStartListening is called.
        ShieldTile tile = Robolectric.buildService(ShieldTile.class).create().get();
        tile.onStartListening();
        assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());
        assertEquals("Off", tile.getQsTile().getSubtitle());

        // No VPN consent yet: the app opens and asks for it.
        ShadowVpnService.setPrepareResult(new Intent("consent"));
        // While consent is pending, the tile opens MainActivity with turnOn instead of starting
        // the service.
        tile.onClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("turnOn", false));

        ShadowVpnService.setPrepareResult(null);
        tile.onClick();
        Intent startIntent = shadowOf(app).getNextStartedService();
        assertEquals("dev.sydezo.shield.START", startIntent.getAction());
        // The START Intent the tile sent is used to start the service, and the tile then reports
        // it as on.
        start(startIntent);
        tile.onStartListening();
        assertEquals(Tile.STATE_ACTIVE, tile.getQsTile().getState());
        assertEquals("Protected", tile.getQsTile().getSubtitle());
        tile.onClick();
        assertEquals("dev.sydezo.shield.STOP", shadowOf(app).getNextStartedService().getAction());
    }

    /** Rule: a downloaded list replaces the bundled one (grown past its saved count); only chosen lists load. */
    @Test
    public void listLoading() throws Exception {
        File lists = new File(app.getFilesDir(), "lists");
        lists.mkdirs();
        // A downloaded ads list of 1000 names, d0 to d999, is gzip-compressed into the lists
        // directory.
        try (OutputStreamWriter w = new OutputStreamWriter(new GZIPOutputStream(new FileOutputStream(new File(lists, "ads.txt.gz"))))) {
            for (int i = 0; i < 1000; i++) w.write("d" + i + ".example.org\n");
        }
        // Only ads is chosen, so the malware list isn't loaded and phish.example.com goes through.
        sp.edit().putStringSet("lists", new HashSet<>(Arrays.asList("ads"))).commit();
        start();
        for (String name : new String[] {"d0.example.org", "x.d500.example.org", "d999.example.org"}) {
            assertEquals(name, "[0.0.0.0]", addresses(name, A));
            assertEquals("Ads and trackers", last().blockedBy);
        }
        // d1000 is outside the file, and ads.example.com, which the bundled lists block in
        // startReloadStop, is absent from the download that replaces them.
        for (String name : new String[] {"d1000.example.org", "ads.example.com", "phish.example.com"}) {
            ask(name, A);
            assertNull(name, last().blockedBy);
        }
    }

    /** Rule: a name matches a listed host or a parent of it, never a longer name ending the same. */
    @Test
    public void domainMatching() {
        HashSet<String> set = new HashSet<>(Arrays.asList("example.com"));
        // Matching works on label boundaries: a name is blocked when it or one of its parents is
        // listed. badexample.com only shares a suffix, and com is a parent of the listed name, not
        // a child of it.
        assertTrue(ShieldVpnService.isDomainBlocked("example.com", set));
        assertTrue(ShieldVpnService.isDomainBlocked("a.b.example.com", set));
        assertFalse(ShieldVpnService.isDomainBlocked("badexample.com", set));
        assertFalse(ShieldVpnService.isDomainBlocked("com", set));
    }
}
