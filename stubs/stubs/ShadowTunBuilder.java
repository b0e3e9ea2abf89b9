/*
 * Stand-in for the OS's tun device. Under Robolectric VpnService.Builder.establish() gives nothing;
 * this shadow gives a descriptor that is one end of a connected pair of loopback datagram sockets,
 * so each read of the app gives one packet that the test sent, and each write of the app reaches
 * the test as one datagram. The device's addresses, resolvers and routes are only recorded (the
 * real Builder checks them through an Android-only InetAddress call and the system's package
 * manager, which the JVM lacks).
 */
package stubs;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class ShadowTunBuilder {
    /** The test's end of the device of the tunnel last established. */
    public static volatile DatagramChannel device;
    /** Routes of the tunnel last established, as "address/prefix". */
    public static final List<String> routes = new CopyOnWriteArrayList<>();
    /** The app's ends, kept reachable: the JDK closes an unreachable channel's descriptor under the app. */
    private static final List<DatagramChannel> appEnds = new CopyOnWriteArrayList<>();

    @RealObject private VpnService.Builder real;

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        routes.add(address + "/" + prefixLength);
        return real;
    }

    /**
     * Nothing is checked; the real Builder throws IllegalArgumentException for an invalid address
     * or prefix.
     */
    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        return real;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        return real;
    }

    /**
     * Any name passes; the real Builder throws NameNotFoundException for a package that is not
     * installed.
     */
    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) {
        return real;
    }

    /**
     * A descriptor is always given, whereas the real establish returns null when the app has not
     * been prepared as the VPN.
     */
    @Implementation
    protected ParcelFileDescriptor establish() throws Exception {
        InetSocketAddress loopback = new InetSocketAddress(InetAddress.getLoopbackAddress(), 0);
        DatagramChannel app = DatagramChannel.open().bind(loopback);
        DatagramChannel test = DatagramChannel.open().bind(loopback);
        app.connect(test.getLocalAddress());
        test.connect(app.getLocalAddress());
        Method getFd = app.getClass().getDeclaredMethod("getFD");
        getFd.setAccessible(true);
        device = test;
        appEnds.add(app);
        return new ParcelFileDescriptor((FileDescriptor) getFd.invoke(app));
    }

    /**
     * VpnService.protect for datagram sockets (Robolectric covers only protect(Socket); the real one
     * reaches an Android-only DatagramSocket method). Nothing is routed here, so there is nothing to keep out.
     */
    @Implements(VpnService.class)
    public static class Protect extends org.robolectric.shadows.ShadowVpnService {
        /**
         * Always true, whereas the real call returns false when it cannot protect the socket.
         */
        @Implementation
        protected boolean protect(java.net.DatagramSocket socket) {
            return true;
        }
    }

    /** Sends one packet into the tunnel, as an app on the device would. */
    public static void send(byte[] packet) throws IOException {
        device.write(ByteBuffer.wrap(packet));
    }

    /** The next packet the app wrote to the tunnel, or null after timeoutMs. */
    public static byte[] receive(long timeoutMs) throws IOException {
        device.socket().setSoTimeout((int) timeoutMs);
        java.net.DatagramPacket p = new java.net.DatagramPacket(new byte[65535], 65535);
        try {
            device.socket().receive(p);
        } catch (java.net.SocketTimeoutException e) {
            return null;
        }
        return java.util.Arrays.copyOf(p.getData(), p.getLength());
    }
}
