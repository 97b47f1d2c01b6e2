@file:JvmName("WifiSetupManagerKt")

package com.dalmevia.corehub.data

import android.net.wifi.ScanResult
import android.os.Build
import java.util.Locale

/**
 * Any non-open manual network is assumed to be WPA2.
 */
fun manualWifiAccessPoint(ssid: String, open: Boolean): WifiAccessPoint = WifiAccessPoint(
    ssid = ssid.trim(),
    bssid = "",
    band = "隐藏或未广播网络",
    strength = 0,
    level = -100,
    frequency = 0,
    security = if (open) WifiSecurity.OPEN else WifiSecurity.WPA2,
    connected = false,
    hidden = true
)

@Suppress("DEPRECATION")
internal fun ScanResult.scanSsid(): String = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
    // WifiSsid prints a UTF-8 name in quotes, dropped as for WifiInfo; falls back to the deprecated
    // SSID when wifiSsid is null or blank.
    wifiSsid?.toString().cleanSsid().ifBlank { SSID.orEmpty() }
} else {
    SSID.orEmpty()
}

internal fun securityType(capabilities: String): WifiSecurity {
    val value = capabilities.uppercase(Locale.ROOT)
    // Order matters. EAP wins over PSK, and SAE with PSK must be checked before either alone.
    return when {
        "EAP" in value || "IEEE8021X" in value -> WifiSecurity.ENTERPRISE
        "WEP" in value -> WifiSecurity.WEP
        "SAE" in value && "PSK" in value -> WifiSecurity.WPA2_WPA3
        "SAE" in value -> WifiSecurity.WPA3
        "PSK" in value -> WifiSecurity.WPA2
        "OWE" in value -> WifiSecurity.OWE
        // Reached only when no security token matched, so a bare ESS means open.
        value.isBlank() || "ESS" in value -> WifiSecurity.OPEN
        else -> WifiSecurity.UNKNOWN
    }
}

internal fun frequencyBand(frequency: Int): String = when {
    // For example, 5955 gives 6 GHz, 5180 gives 5 GHz and 2412 gives 2.4 GHz.
    frequency >= 5925 -> "6 GHz"
    frequency >= 4900 -> "5 GHz"
    frequency > 0 -> "2.4 GHz"
    else -> "未知频段"
}

internal fun signalStrength(level: Int): Int = when {
    // Level is in dBm. For example, -60 gives 3 and -80 gives 1.
    level >= -55 -> 4
    level >= -67 -> 3
    level >= -75 -> 2
    else -> 1
}

/**
 * Removes at most one quote from each end.
 */
internal fun String?.cleanSsid(): String = orEmpty().trim().removePrefix("\"").removeSuffix("\"")

/**
 * Escapes inner quotes, so a"b becomes "a\"b".
 */
internal fun String.quoted(): String = "\"${replace("\"", "\\\"")}\""
