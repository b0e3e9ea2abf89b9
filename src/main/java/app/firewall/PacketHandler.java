/*
 * A function object bound to ShieldVpnService. invoke writes a raw packet back to the service's
 * tunOut stream. checkAndLog decides a flow's fate: it finds the owning uid, tests it against
 * FirewallRules, and records blocked flows in QueryStats at most once per 30 seconds per uid,
 * destination and port. equals, hashCode and toString give it function-reference identity built
 * from the receiver, source name and signature.
 */
package app.firewall;

import dev.sydezo.shield.ShieldVpnService;

import java.io.FileOutputStream;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KDeclarationContainer;

public final class PacketHandler implements Function1, Serializable {
    /**
     * Filled lazily with this on first use.
     */
    public transient PacketHandler cachedSelf;
    /**
     * Always false, so createStrategy always returns the KClass of ShieldVpnService.
     */
    public final boolean isSuspend;
    public final int arity;
    public final ShieldVpnService receiver;
    public final String signature;
    public final String sourceName;
    /**
     * Always 0.
     */
    public final int flags;

    public PacketHandler(int arity, ShieldVpnService receiver, String sourceName, String signature) {
        this.receiver = receiver;
        this.sourceName = sourceName;
        this.signature = signature;
        this.isSuspend = false;
        this.arity = arity;
        this.flags = 0;
    }

    public final KDeclarationContainer createStrategy() {
        if (this.isSuspend) {
            return Reflection.getOrCreateKotlinPackage(ShieldVpnService.class);
        }
        return Reflection.getOrCreateKotlinClass(ShieldVpnService.class);
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj instanceof PacketHandler) {
            PacketHandler that = (PacketHandler) obj;
            String theirName = that.sourceName;
            // Requires all of the following to match: name, signature, flags, arity, receiver (by
            // its equals) and declaration container.
            return (this.sourceName.equals(theirName) && this.signature.equals(that.signature) && this.flags == that.flags && this.arity == that.arity && this.receiver.equals(that.receiver) && createStrategy().equals(that.createStrategy())) ? true : false;
        } else if (!(obj instanceof PacketHandler)) {
            return false;
        } else {
            PacketHandler packetHandler = this.cachedSelf;
            if (packetHandler == null) {
                this.cachedSelf = this;
                packetHandler = this;
            }
            return obj.equals(packetHandler);
        }
    }

    @Override
    public final int hashCode() {
        createStrategy();
        // Uses only container, name and signature. Equal handlers match on all three, so equal
        // objects share a hash. For example, the result is (c * 31 + n) * 31 + s.
        return (((createStrategy().hashCode() * 31) + this.sourceName.hashCode()) * 31) + this.signature.hashCode();
    }

    @Override
    public final String toString() {
        PacketHandler packetHandler = this.cachedSelf;
        if (packetHandler == null) {
            this.cachedSelf = this;
            packetHandler = this;
        }
        if (packetHandler != this) {
            return packetHandler.toString();
        }
        // "<init>" marks a constructor reference.
        if ("<init>".equals(this.sourceName)) {
            return "constructor (Kotlin reflection is not available)";
        }
        return "function " + this.sourceName + " (Kotlin reflection is not available)";
    }

    // Writes a packet back to the TUN device
    @Override
    public Object invoke(Object p0) {
        byte[] packet = (byte[]) p0;
        FileOutputStream fos = this.receiver.tunOut;
        // With no open tunOut the packet is dropped, and Unit is still returned.
        if (fos != null) {
            // Locking the stream keeps concurrent writers from interleaving bytes of different
            // packets. Write errors are swallowed.
            synchronized (fos) {
                try {
                    fos.write(packet);
                } catch (Exception ex) {
                }
            }
        }
        return Unit.INSTANCE;
    }

    /**
     * Returns the owner uid when the flow is allowed and null when it is blocked. A uid that is
     * negative or not in the active set counts as allowed.
     */
    public Integer checkAndLog(Integer protocol, IpPacket packet, Integer srcPort, Integer dstPort) throws UnknownHostException {
        int proto = protocol.intValue();
        int sport = srcPort.intValue();
        int dport = dstPort.intValue();
        ShieldVpnService service = this.receiver;
        int uid = service.findOwnerUid(proto, packet.srcAddr, sport, packet.dstAddr, dport);
        Integer result;
        if (!FirewallRules.containsUid(uid)) {
            result = uid;
        } else {
            String dest = InetAddress.getByAddress(packet.dstAddr).getHostAddress();
            if (dest == null) {
                dest = "?";
            }
            long now = System.currentTimeMillis();
            String rlKey = uid + "|" + dest + "|" + dport;
            boolean suppressed;
            // Log each blocked flow at most once every 30 seconds
            synchronized (service.lastLogged) {
                Long lastBlocked = (Long) service.lastLogged.get(rlKey);
                // A missing entry reads as 0, so the first block is always logged. For example, if
                // the last log was at 100000, now = 120000 is suppressed (100000 > 90000), and now
                // = 131000 is logged.
                suppressed = (lastBlocked != null ? lastBlocked.longValue() : 0L) > now - 30000;
                // The timestamp is updated only when a log happens, so each window runs from the
                // last logged entry.
                if (!suppressed) service.lastLogged.put(rlKey, now);
            }
            if (!suppressed) {
                String displayName;
                synchronized (service.seenDomains) {
                    String name = (String) service.seenDomains.get(dest);
                    // Shows a domain name previously seen for this address, or the raw address if
                    // none is known.
                    displayName = name == null ? dest : name;
                }
                QueryRecord record = new QueryRecord(now, displayName, 0, service.appNameForUid(uid), "Firewall", 0, false, false,
                        (proto == 6 ? "TCP " : "UDP ") + dport);
                QueryStats.record(record);
            }
            // Null is returned even when logging was suppressed, so blocking never depends on the
            // rate limit.
            result = null;
        }
        return result;
    }
}
