package com.dalmevia.corehub.ui

import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

/**
 * Pairs an ExoPlayer with a Player.Listener.
 */
internal data class RtspPlayerHandle(
    val player: ExoPlayer,
    val listener: Player.Listener,
)
