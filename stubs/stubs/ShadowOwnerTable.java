/*
 * Stand-in for the OS's connection-owner table: ConnectivityManager.getConnectionOwnerUid answers
 * from the flows the test registers (-1, as the OS does, for a flow nobody owns). Everything else
 * stays Robolectric's ShadowConnectivityManager.
 */
package stubs;

import android.net.ConnectivityManager;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowConnectivityManager;

@Implements(ConnectivityManager.class)
public class ShadowOwnerTable extends ShadowConnectivityManager {
    private static final Map<String, Integer> owners = new ConcurrentHashMap<>();

    public static void register(int protocol, InetSocketAddress local, InetSocketAddress remote, int uid) {
        owners.put(protocol + " " + local + " " + remote, uid);
    }

    public static void clear() {
        owners.clear();
    }

    /**
     * Any caller and protocol is answered; Android throws unless the caller is the active VPN and
     * the protocol is TCP or UDP.
     */
    @Implementation
    protected int getConnectionOwnerUid(int protocol, InetSocketAddress local, InetSocketAddress remote) {
        return owners.getOrDefault(protocol + " " + local + " " + remote, -1);
    }
}
