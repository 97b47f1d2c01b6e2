/*
 * Stand-in for the garages' IP cameras, the RTSP servers whose stream addresses the center hands
 * out (and that a user types in for a local camera). A plain RTSP/1.0 server on a loopback port:
 * it answers OPTIONS, DESCRIBE (a small SDP of one H.264 video stream), SETUP (RTP interleaved over
 * the RTSP connection, or RTP over UDP), PLAY and TEARDOWN for any stream path, so one stand-in
 * serves every camera of the seed (start the center with `rtspBase` = [baseUrl]). It sends no
 * media. Set [refused] to make it answer SETUP with 403 Forbidden for one transport, or for both.
 * Every request is recorded in [requests], with the transport a SETUP asked for.
 */
package com.dalmevia.corehub.stubs

import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.IOException
import java.io.InputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URI
import java.util.concurrent.CountDownLatch
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

class StandInCamera private constructor(requestedPort: Int) : Closeable {

    enum class Transport { TCP, UDP }

    /** One request as received; [transport] is set for SETUP only. */
    data class Request(val method: String, val uri: String, val transport: Transport?)

    /** Transports whose SETUP is refused with 403. */
    @Volatile var refused: Set<Transport> = emptySet()

    private val received = CopyOnWriteArrayList<Request>()
    private val sessions = AtomicInteger(0)
    private val server = ServerSocket(requestedPort, 16, InetAddress.getByName("127.0.0.1"))

    val port: Int = server.localPort

    /** e.g. `rtsp://127.0.0.1:40555`; stream URLs are this plus a path. */
    val baseUrl: String = "rtsp://127.0.0.1:$port"

    /** Every request so far, oldest first. */
    val requests: List<Request> get() = received.toList()

    init {
        Thread({
            while (!server.isClosed) {
                val client = try {
                    server.accept()
                } catch (_: IOException) {
                    break
                }
                Thread({ serve(client) }, "stand-in-camera-client").apply { isDaemon = true }.start()
            }
        }, "stand-in-camera").apply { isDaemon = true }.start()
    }

    override fun close() {
        server.close()
    }

    private fun serve(client: Socket) {
        client.use { socket ->
            val input = BufferedInputStream(socket.getInputStream())
            val output = socket.getOutputStream()
            while (true) {
                val requestLine = try {
                    readLine(input)
                } catch (_: IOException) {
                    null
                } ?: return
                if (requestLine.isEmpty()) continue
                val headers = mutableMapOf<String, String>()
                while (true) {
                    val line = readLine(input) ?: return
                    if (line.isEmpty()) break
                    headers[line.substringBefore(':').trim().lowercase()] = line.substringAfter(':', "").trim()
                }
                val length = headers["content-length"]?.toIntOrNull() ?: 0
                repeat(length) { if (input.read() < 0) return }
                val parts = requestLine.split(' ')
                val method = parts[0]
                val uri = parts.getOrNull(1).orEmpty()
                val transportHeader = headers["transport"].orEmpty()
                val transport = if (method == "SETUP") {
                    if (transportHeader.contains("/TCP", ignoreCase = true) || transportHeader.contains("interleaved")) Transport.TCP else Transport.UDP
                } else {
                    null
                }
                received += Request(method, uri, transport)
                val reply = answer(method, uri, transport, transportHeader, headers)
                val text = StringBuilder("RTSP/1.0 ${reply.status}\r\nCSeq: ${headers["cseq"].orEmpty()}\r\nServer: stand-in-camera\r\n")
                reply.headers.forEach { (name, value) -> text.append("$name: $value\r\n") }
                val body = reply.body.toByteArray(Charsets.UTF_8)
                if (body.isNotEmpty()) text.append("Content-Length: ${body.size}\r\n")
                text.append("\r\n")
                try {
                    output.write(text.toString().toByteArray(Charsets.UTF_8))
                    output.write(body)
                    output.flush()
                } catch (_: IOException) {
                    return
                }
            }
        }
    }

    private class Reply(val status: String, val headers: List<Pair<String, String>> = emptyList(), val body: String = "")

    private fun answer(method: String, uri: String, transport: Transport?, transportHeader: String, headers: Map<String, String>): Reply =
        when (method) {
            "OPTIONS" -> Reply("200 OK", listOf("Public" to "OPTIONS, DESCRIBE, SETUP, PLAY, TEARDOWN"))
            "DESCRIBE" -> Reply(
                "200 OK",
                listOf("Content-Type" to "application/sdp", "Content-Base" to uri.trimEnd('/') + "/"),
                sdp(uri),
            )
            "SETUP" -> if (transport in refused) {
                Reply("403 Forbidden")
            } else {
                // A SETUP that carries a Session header gets that id back without a check, and
                // PLAY and TEARDOWN below answer 200 for any id at all, whereas an RTSP/1.0 server
                // answers 454 Session Not Found to an id it never issued.
                val session = headers["session"] ?: "%08d".format(sessions.incrementAndGet())
                // The Transport header is echoed as the client sent it, so a UDP reply carries no
                // server_port, unlike a camera, which fills in the ports it will send from.
                Reply("200 OK", listOf("Transport" to transportHeader, "Session" to "$session;timeout=60"))
            }
            "PLAY", "TEARDOWN" -> if (headers["session"] == null) Reply("454 Session Not Found") else Reply("200 OK")
            else -> Reply("405 Method Not Allowed", listOf("Allow" to "OPTIONS, DESCRIBE, SETUP, PLAY, TEARDOWN"))
        }

    private fun sdp(uri: String): String {
        val name = runCatching { URI(uri).path.trim('/') }.getOrNull().orEmpty().ifBlank { "camera" }
        return listOf(
            "v=0",
            "o=- ${System.currentTimeMillis()} 1 IN IP4 127.0.0.1",
            "s=$name",
            "c=IN IP4 0.0.0.0",
            "t=0 0",
            "a=control:*",
            "a=range:npt=now-",
            "m=video 0 RTP/AVP 96",
            "a=rtpmap:96 H264/90000",
            "a=fmtp:96 packetization-mode=1",
            "a=control:track1",
        ).joinToString("\r\n", postfix = "\r\n")
    }

    private fun readLine(input: InputStream): String? {
        val line = ByteArrayOutputStream()
        while (true) {
            val byte = input.read()
            if (byte < 0) return if (line.size() == 0) null else line.toString("UTF-8")
            if (byte == '\n'.code) return line.toString("UTF-8").trimEnd('\r')
            line.write(byte)
        }
    }

    companion object {
        /** Starts a stand-in camera on 127.0.0.1:[port] (0 picks a free one). */
        fun start(port: Int = 0): StandInCamera = StandInCamera(port)

        /** Arguments: [port] (default 0: a free one). Runs until the process ends. */
        @JvmStatic
        fun main(args: Array<String>) {
            val camera = start(args.getOrNull(0)?.toInt() ?: 0)
            Runtime.getRuntime().addShutdownHook(Thread { camera.close() })
            println("stand-in camera at ${camera.baseUrl}")
            CountDownLatch(1).await()
        }
    }
}
