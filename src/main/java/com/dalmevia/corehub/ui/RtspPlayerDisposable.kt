/*
 * Cleanup result for a Compose DisposableEffect that owns an ExoPlayer.
 */
package com.dalmevia.corehub.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.media3.exoplayer.ExoPlayer

internal class RtspPlayerDisposable(
    val lifecycleOwner: LifecycleOwner,
    val observer: LifecycleEventObserver,
    val player: ExoPlayer,
    val handle: RtspPlayerHandle,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
        player.removeListener(handle.listener)
        // Release runs last, once the lifecycle observer and the handle's listener are detached;
        // the player must not be used afterwards.
        player.release()
    }
}
