/*
 * Describes one scanned Wi-Fi network and derives whether its security type is supported.
 */
package com.dalmevia.corehub.data

import android.os.Build

data class WifiAccessPoint(
    val ssid: String,
    val bssid: String,
    val band: String,
    val strength: Int,
    val level: Int,
    val frequency: Int,
    val security: WifiSecurity,
    val connected: Boolean,
    val hidden: Boolean = false
) {
    /**
     * Excludes enterprise and unknown security, and WEP from Android 10 (Q) onward.
     */
    val supported: Boolean
        get() = security != WifiSecurity.ENTERPRISE && security != WifiSecurity.UNKNOWN &&
            !(security == WifiSecurity.WEP && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
}
