/*
 * Compose effect cleanup that, when disposed, first stops the discovery and then cancels the LAN
 * scanner.
 */
package com.dalmevia.corehub.ui

import androidx.compose.runtime.DisposableEffectResult

import com.dalmevia.corehub.data.CenterDiscovery
import com.dalmevia.corehub.data.CenterLanScanner

class DiscoveryAndLanScannerDisposable(
    private val discovery: CenterDiscovery,
    private val lanScanner: CenterLanScanner,
) : DisposableEffectResult {
    override fun dispose() {
        discovery.stop()
        lanScanner.cancel()
    }
}
