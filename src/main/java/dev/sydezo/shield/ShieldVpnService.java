/*
 * Runs the DNS-filtering VPN and keeps its state in static and instance fields shared with tasks
 * in the firewall package. onStartCommand hands reload, stop and start requests to ServiceTask
 * threads. startTunnel builds the interface, routing only the two fake resolver addresses or, when
 * FirewallRules has rules, all traffic, and starts a DnsPacketTask reader. loadBlocklists merges
 * the enabled filter lists into one sorted array of tagged hashes and refreshes the allow and
 * block sets, the DoH upstream and the per-app UID sets. stopVpn tears these down in order and
 * notifies listeners and the tile.
 */
package dev.sydezo.shield;

import app.firewall.AppEntry;
import app.firewall.DnsPacketTask;
import app.firewall.DohClient;
import app.firewall.FilterListsKt;
import app.firewall.FirewallRules;
import app.firewall.FirewallUtils;
import app.firewall.ItemComparator;
import app.firewall.LruMap;
import app.firewall.NetworkWatcher;
import app.firewall.QueryStats;
import app.firewall.PacketHandler;
import app.firewall.ServiceTask;
import app.firewall.TunnelEngine;
import app.firewall.VpnBuilderUtil;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.service.quicksettings.TileService;
import android.system.OsConstants;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptySet;
import kotlin.io.TextStreamsKt;
import kotlin.jvm.functions.Function0;

import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The DNS-level blocker. A {@link VpnService} claims a fake resolver IP
 * (10.111.222.2); unless per-app firewall rules are active, only that address
 * is routed into the tunnel. Allowed names are resolved over DoH.
 */
public final class ShieldVpnService extends VpnService {

    /**
     * Static so the tile can read it without binding; volatile because it is set and cleared from
     * several threads.
     */
    public static volatile boolean running;
    /** True while the whole device is routed through the tunnel for per-app rules. */
    public static volatile boolean fullTunnel;

    /**
     * Raw 4-byte and 16-byte forms of the fake resolver addresses, filled in the static
     * initializer.
     */
    public static final byte[] ipv4Address;
    public static final byte[] ipv6Address;

    /** Notified when the VPN state changes. */
    public static final CopyOnWriteArrayList<Function0> listeners = new CopyOnWriteArrayList<>();

    public ParcelFileDescriptor tunFd;
    public FileOutputStream tunOut;
    public Thread tunThread;
    public TunnelEngine packetLoop;
    public ExecutorService executor;
    public Thread workerThread;
    public NetworkWatcher networkCallback;
    /**
     * Pairs the merged, sorted hash array with the source list its low 5 bits index into;
     * loadBlocklists replaces the whole pair, so readers see either the old pair or the new one.
     */
    public volatile Pair blocklist;
    public volatile Set allowHosts = EmptySet.INSTANCE;
    public volatile Set blockHosts = EmptySet.INSTANCE;
    /**
     * Starts on the cloudflare provider with no custom URL until loadBlocklists applies the saved
     * choice.
     */
    public volatile DohClient upstream = new DohClient(FirewallUtils.resolveDohUrl("cloudflare", ""));
    public volatile boolean blockingEnabled = true;
    /** Set by NetworkWatcher: true while the network has a global IPv6 address. */
    public volatile boolean hasGlobalIpv6;

    /** uid → app name cache. */
    public final HashMap<Integer, String> uidNames = new HashMap<>();

    /** LRU-bounded map. */
    public final LruMap seenDomains = new LruMap(1024, 0.75F, true, 1);
    public final HashMap lastLogged = new HashMap<>();

    static {
        try {
            ipv4Address = InetAddress.getByName("10.111.222.2").getAddress();
            ipv6Address = InetAddress.getByName("fd00:6d74:7368::2").getAddress();
        } catch (Throwable e) {
            // getByName declares a checked exception even for literal addresses, so it is rethrown
            // unchecked to let the static final fields be assigned.
            throw sneakyThrow(e);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (FirewallUtils.sp == null) {
            FirewallUtils.sp = getApplicationContext().getSharedPreferences("shield", MODE_PRIVATE);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // RELOAD is checked before the running test, so it is handed to a background thread even
        // while the VPN is up.
        if (intent != null && "dev.sydezo.shield.RELOAD".equals(intent.getAction())) {
            new Thread(new ServiceTask(this, 1)).start();
            return START_STICKY;
        }
        // START_NOT_STICKY here means a service killed after a stop request is not restarted by
        // the system.
        if (intent != null && "dev.sydezo.shield.STOP".equals(intent.getAction())) {
            new Thread(new ServiceTask(this, 0)).start();
            return START_NOT_STICKY;
        }
        // Any other intent, including the null intent of a sticky restart, starts the VPN only
        // when it is not already running.
        if (!running) {
            new Thread(new ServiceTask(this, 2)).start();
        }
        return START_STICKY;
    }

    @Override
    public void onRevoke() { stopVpn(); stopSelf(); }

    @Override
    public void onDestroy() { stopVpn(); super.onDestroy(); }

    public synchronized void stopVpn() {
        // With nothing up, the call returns early, so the second call that follows onRevoke
        // through onDestroy does no work.
        if (!running && tunFd == null && executor == null && networkCallback == null) {
            return;
        }
        running = false;
        QueryStats.flushToPrefs();
        Thread worker = workerThread;
        if (worker != null) worker.interrupt();
        // The worker is interrupted before the tunnel fd is closed, and fullTunnel is reset only
        // after the tunnel is gone.
        closeTunnel();
        fullTunnel = false;
        ExecutorService pool = executor;
        if (pool != null) pool.shutdownNow();
        // Waits at most one second for pool tasks to end; an interrupt ends the wait early and
        // teardown continues.
        try {
            if (pool != null) pool.awaitTermination(1L, TimeUnit.SECONDS);
        } catch (InterruptedException ignored) { }
        executor = null;
        NetworkWatcher cb = networkCallback;
        if (cb != null) {
            try {
                // unregisterNetworkCallback throws for a callback that is not registered; the
                // error is ignored so listeners are still notified.
                getSystemService(ConnectivityManager.class).unregisterNetworkCallback(cb);
            } catch (Exception ignored) { }
        }
        networkCallback = null;
        notifyStateChanged();
    }

    public boolean startTunnel() {
        // Read once and used for the routes, fullTunnel and the packet engine, so all three agree.
        boolean hasRules = FirewallRules.hasRules();
        Builder b = new Builder()
                .setSession("SydeZo Shield")
                .setMtu(1500)
                // Interface addresses and the fake resolver, for IPv4 and IPv6.
                .addAddress("10.111.222.1", 32).addDnsServer("10.111.222.2")
                .addAddress("fd00:6d74:7368::1", 128).addDnsServer("fd00:6d74:7368::2")
                .setBlocking(true);
        if (hasRules) {
            // Full-device tunnel needed for per-app firewall rules.
            b.addRoute("0.0.0.0", 0).addRoute("::", 0);
        } else {
            // Only the fake resolver IPs enter the tunnel; everything else
            // routes directly.
            b.addRoute("10.111.222.2", 32)
             .addRoute("fd00:6d74:7368::2", 128);
        }
        // Excludes this app's own traffic, so the service's outgoing connections such as DoH
        // queries bypass the tunnel; a missing package name is ignored.
        try { b.addDisallowedApplication(getPackageName()); } catch (PackageManager.NameNotFoundException ignored) { }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            VpnBuilderUtil.setUnmetered(b);
        }
        // establish returns null when the app is not prepared for VPN; the method then returns
        // false without touching any field.
        ParcelFileDescriptor pfd = b.establish();
        if (pfd == null) return false;
        tunFd = pfd;
        tunOut = new FileOutputStream(pfd.getFileDescriptor());
        fullTunnel = hasRules;
        // Only a full tunnel gets a TunnelEngine, with PacketHandler callbacks labelled write and
        // admit; a DNS-only tunnel leaves packetLoop null.
        packetLoop = hasRules ? new TunnelEngine(this,
            new PacketHandler(1, this, "write", "write([B)V"),
            new PacketHandler(4, this, "admit", "admit(ILdev/sydezo/shield/IpPacket;II)Ljava/lang/Integer;")) : null;
        Thread t = new Thread(new DnsPacketTask(this, pfd, 0), "shield-tun");
        t.start();
        tunThread = t;
        return true;
    }

    /**
     * Order matters: stop the engine, wake its selector so it sees running=false, interrupt the
     * reader, then close the fd. Safe to call repeatedly.
     */
    public void closeTunnel() {
        // packetLoop is null in DNS-only mode, so the engine steps are skipped there.
        if (packetLoop != null) {
            packetLoop.running = false;
            packetLoop.selector.wakeup();
        }
        packetLoop = null;
        Thread t = tunThread;
        if (t != null) t.interrupt();
        tunThread = null;
        // Close errors are ignored and the fields cleared, so a later call finds nothing left to
        // close.
        try { if (tunFd != null) tunFd.close(); } catch (Exception ignored) { }
        tunFd = null;
        tunOut = null;
    }

    public void loadBlocklists() {
        try {
            Iterable<AppEntry> catalog = FilterListsKt.loadCatalog(this);
            Set<String> active = FilterListsKt.getEnabledListIds(this);
            List<AppEntry> enabled = new ArrayList<>();
            // Keeps catalog entries whose id is enabled and orders them with ItemComparator; that
            // order decides which sources fall past the cap and which index each gets.
            for (AppEntry c : catalog) if (active.contains(c.id)) enabled.add(c);
            enabled.sort(new ItemComparator(0));

            // Coalesce all active sources into a single merged hash array.
            // each packed as long = (hashDomain(line) & ~0x1F) | index.
            // The low 5 bits encode which source file matched (up to 32 sources).
            final int maxLists = 32;
            // Sources after the first 32 are dropped, since an index of 32 or more would not fit
            // in the low 5 bits.
            List<AppEntry> capped = enabled.size() > maxLists
                ? new ArrayList<>(enabled.subList(0, maxLists)) : enabled;
            int total = 0;
            for (AppEntry e : capped) {
                // Saved counts only size the first allocation; the loop below doubles the array if
                // a list holds more lines than recorded.
                total += FilterListsKt.getSavedCount(this, e);
            }
            // pre-size with a little headroom to avoid repeated Arrays.copyOf
            long[] allHashes = new long[total + 16];
            int count = 0;
            int listIndex = 0;
            for (AppEntry e : capped) {
                // idx is the position in capped, so it also indexes the second element of the
                // blocklist pair.
                int idx = listIndex++;
                // A downloaded list sits in $filesDir/lists/<id>.txt.gz;
                // otherwise the bundled asset lists/<id>.txt is used.
                java.io.InputStream in;
                java.io.File downloaded = new java.io.File(getFilesDir(),
                    "lists/" + e.id + ".txt.gz");
                if (downloaded.exists()) {
                    in = new java.util.zip.GZIPInputStream(new java.io.FileInputStream(downloaded));
                } else {
                    in = getAssets().open("lists/" + e.id + ".txt");
                }
                try (java.io.BufferedReader br = new java.io.BufferedReader(
                        new java.io.InputStreamReader(in, java.nio.charset.StandardCharsets.UTF_8), 8192)) {
                    for (Iterator lines = TextStreamsKt.lineSequence(br).iterator(); lines.hasNext();) {
                        String line = (String) lines.next();
                        // Blank lines are skipped; any other line is hashed as it stands, without
                        // trimming.
                        if (line.isEmpty()) continue;
                        if (count == allHashes.length) allHashes = Arrays.copyOf(allHashes, allHashes.length * 2);
                        // Example: with idx 3, a hash ending in binary 10110111 has its low five
                        // bits cleared to 10100000 and then becomes 10100011.
                        allHashes[count++] = (FilterListsKt.hashDomain(line) & ~0x1FL) | idx;
                    }
                }
            }
            // Trim to the filled length and sort.
            allHashes = Arrays.copyOf(allHashes, count);
            // Sorting puts entries with equal upper bits next to each other, ordered by source
            // index.
            if (allHashes.length > 1) Arrays.sort(allHashes);
            // Published only after the array is trimmed and sorted, so no reader sees a partly
            // filled array.
            blocklist = new Pair(allHashes, capped);

            allowHosts = FirewallUtils.parseHostList(FirewallUtils.getAllowList());
            blockHosts = FirewallUtils.parseHostList(FirewallUtils.getBlockList());

            // Recompute the DoH upstream endpoint from the saved provider and custom URL.
            String key = FirewallUtils.sp.getString("upstream", "cloudflare");
            String custom = FirewallUtils.sp.getString("customDoh", "");
            // Unset preferences fall back to the cloudflare provider and an empty custom URL, the
            // values the field starts with.
            String url = FirewallUtils.resolveDohUrl(key, custom);
            upstream = new DohClient(url);

            // Resolve the per-app lists once so tunnel rebuilds don't
            // re-resolve them for every UID.
            PackageManager packageManager = getPackageManager();
            // Package names saved under fwWifi and fwMobile become UID sets stored statically in
            // FirewallRules.
            FirewallRules.wifiUids = FirewallRules.resolveUids(packageManager,
                CollectionsKt.toSet(FirewallUtils.sp.getStringSet("fwWifi", EmptySet.INSTANCE)));
            FirewallRules.mobileUids = FirewallRules.resolveUids(packageManager,
                CollectionsKt.toSet(FirewallUtils.sp.getStringSet("fwMobile", EmptySet.INSTANCE)));
        } catch (Throwable t) {
            // Any failure, including I/O on a list file, is rethrown unchecked, and fields
            // assigned before it keep their new values.
            throw sneakyThrow(t);
        }
    }

    public void notifyStateChanged() {
        // Listeners run on the calling thread; the tile is then asked to listen, so
        // onStartListening rereads running.
        for (Function0 l : listeners) l.invoke();
        TileService.requestListeningState(this,
            new ComponentName(this, ShieldTile.class));
    }

    /**
     * Resolves the IP protocol and address/port pair to a UID via
     * {@link ConnectivityManager#getConnectionOwnerUid(int, InetSocketAddress,
     * InetSocketAddress)}. Returns -1 before Android Q or when the lookup fails.
     */
    public int findOwnerUid(int protocol, byte[] srcIp, int srcPort,
                            byte[] dstIp, int dstPort) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return -1;
        try {
            ConnectivityManager cm = getSystemService(ConnectivityManager.class);
            // Any protocol number other than 6 is looked up as UDP.
            int proto = protocol == 6 ? OsConstants.IPPROTO_TCP : OsConstants.IPPROTO_UDP;
            InetSocketAddress from = new InetSocketAddress(InetAddress.getByAddress(srcIp), srcPort);
            InetSocketAddress to = new InetSocketAddress(InetAddress.getByAddress(dstIp), dstPort);
            return cm.getConnectionOwnerUid(proto, from, to);
        } catch (Exception e) {
            return -1;
        }
    }

    /** Maps a UID to a display name. Cached. */
    public String appNameForUid(int uid) {
        // Negative UIDs, such as the -1 from findOwnerUid, return null without touching the cache.
        if (uid < 0) return null;
        synchronized (uidNames) {
            // When the lambda returns null for a UID with no packages, computeIfAbsent stores
            // nothing, so that UID is looked up again next time.
            return uidNames.computeIfAbsent(uid, key -> {
                if (uid == 0 || uid == 1000) return "Android system";
                String[] pkgs = getPackageManager().getPackagesForUid(uid);
                if (pkgs == null || pkgs.length == 0) return null;
                try {
                    android.content.pm.ApplicationInfo info = getPackageManager()
                        .getApplicationInfo(pkgs[0], 0);
                    return getPackageManager().getApplicationLabel(info).toString();
                } catch (Exception ignored) {
                    // If the label cannot be read, the first package name is used instead.
                    return pkgs[0];
                }
            });
        }
    }

    /**
     * Tries the host and then each suffix after a dot: for ads.example.com it checks
     * ads.example.com, example.com, then com, returning false once no dot is left. Matching is
     * exact and case-sensitive.
     */
    public static boolean isDomainBlocked(String host, Set<String> set) {
        if (set.isEmpty()) return false;
        String d = host;
        while (!set.contains(d)) {
            int dot = d.indexOf('.');
            if (dot < 0) return false;
            d = d.substring(dot + 1);
        }
        return true;
    }

    /** Rethrows a checked exception without declaring it. */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so the original Throwable is thrown unchanged; the
        // RuntimeException return type only lets callers write throw.
        throw (T) thrown;
    }

}
