package app.firewall

import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.SocketTimeoutException
import java.net.URL

/** DoH client: RFC 8484 POST over HTTPS, with a plain UDP/53 query as fallback. Answers are cached
 * for their smallest record TTL. */
class DohClient(val url: String) {
    /**
     * Shared by every resolve call and always accessed inside synchronized(cache), so the network
     * lookups between the two locked blocks run without holding the lock.
     */
    val cache = LruMap(512, 0.75f, true, 0)

    @Throws(IOException::class)
    fun queryHttps(query: ByteArray): ByteArray {
        val req = query.copyOf(); req[0] = 0; req[1] = 0  // id 0 on the wire, the caller's id is put back on the answer
        val c = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"; connectTimeout = 4000; readTimeout = 5000; doOutput = true
            setRequestProperty("Content-Type", "application/dns-message")
            setRequestProperty("Accept", "application/dns-message")
            // Fixed-length mode sends the body with a known Content-Length instead of buffering or
            // chunking it.
            setFixedLengthStreamingMode(req.size)
        }
        c.outputStream.use { it.write(req) }
        val code = c.responseCode
        // Any non-200 status closes the connection and throws, which resolve treats like a network
        // failure and answers with the UDP fallback.
        if (code != 200) throw IllegalStateException("DoH HTTP $code").also { c.disconnect() }
        val ans = c.inputStream.use { it.readBytes() }
        // Twelve bytes is the fixed DNS header, and the code below reads header fields without
        // further length checks.
        if (ans.size < 12) throw IllegalStateException("short DoH answer")
        val resp = ans.copyOf(); resp[0] = query[0]; resp[1] = query[1]
        return resp
    }

    @Throws(IOException::class)
    fun resolve(query: ByteArray, q: DnsQuestion): FlaggedValue {
        // Only record type and host form the key, so A and AAAA lookups for the same name are
        // cached separately.
        val key = q.type.toString() + ':' + q.host
        synchronized(cache) {
            val hit = cache[key] as ExpiringBytes?
            if (hit != null && hit.expiresAt > System.currentTimeMillis()) {
                // The hit is copied before the id is patched, so cached bytes stay shared and
                // unchanged; true flags the answer as served from cache.
                val r = hit.bytes.copyOf()
                r[0] = query[0]; r[1] = query[1]
                return FlaggedValue(r, true)
            }
        }
        // Any exception from the HTTPS path, including bad status or a short body, switches to
        // UDP.
        val resp = try {
            queryHttps(query)
        } catch (e: Exception) {
            // Fallback when DoH fails: plain UDP query to 1.1.1.1:53 (the shield.udpFallback and
            // shield.udpFallbackPort system properties point it elsewhere).
            DatagramSocket().use { s ->
                val server = InetAddress.getByName(System.getProperty("shield.udpFallback", "1.1.1.1"))
                s.connect(server, Integer.getInteger("shield.udpFallbackPort", 53))
                // s.port is the port given to connect on the line above.
                s.send(DatagramPacket(query, query.size, server, s.port))
                receiveMatching(s, query, 3000L)
            }
        }
        // The response code is the low four bits of header byte 3. Only 0 (no error) and 3 (name
        // does not exist) are cached, so other failures are retried on the next lookup.
        val rcode = resp[3].toInt() and 0x0f
        if (rcode == 0 || rcode == 3) {
            synchronized(cache) {
                val now = System.currentTimeMillis()
                // TTL = min record TTL clamped to [10s, 1h]; 60s without records, 30s for a malformed answer
                var ttl = 30; var i = 12
                try {
                    // Bytes 4–5 hold the question count; each question is skipped as a name plus 4
                    // bytes of type and class.
                    val an = (resp[4].toInt() and 0xff shl 8) or (resp[5].toInt() and 0xff)
                    // Answer and authority counts are summed so both sections are scanned for
                    // TTLs.
                    val ns = ((resp[6].toInt() and 0xff shl 8) or (resp[7].toInt() and 0xff)) +
                            ((resp[8].toInt() and 0xff shl 8) or (resp[9].toInt() and 0xff))
                    i = 12
                    repeat(an) { i = FirewallUtils.skipDnsName(resp, i) + 4 }
                    var min = Int.MAX_VALUE
                    repeat(ns) {
                        i = FirewallUtils.skipDnsName(resp, i)
                        val t = (resp[i+4].toInt() and 0xff shl 24) or (resp[i+5].toInt() and 0xff shl 16) or
                                FirewallUtils.readUnsignedShort(resp, i + 6)
                        if (t in 0 until min) min = t
                        i += FirewallUtils.readUnsignedShort(resp, i + 8) + 10
                    }
                    // Example: TTLs 300 and 5 give min 5, which is raised to 10, so the entry
                    // expires 10000 ms after now.
                    ttl = if (min == Int.MAX_VALUE) 60 else min.coerceIn(10, 3600)
                } catch (e: IndexOutOfBoundsException) { /* malformed answer: default TTL */ }
                cache[key] = ExpiringBytes(resp, ttl * 1000L + now)
            }
        }
        return FlaggedValue(resp, false)
    }

    private fun receiveMatching(s: DatagramSocket, query: ByteArray, timeoutMs: Long): ByteArray {
        val deadline = System.currentTimeMillis() + timeoutMs
        val buf = ByteArray(4096)
        while (true) {
            val left = deadline - System.currentTimeMillis()
            if (left <= 0) throw SocketTimeoutException("UDP DNS timeout")
            // The wait shrinks on each pass so the whole loop respects the deadline. It is kept at
            // least 1 because a timeout of 0 would wait forever.
            s.soTimeout = left.toInt().coerceAtLeast(1)
            val p = DatagramPacket(buf, buf.size); s.receive(p)
            // Datagrams shorter than a header, carrying another id, or without the response bit
            // set are dropped and the loop waits again.
            if (p.length >= 12 && buf[0] == query[0] && buf[1] == query[1] &&
                (buf[2].toInt() and 0x80) != 0) return buf.copyOf(p.length)
        }
    }

    /**
     * Provider entries pair an id and display name with a DoH endpoint URL and a short
     * description.
     */
    companion object {
        // Selectable DoH providers
        @JvmField
        val PROVIDERS = listOf(
            ServerEntry("cloudflare","Cloudflare","https://cloudflare-dns.com/dns-query","Fast nearly everywhere. Doesn’t log your IP."),
            ServerEntry("quad9","Quad9","https://dns.quad9.net/dns-query","Swiss non-profit. Also blocks known malware on its side."),
            ServerEntry("mullvad","Mullvad","https://dns.mullvad.net/dns-query","No logs, from the privacy-first VPN company."),
            ServerEntry("sydezo","Relayo DNS","https://dns.relayo.example/dns-query","Relayo’s own resolver — blocks the same lists server-side as a second layer."),
            ServerEntry("adguard","AdGuard","https://dns.adguard-dns.com/dns-query","Blocks ads on its side too — a second layer."),
            ServerEntry("google","Google","https://dns.google/dns-query","Reliable and fast, but it’s Google."))
    }
}
