/*
 * Compose effect cleanup that closes the LAN scanner when its owning effect is disposed.
 */
package com.dalmevia.corehub.ui

import androidx.compose.runtime.DisposableEffectResult

import com.dalmevia.corehub.data.CenterLanScanner

class LanScannerDisposable(private val lanScanner: CenterLanScanner) : DisposableEffectResult {
    override fun dispose() {
        lanScanner.close()
    }
}
