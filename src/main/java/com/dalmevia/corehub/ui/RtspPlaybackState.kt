/*
 * Playback status values for an RTSP stream: idle, connecting, playing or failed.
 */
package com.dalmevia.corehub.ui

enum class RtspPlaybackState {
    IDLE,
    CONNECTING,
    PLAYING,
    ERROR,
}
