/*
 * Compose effect cleanup that closes the given discovery when the effect is disposed.
 */
package com.dalmevia.corehub.ui

import androidx.compose.runtime.DisposableEffectResult

import com.dalmevia.corehub.data.CenterDiscovery

class DiscoveryDisposable(private val discovery: CenterDiscovery) : DisposableEffectResult {
    override fun dispose() {
        discovery.close()
    }
}
