/*
 * Follows the network that the VPN runs over. On a capability change it decides whether that
 * network is cellular-only and keeps FirewallRules.mobileMode in step. When the mode flips while a
 * TunnelEngine exists, it queues a kind-1 DeferredTask with a FilterKeyMapper(4) filter and wakes
 * the selector, so the engine closes the matching sessions. On a link-property change it records
 * whether the link carries a global IPv6 address.
 */
package app.firewall;

import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;

import dev.sydezo.shield.ShieldVpnService;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.Iterator;
import java.util.List;

public final class NetworkWatcher extends ConnectivityManager.NetworkCallback {
    public final ShieldVpnService service;

    public NetworkWatcher(ShieldVpnService vpnService) {
        this.service = vpnService;
    }

    @Override
    public final void onCapabilitiesChanged(Network network, NetworkCapabilities caps) {
        boolean isMobile;
        // Cellular without Wi-Fi or Ethernet
        if (!caps.hasTransport(0) || caps.hasTransport(1) || caps.hasTransport(3)) {
            isMobile = false;
        } else {
            isMobile = true;
        }
        // Acts only when the mode actually changes, so repeated callbacks for the same network
        // queue nothing.
        if (isMobile != FirewallRules.mobileMode) {
            FirewallRules.mobileMode = isMobile;
            TunnelEngine packetLoop = this.service.packetLoop;
            if (packetLoop != null) {
                FilterKeyMapper mapper = new FilterKeyMapper(4);
                packetLoop.taskQueue.add(new DeferredTask(packetLoop, mapper, 1));
                // Makes a select() blocked in the engine return, so the queued task is not left
                // waiting.
                packetLoop.selector.wakeup();
            }
        }
        ShieldVpnService shieldVpnService = this.service;
        // Runs on every capability callback, whether or not the mode changed.
        shieldVpnService.setUnderlyingNetworks(new Network[]{network});
    }

    @Override
    public final void onLinkPropertiesChanged(Network network, LinkProperties lp) {
        boolean hasGlobalIpv6 = false;
        ShieldVpnService shieldVpnService = this.service;
        List<LinkAddress> linkAddresses = lp.getLinkAddresses();
        if (!linkAddresses.isEmpty()) {
            Iterator<LinkAddress> it = linkAddresses.iterator();
            while (true) {
                if (!it.hasNext()) {
                    break;
                }
                InetAddress address = it.next().getAddress();
                if (address instanceof Inet6Address) {
                    Inet6Address i6 = (Inet6Address) address;
                    // Excludes link-local (fe80::/10) and site-local (fec0::/10) addresses.
                    if (!i6.isLinkLocalAddress() && !i6.isSiteLocalAddress()) {
                        byte[] i6Bytes = i6.getAddress();
                        // Skip unique local addresses (fc00::/7)
                        if ((i6Bytes[0] & 254) != 252) {
                            // For example, 2001:db8::1 has first byte 0x20 and counts as global.
                            // fd12::1 has first byte 0xfd, and 0xfd & 0xfe = 0xfc, so it is
                            // skipped.
                            hasGlobalIpv6 = true;
                            break;
                        }
                    }
                }
            }
        }
        // Overwritten on every callback. An empty address list or no qualifying address leaves it
        // false.
        shieldVpnService.hasGlobalIpv6 = hasGlobalIpv6;
    }
}
