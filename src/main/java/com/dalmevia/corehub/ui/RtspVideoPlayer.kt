/*
 * Shows a camera's RTSP stream in a Compose screen by hosting one inflated TextureView and running
 * an ExoPlayer inside a DisposableEffect keyed on everything that should restart playback. The
 * effect builds the player, wires a listener that turns player callbacks into RtspPlaybackState
 * reports, points the player at the view, prepares it and hooks it to the screen's lifecycle. The
 * value the effect returns is its disposal, which Compose runs before the next start or when the
 * composable leaves. Callers learn what is happening only through the onState stream.
 */
package com.dalmevia.corehub.ui

import android.view.LayoutInflater
import android.view.TextureView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.rtsp.RtspMediaSource
import com.dalmevia.corehub.R
import com.dalmevia.corehub.model.CameraUnit

/**
 * Live RTSP view of [camera], drawn into the view of `layout/view_rtsp_player`. While [active], one
 * ExoPlayer plays the camera's stream (RTP over TCP when [forceTcp]); a new [retryToken] or
 * transport, or another address, releases it and starts a fresh one. [onState] hears CONNECTING,
 * PLAYING and ERROR with the player's message (IDLE, with no message, while not active). The player
 * pauses and resumes with the screen's lifecycle.
 */
@Composable
fun RtspVideoPlayer(
    camera: CameraUnit,
    active: Boolean,
    forceTcp: Boolean,
    retryToken: Int,
    modifier: Modifier = Modifier,
    onState: (RtspPlaybackState, String) -> Unit,
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // The listener and the inactive branch read the latest callback through this, so a caller
    // passing a new lambda does not restart the stream.
    val latestOnState = rememberUpdatedState(onState)
    val videoView = remember(context) {
        // Inflated once per context with no parent; the layout's root must be a TextureView or the
        // cast throws.
        LayoutInflater.from(context).inflate(R.layout.view_rtsp_player, null) as TextureView
    }
    AndroidView(factory = { videoView }, modifier = modifier)

    // Any key change disposes the running player and builds a new one; bumping retryToken is how a
    // caller forces a reconnect to the same address.
    DisposableEffect(camera.id, camera.rtspUrl, active, forceTcp, retryToken, lifecycleOwner) {
        if (!active || camera.rtspUrl.isBlank()) {
            latestOnState.value(RtspPlaybackState.IDLE, "")
            return@DisposableEffect onDispose { }
        }
        val player = ExoPlayer.Builder(context).build()
        val listener = object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                // Buffering also happens when the stream stalls mid-play, so the reported state
                // can go PLAYING, CONNECTING, PLAYING again.
                if (playbackState == Player.STATE_BUFFERING) latestOnState.value(RtspPlaybackState.CONNECTING, "")
            }

            override fun onIsPlayingChanged(isPlaying: Boolean) {
                if (isPlaying) latestOnState.value(RtspPlaybackState.PLAYING, "")
            }

            override fun onPlayerError(error: PlaybackException) {
                // The source's own message (e.g. "SETUP 403 Forbidden", "Read timed out") sits in
                // the cause; the player's is only its error kind.
                latestOnState.value(RtspPlaybackState.ERROR, error.cause?.message ?: error.message ?: error.errorCodeName)
            }
        }
        val handle = RtspPlayerHandle(player, listener)
        // Attached before prepare so the first buffering and playing changes are heard.
        player.addListener(listener)
        player.setVideoTextureView(videoView)
        player.setMediaSource(
            RtspMediaSource.Factory()
                .setForceUseRtpTcp(forceTcp)
                .setTimeoutMs(RTSP_TIMEOUT_MS)
                .createMediaSource(MediaItem.fromUri(camera.rtspUrl)),
        )
        player.playWhenReady = true
        // Sent right away so the caller sees a connecting state before any player callback
        // arrives.
        latestOnState.value(RtspPlaybackState.CONNECTING, "")
        player.prepare()
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_PAUSE -> player.pause()
                Lifecycle.Event.ON_RESUME -> player.play()
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        RtspPlayerDisposable(lifecycleOwner, observer, handle.player, handle)
    }
}

private const val RTSP_TIMEOUT_MS = 8_000L
