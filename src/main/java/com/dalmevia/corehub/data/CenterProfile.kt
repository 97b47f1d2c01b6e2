package com.dalmevia.corehub.data

data class CenterProfile(
    val id: String,
    val name: String,
    val siteName: String = "",
    val serial: String = "",
    val address: String,
    val apiBaseUrl: String,
    val apiVersion: String = "1",
    val identityStable: Boolean = false,
    val customName: Boolean = false,
    val certificateSha256: String = ""
) {
    /**
     * Prefixes the site unless the name already contains it, e.g. "Home · Hub".
     */
    val displayName: String
        get() = if (siteName.isNotBlank() && !name.contains(siteName, ignoreCase = true)) "$siteName · $name" else name

    /**
     * Any one of these matching is enough. A blank serial never matches.
     */
    internal fun matches(endpoint: CenterEndpoint): Boolean =
        id == endpoint.id ||
            normalizeCenterApiBaseUrl(apiBaseUrl) == normalizeCenterApiBaseUrl(endpoint.apiBaseUrl) ||
            (serial.isNotBlank() && endpoint.serial.isNotBlank() && serial.equals(endpoint.serial, ignoreCase = true))
}
