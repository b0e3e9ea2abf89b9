/*
 * Stand-in for the public resolvers, which are not reachable here: a small DNS server on loopback
 * that answers real DNS messages from a name -> address table the test gives it, over
 * DNS-over-HTTPS (RFC 8484 POST, a self-signed certificate for 127.0.0.1 made with the JDK's
 * keytool and trusted by this JVM's default HTTPS factory) and over plain UDP (the fallback).
 */
package stubs;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class DnsStandIn {
    /** name -> address (IPv4 or IPv6 text); a name not here gets NXDOMAIN. */
    public final Map<String, String> table = new ConcurrentHashMap<>();
    public final AtomicInteger httpsQueries = new AtomicInteger();
    public final AtomicInteger udpQueries = new AtomicInteger();
    /** While true the DoH endpoint answers HTTP 500. */
    public volatile boolean httpsFails;
    private HttpsServer https;
    private DatagramSocket udp;

    /** Starts both transports; returns this. */
    public DnsStandIn start() throws Exception {
        char[] pass = "standin".toCharArray();
        File store = File.createTempFile("doh", ".p12");
        store.delete();
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "doh", "-keyalg", "EC", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1",
                "-validity", "3650", "-storetype", "PKCS12", "-keystore", store.getPath(),
                "-storepass", "standin", "-keypass", "standin").inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("keytool failed");
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ks);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory());

        https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ctx));
        https.createContext("/dns-query", exchange -> {
            // Only POST bodies are answered: a DoH GET carrying the dns parameter, which public
            // resolvers also accept, reads as an empty message here and gets HTTP 500.
            byte[] query = exchange.getRequestBody().readAllBytes();
            httpsQueries.incrementAndGet();
            byte[] answer = httpsFails ? null : answer(query);
            if (answer == null) {
                exchange.sendResponseHeaders(500, -1);
            } else {
                exchange.getResponseHeaders().set("Content-Type", "application/dns-message");
                exchange.sendResponseHeaders(200, answer.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(answer);
                }
            }
            exchange.close();
        });
        https.start();

        udp = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        Thread t = new Thread(() -> {
            byte[] buf = new byte[4096];
            while (!udp.isClosed()) {
                try {
                    DatagramPacket in = new DatagramPacket(buf, buf.length);
                    udp.receive(in);
                    udpQueries.incrementAndGet();
                    byte[] answer = answer(Arrays.copyOf(buf, in.getLength()));
                    if (answer != null) udp.send(new DatagramPacket(answer, answer.length, in.getSocketAddress()));
                } catch (Exception e) {
                    // closed
                }
            }
        }, "dns-stand-in");
        t.setDaemon(true);
        t.start();
        return this;
    }

    /** The Custom resolver address that reaches the DoH endpoint. */
    public String url() {
        return "https://127.0.0.1:" + https.getAddress().getPort() + "/dns-query";
    }

    public int udpPort() {
        return udp.getLocalPort();
    }

    public void stop() {
        https.stop(0);
        udp.close();
    }

    /** A DNS answer to query from the table: the address for A or AAAA, no records otherwise. */
    byte[] answer(byte[] q) {
        if (q.length < 12) return null;
        int i = 12;
        StringBuilder name = new StringBuilder();
        while (q[i] != 0) {
            int len = q[i] & 255;
            if (name.length() > 0) name.append('.');
            name.append(new String(q, i + 1, len, java.nio.charset.StandardCharsets.US_ASCII));
            i += len + 1;
        }
        int type = ((q[i + 1] & 255) << 8) | (q[i + 2] & 255);
        int end = i + 5;
        String address = table.get(name.toString().toLowerCase());
        byte[] rdata = null;
        try {
            byte[] a = address == null ? null : InetAddress.getByName(address).getAddress();
            if (a != null && ((type == 1 && a.length == 4) || (type == 28 && a.length == 16))) rdata = a;
        } catch (Exception e) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(q[0]);
        out.write(q[1]);
        // Recursion desired is always set in the reply, whereas a real resolver copies that bit
        // from the query.
        out.write(0x81);
        out.write(address == null ? 0x83 : 0x80);
        out.write(new byte[]{0, 1, 0, (byte) (rdata == null ? 0 : 1), 0, 0, 0, 0}, 0, 8);
        out.write(q, 12, end - 12);
        if (rdata != null) {
            // The TTL is always 300 seconds, whereas a real resolver gives the record's own TTL.
            out.write(new byte[]{(byte) 0xc0, 12, 0, (byte) type, 0, 1, 0, 0, 1, 44, 0, (byte) rdata.length}, 0, 12);
            out.write(rdata, 0, rdata.length);
        }
        return out.toByteArray();
    }
}
