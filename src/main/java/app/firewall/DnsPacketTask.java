/*
 * Runs one of two jobs, chosen by kind. Kind 0 is the tunnel reader: it reads raw IPv4 and IPv6
 * packets from the tunnel descriptor and wraps each in an IpPacket. UDP DNS queries aimed at the
 * tunnel's resolver, or at any resolver in full tunnel mode, go to the service executor as new
 * kind 1 tasks; every other packet is queued for the TunnelEngine loop. Any other kind takes a
 * ParsedUdp query, parses its first question, then blocks, answers locally or forwards it
 * upstream. It writes a UDP reply into the tunnel and records stats, learned addresses and, for
 * security-list blocks, a rate-limited alert. Query tasks may run at the same time, so writes to
 * the tunnel output and the shared maps are synchronized.
 */
package app.firewall;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import dev.sydezo.shield.MainActivity;
import dev.sydezo.shield.R;
import dev.sydezo.shield.ShieldVpnService;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executor;

import kotlin.Pair;
import kotlin.collections.ArraysKt;

public final class DnsPacketTask implements Runnable {
    /**
     * 0 selects the tunnel read loop; any other value treats payload as a ParsedUdp DNS query.
     */
    public final int kind;
    /**
     * A ParcelFileDescriptor for kind 0 and a ParsedUdp otherwise; run casts it without checking.
     */
    public final Object payload;
    public final ShieldVpnService vpn;

    public DnsPacketTask(ShieldVpnService shieldVpnService, Object obj, int i) {
        this.kind = i;
        this.vpn = shieldVpnService;
        this.payload = obj;
    }

    @Override
    public final void run() {
        ShieldVpnService shieldVpnService = this.vpn;
        Object obj = this.payload;
        switch (this.kind) {
            case 0: {
                ParcelFileDescriptor pfd = (ParcelFileDescriptor) obj;
                FileDescriptor fd = pfd.getFileDescriptor();

                FileInputStream tunIn = new FileInputStream(fd);

                // One buffer is reused for every read, and packets are copied out with
                // Arrays.copyOf before being handed on, so a later read cannot overwrite a queued
                // packet.
                byte[] buf = new byte[32767];

                while (true) {
                    // after stopping, keep reading until the tunnel is closed
                    if (!ShieldVpnService.running && shieldVpnService.tunFd == null) {
                        return;
                    }

                    int len;

                    // Any read exception ends the loop for good; nothing here restarts it.
                    try {
                        len = tunIn.read(buf);
                    } catch (Exception e) {
                        return;
                    }

                    // Zero or negative reads are skipped without building a packet.
                    if (len <= 0) continue;

                    IpPacket pkt = null;

                    // Reads shorter than a minimal 20-byte IPv4 header are ignored, as are unknown
                    // versions; an ignored packet goes nowhere.
                    if (len >= 20) {

                        // The version is the high nibble of the first byte: 0x45 gives 4.
                        int version = (buf[0] & 0xFF) >> 4 & 15;

                        if (version == 4) {

                            // IHL counts 32-bit words, so 0x45 gives 5 * 4 = 20 header bytes.
                            int ipHeaderLen = (buf[0] & 0x0F) * 4;
                            int totalLen = PacketBuilder.getShort(buf, 2);

                            // The header's total length is trusted only up to the bytes actually
                            // read: a claimed 1500 with a 60-byte read yields 60.
                            int actualLen = Math.min(totalLen, len);

                            // Needs room for at least an 8-byte transport header, the size of a
                            // UDP header, after the IP header.
                            if (actualLen >= ipHeaderLen + 8) {

                                int flagsFrag = PacketBuilder.getShort(buf, 6);

                                // Only packets whose fragment offset is zero pass; later fragments
                                // carry no transport header of their own and are dropped.
                                if ((flagsFrag & 0x1FFF) == 0) {

                                    // The copy is trimmed to actualLen, so bytes past the IP total
                                    // length are not carried along.
                                    byte[] data = Arrays.copyOf(buf, actualLen);

                                    int proto = buf[9] & 0xFF;

                                    byte[] src = ArraysKt.copyOfRange(data, 12, 16);
                                    byte[] dst = ArraysKt.copyOfRange(data, 16, 20);

                                    pkt = new IpPacket(
                                            proto,
                                            ipHeaderLen,
                                            actualLen,
                                            false,
                                            src,
                                            dst,
                                            data
                                    );
                                }
                            }

                        } else if (version == 6 && len >= 40 + 8) {

                            // IPv6 has a fixed 40-byte header and its payload length excludes it,
                            // so 40 + payloadLen is the packet size, again capped at the bytes
                            // read.
                            int payloadLen = PacketBuilder.getShort(buf, 4);
                            int actualLen = Math.min(40 + payloadLen, len);

                            byte[] data = Arrays.copyOf(buf, actualLen);

                            // Next Header is used directly as the protocol and 40 as the header
                            // length, so the transport header is taken to follow the fixed header.
                            int nextHeader = buf[6] & 0xFF;

                            byte[] src = ArraysKt.copyOfRange(data, 8, 24);
                            byte[] dst = ArraysKt.copyOfRange(data, 24, 40);

                            pkt = new IpPacket(
                                    nextHeader,
                                    40,
                                    actualLen,
                                    true,
                                    src,
                                    dst,
                                    data
                            );
                        }
                    }

                    if (pkt != null) {

                        // Protocol 17 is UDP. Only UDP is checked for DNS; everything else goes
                        // straight to the engine.
                        if (pkt.protocol == 17) {

                            ParsedUdp u = PacketBuilder.parseUdp(pkt);

                            // UDP that cannot be parsed is dropped here rather than passed to the
                            // engine.
                            if (u == null) {
                                continue;
                            }

                            // DNS queries to the tunnel's resolver (or any resolver in full tunnel mode) are answered here
                            if (u.destinationPort == 53
                                    && (ShieldVpnService.fullTunnel
                                    || Arrays.equals(u.destination, ShieldVpnService.ipv4Address)
                                    || Arrays.equals(u.destination, ShieldVpnService.ipv6Address))) {

                                // The query is answered on the executor so upstream lookups do not
                                // stall reading. If the executor is null or throws on execute, the
                                // query is dropped and the client gets no reply.
                                try {
                                    Executor executor = shieldVpnService.executor;
                                    if (executor != null) {
                                        executor.execute(
                                                new DnsPacketTask(shieldVpnService, u, 1)
                                        );
                                    }
                                } catch (Exception ignored) {}

                                // Skipping ahead keeps an intercepted DNS query from also reaching
                                // the engine.
                                continue;
                            }
                        }

                        // Packets reach the engine through its queue; wakeup makes a selector
                        // blocked in select return, so the loop sees the new packet.
                        TunnelEngine packetLoop = shieldVpnService.packetLoop;
                        if (packetLoop != null) {
                            packetLoop.packetQueue.add(pkt);
                            packetLoop.selector.wakeup();
                        }
                    }
                }
            }

            // Parses a single question. Malformed input leaves question null, and the task then
            // ends without sending any reply.
            default: {
                ParsedUdp q = (ParsedUdp) obj;
                DnsQuestion question = null;
                // Accepts only queries: at least 17 bytes (12-byte header, a one-byte root name,
                // then type and class), the QR bit in byte 2 clear, and QDCOUNT in bytes 4-5 at
                // least 1. Only the first question is read.
                if (q.payload.length >= 17 && (q.payload[2] & 128) == 0
                        && (((q.payload[4] & 255) << 8) | (q.payload[5] & 255)) >= 1) {
                    StringBuilder sb = new StringBuilder();
                    // The name starts after the 12-byte header; pos walks its length-prefixed
                    // labels.
                    int pos = 12;
                    while (pos < q.payload.length) {
                        int labelLen = q.payload[pos] & 255;
                        int labelStart = pos + 1;
                        // A zero length ends the name: type sits in the next two bytes, then two
                        // class bytes, so endOffset is pos + 5. For 1 'a' 1 'b' 0 the zero is at
                        // 16, type is read from 17-18, and endOffset 21 must not exceed the
                        // payload length.
                        if (labelLen == 0) {
                            if (pos + 5 > q.payload.length) {
                                break;
                            }
                            String name = sb.toString();
                            question = new DnsQuestion(name, ((q.payload[labelStart] & 255) << 8) | (q.payload[pos + 2] & 255), pos + 5);
                            break;
                        }
                        // compressed names are not expected in a query
                        if ((labelLen & 192) != 0) {
                            break;
                        }
                        // pos moves past the label before the bounds check, so a label running off
                        // the end stops parsing with no question.
                        pos = labelStart + labelLen;
                        if (pos > q.payload.length) {
                            break;
                        }
                        if (sb.length() > 0) {
                            sb.append('.');
                        }
                        // Each byte becomes one lowercased char, so names compare with lowercase
                        // rules and hashes.
                        for (int i4 = 0; i4 < labelLen; i4++) {
                            sb.append(Character.toLowerCase((char) (q.payload[labelStart + i4] & 255)));
                        }
                    }
                }
                if (question != null) {
                    long start = System.nanoTime();
                    FlaggedValue verdict;
                    // Precedence: a match in allowHosts means no block; next come the user's block
                    // rules, reported as "Your rules" with no alert flag; last come the filter
                    // lists. A null verdict means not blocked.
                    if (!ShieldVpnService.isDomainBlocked(question.host, shieldVpnService.allowHosts)) {
                        if (ShieldVpnService.isDomainBlocked(question.host, shieldVpnService.blockHosts)) {
                            verdict = new FlaggedValue("Your rules", false);
                        } else {
                            // The index pairs a sorted long[] of domain hashes with the list of
                            // lists; the low five bits of each hash hold the position of its list.
                            Pair index = shieldVpnService.blocklist;
                            if (index != null) {
                                String name = question.host;
                                AppEntry list;
                                // try the name, then each parent domain
                                while (true) {
                                    // Lookups clear the same five bits, so a name matches on the
                                    // upper 59 bits of its hash.
                                    long key = FilterListsKt.hashDomain(name) & ~0x1fL;
                                    long[] hashes = (long[]) index.getFirst();
                                    int lo = 0;
                                    int hi = hashes.length;
                                    // Lower-bound search: lo ends at the first entry not below
                                    // key, and only that entry is compared, so when several lists
                                    // share a masked hash, the smallest position wins.
                                    while (lo < hi) {
                                        int mid = lo + hi >>> 1;
                                        if (hashes[mid] < key) {
                                            lo = mid + 1;
                                            continue;
                                        }
                                        hi = mid;
                                    }
                                    long found;
                                    if (lo < hashes.length && ((found = hashes[lo]) & ~0x1fL) == key) {
                                        // the low five bits hold the position of the list
                                        list = (AppEntry) ((List) index.getSecond()).get((int) (found & 0x1fL));
                                        break;
                                    }
                                    // For ads.example.com the tries are ads.example.com,
                                    // example.com, then com; com has no dot, so a miss there means
                                    // not blocked.
                                    int dot = name.indexOf('.');
                                    if (dot < 0) {
                                        list = null;
                                        break;
                                    }
                                    name = name.substring(dot + 1);
                                }
                                if (list != null) {
                                    // Only lists in the Security group set the flag that later
                                    // raises an alert.
                                    verdict = new FlaggedValue(list.name, list.group.equals("Security"));
                                } else {
                                    verdict = null;
                                }
                            } else {
                                verdict = null;
                            }
                        }
                    } else {
                        verdict = null;
                    }
                    // blockedBy is both the block decision and the list name stored in the stats
                    // record.
                    String blockedBy = verdict != null ? (String) verdict.value : null;
                    boolean fwd = false;
                    boolean fail = false;
                    byte[] resp;

                    if (blockedBy != null) {
                        byte[] orig = q.payload;
                        int type = question.type;
                        // Answer data is 4 bytes for A (type 1) and 16 for AAAA (type 28); any
                        // other type gets no answer record, only an empty NOERROR reply.
                        int rec = type == 1 ? 4 : type == 28 ? 16 : -1;

                        // The reply keeps the query only up to the end of the question, which
                        // matches the zeroed authority and additional counts. An A reply for a
                        // question ending at 29 is 29 + 4 + 12 = 45 bytes.
                        byte[] ans = new byte[question.endOffset + (rec < 0 ? 0 : rec + 12)];
                        System.arraycopy(orig, 0, ans, 0, question.endOffset);
                        // 0x79 keeps the opcode bits and RD while clearing AA and TC; OR-ing in
                        // 0x80 sets QR to mark a response.
                        ans[2] = (byte) (orig[2] & 0x79 | 0x80);
                        ans[3] = (byte) 0x80; // RA only
                        ans[4] = 0; ans[5] = 1;                    // questions = 1
                        ans[6] = 0; ans[7] = (byte) (rec < 0 ? 0 : 1);
                        for (int i = 8; i < 12; i++) ans[i] = 0;   // no auth/extra
                        if (rec >= 0) {
                            int o = question.endOffset;
                            ans[o]     = (byte) 0xC0;             // compression pointer to the question name
                            ans[o + 1] = 12;
                            ans[o + 2] = (byte) (type >> 8);
                            ans[o + 3] = (byte) type;
                            ans[o + 4] = 0;  ans[o + 5] = 1;       // class IN
                            // The TTL is 60 seconds.
                            ans[o + 6] = 0;  ans[o + 7] = 0; ans[o + 8] = 0; ans[o + 9] = 60;
                            ans[o + 10] = 0;
                            ans[o + 11] = (byte) rec;              // rdlength
                            // rdata stays zero = 0.0.0.0 / ::
                        }
                        resp = ans;
                    } else if (ShieldVpnService.fullTunnel && !shieldVpnService.hasGlobalIpv6 && question.type == 28) {
                        // In full tunnel mode without a global IPv6 address, AAAA queries get an
                        // empty NOERROR reply, so no IPv6 address is handed out that the device
                        // could not reach.
                        byte[] orig = q.payload;

                        byte[] ans = Arrays.copyOf(orig, question.endOffset);

                        // DNS header flags
                        ans[2] = (byte) (orig[2] & 0x79 | 0x80); // response, keeps opcode and RD
                        ans[3] = (byte) 0x80;                    // RA, no error

                        ans[4] = 0;
                        ans[5] = 1; // questions = 1

                        // answers / auth / additional = 0
                        for (int i = 6; i < 12; i++) {
                            ans[i] = 0;
                        }

                        resp = ans;
                        // The record gets fwd set, the same flag the upstream sets when its answer
                        // came from the cache.
                        fwd = true;
                    } else {
                        try {
                            // flag reports whether the answer came from the cache. value holds
                            // the response bytes.
                            FlaggedValue forwarded = shieldVpnService.upstream.resolve(q.payload, question);

                            fwd = forwarded.flag;
                            resp = (byte[]) forwarded.value;
                            fail = false;

                        } catch (Exception unused) {

                            // Any upstream failure becomes a SERVFAIL (rcode 2 in the low bits of
                            // byte 3) that echoes the question, and the record is marked as
                            // failed.
                            byte[] orig = q.payload;

                            byte[] ans = Arrays.copyOf(orig, question.endOffset);

                            // DNS header flags
                            ans[2] = (byte) (orig[2] & 0x79 | 0x80); // response, keeps opcode and RD
                            ans[3] = (byte) 0x82;                    // RA, ServFail

                            ans[4] = 0;
                            ans[5] = 1; // questions = 1

                            // answers / auth / additional = 0
                            for (int i = 6; i < 12; i++) {
                                ans[i] = 0;
                            }

                            resp = ans;
                            fail = true;
                        }
                    }

                    // Ports and addresses are swapped, so the reply seems to come from the
                    // resolver the client asked.
                    byte[] pkt = PacketBuilder.buildUdp(q.destinationPort, q.sourcePort, resp.length, q.ipv6, q.destination, q.source, resp);
                    FileOutputStream out = shieldVpnService.tunOut;
                    if (out != null) {
                        // Several query tasks may write at once; locking the stream keeps each
                        // packet one uninterrupted write. A write error is ignored, and the client
                        // then gets no answer.
                        synchronized (out) {
                            try {
                                out.write(pkt);
                            } catch (Exception ignored) {
                            }
                        }
                    }
                    // Addresses are learned only from unblocked replies in full tunnel mode: each
                    // A or AAAA address is mapped to the queried host.
                    if (blockedBy == null && ShieldVpnService.fullTunnel) {
                        synchronized (shieldVpnService.seenDomains) {
                            // collect the A and AAAA addresses from the answer section
                            Iterable<byte[]> ips;
                            try {
                                ArrayList<byte[]> found = new ArrayList<>();
                                ips = found;
                                // Each question is skipped by its name plus 4 bytes of type and
                                // class.
                                int qdCount = ((resp[4] & 0xff) << 8) | (resp[5] & 0xff);
                                int anCount = ((resp[6] & 0xff) << 8) | (resp[7] & 0xff);
                                int offset = 12;
                                for (int n = 0; n < qdCount; n++) {
                                    offset = FirewallUtils.skipDnsName(resp, offset) + 4;
                                }
                                for (int n = 0; n < anCount; n++) {
                                    int record = FirewallUtils.skipDnsName(resp, offset);
                                    // After the name come type (2 bytes), class (2), TTL (4) and
                                    // rdlength (2), so rdlength is at record + 8 and the data at
                                    // record + 10.
                                    int recordType = FirewallUtils.readUnsignedShort(resp, record);
                                    int rdLength = FirewallUtils.readUnsignedShort(resp, record + 8);
                                    if (recordType == 1 && rdLength == 4 || recordType == 28 && rdLength == 16) {
                                        int dataStart = record + 10;
                                        found.add(ArraysKt.copyOfRange(resp, dataStart, dataStart + rdLength));
                                    }
                                    rdLength += 10;
                                    offset = record + rdLength;
                                }
                            } catch (IndexOutOfBoundsException e) {
                                // A record running past the end discards every address collected
                                // so far, not only the bad one.
                                ips = Collections.emptyList();
                            }
                            for (byte[] ip : ips) {
                                HashMap cache = shieldVpnService.seenDomains;
                                String hostAddress;
                                try {
                                    // getByAddress rejects only lengths other than 4 or 16, and
                                    // the filter above admits only those lengths.
                                    hostAddress = InetAddress.getByAddress(ip).getHostAddress();
                                } catch (UnknownHostException e) {
                                    throw sneakyThrow(e);
                                }
                                if (hostAddress == null) {
                                    hostAddress = "";
                                }
                                // A later answer for the same address replaces the host stored for
                                // it.
                                cache.put(hostAddress, question.host);
                            }
                        }
                    }
                    // Elapsed time covers the lookup, the reply write and address learning, in
                    // whole milliseconds.
                    int ms = (int) ((System.nanoTime() - start) / 1_000_000);
                    // The owning app is found from the UDP (17) addresses and ports of the
                    // original query.
                    String app = shieldVpnService.appNameForUid(shieldVpnService.findOwnerUid(17, q.source, q.sourcePort, q.destination, q.destinationPort));
                    QueryStats.record(new QueryRecord(System.currentTimeMillis(), question.host, question.type, app, blockedBy, ms, fwd, fail, null));
                    if (verdict != null && verdict.flag) {
                        SharedPreferences sharedPreferences = FirewallUtils.sp;
                        // Alerts are on unless the securityAlerts preference is false.
                        if (sharedPreferences.getBoolean("securityAlerts", true)) {
                            String str = question.host;

                            long now = System.currentTimeMillis();
                            HashMap<String, Long> hashMap = SecurityAlerts.alertedDomains;
                            // at most one alert per domain every ten minutes
                            synchronized (hashMap) {
                                Long last = hashMap.get(str);
                                // A domain never alerted reads as 0 and passes. The time is stored
                                // before the permission check, so an alert skipped for lack of
                                // permission still starts the wait.
                                if ((last != null ? last.longValue() : 0L) > now - 600000L) {
                                    return;
                                }
                                hashMap.put(str, now);
                            }

                            Context ctx = shieldVpnService;

                            // On API 33 and later, posting needs the notification runtime
                            // permission; without it, the alert is dropped.
                            if (Build.VERSION.SDK_INT >= 33 && ctx.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return;

                            NotificationManager nm = ctx.getSystemService(NotificationManager.class);

                            NotificationChannel channel = new NotificationChannel("security",
                                    "Dangerous sites blocked", NotificationManager.IMPORTANCE_HIGH);
                            channel.setDescription("Shown when Shield stops a phishing, malware or scam site.");
                            nm.createNotificationChannel(channel);

                            // Tapping the alert opens MainActivity with the tab extra set to 2.
                            PendingIntent tap = PendingIntent.getActivity(ctx, 0,
                                    new Intent(ctx, MainActivity.class)
                                            .putExtra("tab", 2)
                                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                            String who = (app != null) ? app + " tried to open" : "Something tried to open";

                            Notification n = new Notification.Builder(ctx, "security")
                                    .setSmallIcon(R.drawable.ic_tile)
                                    .setColor(0xFFC23B12)
                                    .setContentTitle("Dangerous site blocked")
                                    .setContentText(who + " " + str)
                                    .setStyle(new Notification.BigTextStyle()
                                            .bigText(who + " " + str + " — it’s on the " + blockedBy
                                                    + " list. Shield stopped it before it loaded."))
                                    .setContentIntent(tap)
                                    .setAutoCancel(true)
                                    .build();

                            // The host's hash code is the notification id, so a repeat alert for
                            // the same host replaces the earlier one.
                            nm.notify(str.hashCode(), n);
                        }
                    }
                }
                // Only this branch reaches break; the kind 0 loop leaves only by returning.
                break;
            }
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
