/*
 * Enumerates the four conditions that can block or fail a Wi-Fi scan.
 */
package com.dalmevia.corehub.data

enum class WifiScanIssue {
    WIFI_DISABLED,
    LOCATION_DISABLED,
    PERMISSION_DENIED,
    SCAN_FAILED
}
