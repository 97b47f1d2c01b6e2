/*
 * Stand-in for androidx.media3:media3-exoplayer-rtsp's RtspMediaSource, which the package
 * registry serves at no version. Only the members the app calls (RtspVideoPlayer) are here:
 * `RtspMediaSource.Factory().setForceUseRtpTcp(..).setTimeoutMs(..).createMediaSource(MediaItem)`.
 *
 * It is a real media3 MediaSource. Its period speaks RTSP to the camera over TCP: OPTIONS, DESCRIBE
 * (reading the SDP for the first stream's control URL) and SETUP of that stream, asking for RTP
 * interleaved over the RTSP connection when TCP is forced, else for RTP over UDP on a local port
 * pair. A status other than 200 fails the period with the camera's status in its message (e.g.
 * "SETUP 403 Forbidden"), a silent camera fails it with the socket's time-out; both reach the
 * player as a source error. Past SETUP it asks for no PLAY and depacketises nothing: it presents a
 * live stream without tracks, so the player gets ready and plays an empty picture. Release sends
 * TEARDOWN and closes the connection.
 */
package androidx.media3.exoplayer.rtsp

import android.net.Uri
import android.os.Handler
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.util.Util
import androidx.media3.datasource.TransferListener
import androidx.media3.exoplayer.LoadingInfo
import androidx.media3.exoplayer.SeekParameters
import androidx.media3.exoplayer.source.BaseMediaSource
import androidx.media3.exoplayer.source.MediaPeriod
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.SampleStream
import androidx.media3.exoplayer.source.SinglePeriodTimeline
import androidx.media3.exoplayer.source.TrackGroupArray
import androidx.media3.exoplayer.trackselection.ExoTrackSelection
import androidx.media3.exoplayer.upstream.Allocator
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.Socket

class RtspMediaSource private constructor(
    private val mediaItem: MediaItem,
    private val forceUseRtpTcp: Boolean,
    private val timeoutMs: Long,
) : BaseMediaSource() {

    class Factory {
        private var forceUseRtpTcp = false
        private var timeoutMs = DEFAULT_TIMEOUT_MS

        fun setForceUseRtpTcp(forceUseRtpTcp: Boolean): Factory = apply { this.forceUseRtpTcp = forceUseRtpTcp }

        fun setTimeoutMs(timeoutMs: Long): Factory = apply { this.timeoutMs = timeoutMs }

        fun createMediaSource(mediaItem: MediaItem): RtspMediaSource =
            RtspMediaSource(mediaItem, forceUseRtpTcp, timeoutMs)
    }

    override fun getMediaItem(): MediaItem = mediaItem

    /**
     * The real source first publishes a placeholder timeline, then one built from the SDP's range,
     * with a duration and seeking for on-demand streams. This stub stays live, unseekable and of
     * unknown duration for every stream.
     */
    override fun prepareSourceInternal(mediaTransferListener: TransferListener?) {
        // A live window of unknown duration, as a camera stream is; the session itself is opened
        // by the period. Dynamic, so its one period is never the final one: a period without
        // tracks that were final would end playback at once.
        refreshSourceInfo(
            SinglePeriodTimeline(C.TIME_UNSET, false, true, true, null, mediaItem),
        )
    }

    override fun maybeThrowSourceInfoRefreshError() = Unit

    override fun createPeriod(id: MediaSource.MediaPeriodId, allocator: Allocator, startPositionUs: Long): MediaPeriod =
        RtspSessionPeriod(checkNotNull(mediaItem.localConfiguration).uri, forceUseRtpTcp, timeoutMs)

    override fun releasePeriod(mediaPeriod: MediaPeriod) {
        (mediaPeriod as RtspSessionPeriod).release()
    }

    override fun releaseSourceInternal() = Unit

    companion object {
        const val DEFAULT_TIMEOUT_MS = 8_000L
    }
}

/** One RTSP session with the camera, opened on a thread of its own when the player prepares. */
private class RtspSessionPeriod(
    private val uri: Uri,
    private val forceUseRtpTcp: Boolean,
    private val timeoutMs: Long,
) : MediaPeriod {
    @Volatile private var error: IOException? = null
    @Volatile private var released = false
    private val socket = Socket()
    private var rtpPorts: DatagramSocket? = null
    private var cSeq = 0
    private var session: String? = null
    private var setupUri: String = uri.toString()

    override fun prepare(callback: MediaPeriod.Callback, positionUs: Long) {
        val playbackHandler: Handler = Util.createHandlerForCurrentLooper()
        Thread({
            try {
                openSession()
                playbackHandler.post { if (!released) callback.onPrepared(this) }
            } catch (failure: IOException) {
                if (!released) error = failure
            }
        }, "RtspMediaSource").apply { isDaemon = true }.start()
    }

    private fun openSession() {
        // In the real source, timeoutMs is how long it waits for RTP packets before treating their
        // absence as the end of input. Here it bounds the connect and each socket read instead.
        // The real client also answers a 401 by retrying with credentials from the URI's user
        // info; here a 401 fails like any other status.
        socket.connect(InetSocketAddress(uri.host, if (uri.port > 0) uri.port else DEFAULT_RTSP_PORT), timeoutMs.toInt())
        socket.soTimeout = timeoutMs.toInt()
        val input = BufferedInputStream(socket.getInputStream())
        exchange(input, "OPTIONS", uri.toString())
        val description = exchange(input, "DESCRIBE", uri.toString(), "Accept" to "application/sdp")
        setupUri = controlUri(description.headers["content-base"] ?: uri.toString(), description.body)
        val transport = if (forceUseRtpTcp) {
            "RTP/AVP/TCP;unicast;interleaved=0-1"
        } else {
            // Without forced TCP, the real source falls back to RTP over TCP when no UDP data
            // arrives for a while. This stub sets up UDP only and never switches.
            val ports = DatagramSocket(0).also { rtpPorts = it }
            "RTP/AVP;unicast;client_port=${ports.localPort}-${ports.localPort + 1}"
        }
        val setup = exchange(input, "SETUP", setupUri, "Transport" to transport)
        session = setup.headers["session"]?.substringBefore(';')
    }

    private class Response(val status: Int, val reason: String, val headers: Map<String, String>, val body: String)

    private fun exchange(input: InputStream, method: String, target: String, vararg headers: Pair<String, String>): Response {
        cSeq += 1
        val request = StringBuilder("$method $target RTSP/1.0\r\nCSeq: $cSeq\r\nUser-Agent: $USER_AGENT\r\n")
        session?.let { request.append("Session: $it\r\n") }
        headers.forEach { (name, value) -> request.append("$name: $value\r\n") }
        request.append("\r\n")
        socket.getOutputStream().apply {
            write(request.toString().toByteArray(Charsets.UTF_8))
            flush()
        }
        val statusLine = readLine(input) ?: throw IOException("$method: connection closed by camera")
        val parts = statusLine.split(' ', limit = 3)
        val status = parts.getOrNull(1)?.toIntOrNull() ?: throw IOException("$method: malformed response \"$statusLine\"")
        val responseHeaders = mutableMapOf<String, String>()
        while (true) {
            val line = readLine(input) ?: break
            if (line.isEmpty()) break
            responseHeaders[line.substringBefore(':').trim().lowercase()] = line.substringAfter(':', "").trim()
        }
        val length = responseHeaders["content-length"]?.toIntOrNull() ?: 0
        val body = ByteArray(length)
        var read = 0
        while (read < length) {
            val count = input.read(body, read, length - read)
            if (count < 0) throw IOException("$method: connection closed by camera")
            read += count
        }
        val reason = parts.getOrNull(2).orEmpty()
        if (status != 200) throw IOException("$method $status $reason".trim())
        return Response(status, reason, responseHeaders, String(body, Charsets.UTF_8))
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

    /** The first stream's control URL, resolved against the session's base. */
    private fun controlUri(base: String, sdp: String): String {
        val mediaLines = sdp.lineSequence().map { it.trim() }.dropWhile { !it.startsWith("m=") }.toList()
        if (mediaLines.isEmpty()) throw IOException("DESCRIBE: no stream in the camera's SDP")
        val control = mediaLines.drop(1).takeWhile { !it.startsWith("m=") }
            .firstOrNull { it.startsWith("a=control:") }?.substringAfter("a=control:")
            ?: return base
        return when {
            control.startsWith("rtsp://", ignoreCase = true) -> control
            control == "*" -> base
            else -> base.trimEnd('/') + "/" + control
        }
    }

    fun release() {
        released = true
        Thread({
            runCatching {
                session?.let { id ->
                    socket.getOutputStream().write(
                        "TEARDOWN $setupUri RTSP/1.0\r\nCSeq: ${cSeq + 1}\r\nSession: $id\r\nUser-Agent: $USER_AGENT\r\n\r\n"
                            .toByteArray(Charsets.UTF_8),
                    )
                }
            }
            runCatching { socket.close() }
            rtpPorts?.close()
        }, "RtspMediaSource-release").apply { isDaemon = true }.start()
    }

    override fun maybeThrowPrepareError() {
        error?.let { throw it }
    }

    override fun getTrackGroups(): TrackGroupArray = TrackGroupArray.EMPTY

    override fun selectTracks(
        selections: Array<out ExoTrackSelection?>,
        mayRetainStreamFlags: BooleanArray,
        streams: Array<SampleStream?>,
        streamResetFlags: BooleanArray,
        positionUs: Long,
    ): Long {
        // There are no track groups, so no selection can name one and no stream is handed out.
        streams.fill(null)
        return positionUs
    }

    override fun discardBuffer(positionUs: Long, toKeyframe: Boolean) = Unit

    override fun readDiscontinuity(): Long = C.TIME_UNSET

    override fun seekToUs(positionUs: Long): Long = positionUs

    override fun getAdjustedSeekPositionUs(positionUs: Long, seekParameters: SeekParameters): Long = positionUs

    override fun getBufferedPositionUs(): Long = C.TIME_END_OF_SOURCE

    override fun getNextLoadPositionUs(): Long = C.TIME_END_OF_SOURCE

    override fun continueLoading(loadingInfo: LoadingInfo): Boolean = false

    override fun isLoading(): Boolean = false

    override fun reevaluateBuffer(positionUs: Long) = Unit

    private companion object {
        const val DEFAULT_RTSP_PORT = 554
        const val USER_AGENT = "AndroidXMedia3/1.5.1"
    }
}
