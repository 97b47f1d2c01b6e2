/*
 * Scans the active network's IPv4 subnet for centers by sending GET /healthz to every host on four
 * port and scheme pairs, running the work on a 32-thread pool. Each scan takes a new generation
 * token, and each callback is posted to the main looper and runs only if that token is still
 * current, so results from an older or cancelled scan are dropped. Within one scan each endpoint
 * is reported once. onFinished follows the last host task that ran. close stops the pool and
 * clears queued callbacks, and a later scan call does nothing.
 */
package com.dalmevia.corehub.data

import android.content.Context
import android.net.ConnectivityManager
import android.os.Handler
import android.os.Looper
import java.net.HttpURLConnection
import java.net.Inet4Address
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.HttpsURLConnection

class CenterLanScanner(context: Context) {
    private val connectivityManager = context.applicationContext.getSystemService(ConnectivityManager::class.java)
    private val handler = Handler(Looper.getMainLooper())
    private val executor = Executors.newFixedThreadPool(32)
    /**
     * Incremented by every scan and cancel; tasks and posted callbacks compare it with their
     * captured token and become no-ops once it has moved on.
     */
    private val generation = AtomicInteger(0)
    @Volatile private var closed = false

    fun scan(
        onFound: (CenterEndpoint) -> Unit,
        onFinished: () -> Unit,
        onError: (String) -> Unit
    ) {
        if (closed) return
        // Invalidates the previous scan before a new token is taken, so its queued work cannot
        // deliver into this scan's callbacks.
        cancel()
        val token = generation.incrementAndGet()
        val probes = listOf(
            CenterProbe(8444, "https"),
            CenterProbe(8080, "https"),
            CenterProbe(DEFAULT_CENTER_PORT, "http"),
            CenterProbe(18081, "http")
        )
        val hosts = localHosts()
        if (hosts.isEmpty()) {
            handler.post { if (generation.get() == token) onError("无法确定当前 Wi-Fi 的局域网地址") }
            return
        }
        // Counts host tasks still to finish; whichever task brings it to zero posts onFinished,
        // even if its probes threw.
        val remaining = AtomicInteger(hosts.size)
        val delivered = ConcurrentHashMap.newKeySet<String>()
        hosts.forEach { host ->
            try {
                executor.execute {
                    if (generation.get() != token) return@execute
                    try {
                        probes.mapNotNull { probe(host, it) }.forEach { endpoint ->
                            val key = if (endpoint.identityStable) endpoint.id else endpoint.apiBaseUrl.lowercase()
                            if (delivered.add(key)) {
                                handler.post { if (generation.get() == token) onFound(endpoint) }
                            }
                        }
                    } finally {
                        if (remaining.decrementAndGet() == 0) handler.post { if (generation.get() == token) onFinished() }
                    }
                }
            } catch (_: RejectedExecutionException) { /* Executor already shut down by close(). */ }
        }
    }

    fun cancel() { generation.incrementAndGet() }

    fun close() {
        if (closed) return
        closed = true
        cancel()
        executor.shutdownNow()
        handler.removeCallbacksAndMessages(null)
    }

    private fun localHosts(): List<String> {
        val manager = connectivityManager ?: return emptyList()
        val link = manager.getLinkProperties(manager.activeNetwork ?: return emptyList()) ?: return emptyList()
        val address = link.linkAddresses.firstOrNull { it.address is Inet4Address && !it.address.isLoopbackAddress } ?: return emptyList()
        val addressBytes = address.address.address
        val ip = addressBytes.fold(0) { acc, byte -> (acc shl 8) or (byte.toInt() and 0xff) }
        // Limits a scan to between 2 and 254 hosts; a /16 network is scanned only as the /24
        // around this device.
        val prefixLength = address.prefixLength.coerceIn(24, 30)
        val mask = -1 shl (32 - prefixLength)
        val first = ip and mask
        val broadcast = first or mask.inv()
        return (first + 1 until broadcast).asSequence().filterNot { it == ip }.map(::ipv4String).toList()
    }

    private fun probe(host: String, probe: CenterProbe): CenterEndpoint? {
        val connection = try {
            (URL("${probe.scheme}://$host:${probe.port}/healthz").openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                // Short timeouts keep the scan fast, since each host tries four probes in sequence
                // and most addresses have no listener.
                connectTimeout = 320
                readTimeout = 520
                useCaches = false
                setRequestProperty("Accept", "text/plain")
                setRequestProperty("Connection", "close")
            }
        } catch (_: RuntimeException) {
            return null
        }
        return try {
            // A non-200 status, a body other than "ok", or any exception yields null; the finally
            // block disconnects in every case.
            if (connection.responseCode != 200) return null
            val body = connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            if (!body.trim().equals("ok", ignoreCase = true)) return null
            val path = connection.getHeaderField("X-UIHS-API-Path").orEmpty()
            val version = connection.getHeaderField("X-UIHS-API-Version").orEmpty()
            val headerCenterId = connection.getHeaderField("X-UIHS-Center-ID").orEmpty()
            val attributes = linkedMapOf(
                "scheme" to probe.scheme,
                "path" to path.ifBlank { DEFAULT_CENTER_API_PATH },
                "version" to version.ifBlank { "1" },
                "center_id" to headerCenterId.ifBlank { tlsFingerprint(connection) },
                "display_name" to connection.getHeaderField("X-UIHS-Center-Name").orEmpty(),
                "site_name" to connection.getHeaderField("X-UIHS-Site-Name").orEmpty(),
                "serial" to connection.getHeaderField("X-UIHS-Center-Serial").orEmpty()
            )
            parseCenterEndpoint(
                attributes["display_name"].orEmpty().ifBlank { "UIHS Home Center" },
                host,
                probe.port,
                attributes
            )
        } catch (_: Exception) {
            null
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Returns "tls-" plus the lowercase hex SHA-256 of the first server certificate's encoding, or
     * an empty string for plain HTTP or when no certificate is present.
     */
    private fun tlsFingerprint(connection: HttpURLConnection): String {
        val https = connection as? HttpsURLConnection ?: return ""
        val certificate = https.serverCertificates?.firstOrNull() ?: return ""
        val digest = MessageDigest.getInstance("SHA-256").digest(certificate.encoded)
        return "tls-" + digest.joinToString("") { "%02x".format(it) }
    }
}

private data class CenterProbe(val port: Int, val scheme: String)

// Renders a packed big-endian IPv4 address as dotted decimal.
private fun ipv4String(value: Int): String =
    listOf(value ushr 24 and 0xff, value ushr 16 and 0xff, value ushr 8 and 0xff, value and 0xff).joinToString(".")
