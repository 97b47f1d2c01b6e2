package com.dalmevia.corehub.data

import java.net.URL

/**
 * Any single match counts: equal id, equal normalized URL, or equal non-blank serials ignoring
 * case.
 */
private fun CenterProfile.sameCenter(
    other: CenterProfile
): Boolean =
    id == other.id ||
        normalizeCenterApiBaseUrl(apiBaseUrl) == normalizeCenterApiBaseUrl(other.apiBaseUrl) ||
        (serial.isNotBlank() && other.serial.isNotBlank() && serial.equals(other.serial, ignoreCase = true))

private fun centerAddress(
    apiBaseUrl: String
): String =
    runCatching {
        val url = URL(normalizeCenterApiBaseUrl(apiBaseUrl))
        // Brackets around IPv6 hosts are dropped; port is -1 when absent, so it is omitted.
        val host = url.host.removePrefix("[").removeSuffix("]")
        if (url.port > 0) "$host:${url.port}" else host
    }.getOrDefault("")
