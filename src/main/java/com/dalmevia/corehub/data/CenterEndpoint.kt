/*
 * Turns a discovered service record (host, port, attribute map) or a typed URL into a
 * CenterEndpoint with an id and an API base URL. parseCenterEndpoint and normalizeCenterApiBaseUrl
 * share the private path, host and URL builders. On bad input, parseCenterEndpoint returns null
 * and normalizeCenterApiBaseUrl returns an empty string instead of throwing.
 */
package com.dalmevia.corehub.data

import java.net.URL
import java.util.Locale

const val CENTER_SERVICE_TYPE = "_uihs-home-center._tcp."

const val DEFAULT_CENTER_PORT = 8081

const val DEFAULT_CENTER_API_PATH = "/api"

data class CenterEndpoint(
    val id: String,
    val identityStable: Boolean,
    val serviceName: String,
    val displayName: String,
    val siteName: String,
    val serial: String,
    val hostAddress: String,
    val port: Int,
    val scheme: String,
    val apiPath: String,
    val apiVersion: String,
    val apiBaseUrl: String
) {
    /**
     * IPv6 hosts come out bracketed, e.g. "[fe80::1]:8081".
     */
    val displayAddress: String get() = "${hostForUrl(hostAddress)}:$port"
}

fun parseCenterEndpoint(
    serviceName: String,
    hostAddress: String,
    port: Int,
    attributes: Map<String, String>
): CenterEndpoint? {
    val host = hostAddress.trim().removePrefix("/").takeIf { it.isNotBlank() } ?: return null
    val validPort = port.takeIf { it in 1..65535 } ?: return null
    // Keys match without regard to case and treat '-' as '_', so "API-Path" is read as "api_path".
    val normalizedAttributes = attributes.mapKeys { (key, _) ->
        key.trim().lowercase(Locale.ROOT).replace('-', '_')
    }

    // First non-blank value among the given attribute keys, or "" if none.
    fun attr(vararg names: String): String =
        names.asSequence()
            .map { name -> normalizedAttributes[name].orEmpty().trim() }
            .firstOrNull { value -> value.isNotBlank() }
            .orEmpty()

    // Without an explicit scheme attribute, the scheme is inferred from the port.
    val scheme = attr("scheme").lowercase(Locale.ROOT)
        .takeIf { value -> value == "http" || value == "https" }
        ?: when (validPort) {
            8080, 8444 -> "https"
            else -> "http"
        }
    // A missing path or "/" gives "/api", and "v2/" gives "/v2".
    val apiPath = normalizeCenterApiPath(attr("path", "api_path"))
    val apiVersion = attr("version", "api_version").ifBlank { "1" }
    val serviceLabel = serviceName.trim().ifBlank { "UIHS Home Center" }
    // An explicit center id wins over the serial. Serial "AB 12/x" gives id "center:ab-12-x".
    // Without either, the id is built from service name, host and port, and identityStable is
    // false.
    val explicitCenterId = attr("center_id", "device_id", "uuid", "")
    val serial = attr("serial", "serial_number")
    val identitySource = explicitCenterId.ifBlank { serial }
    val stableId = identitySource.takeIf { it.isNotBlank() }
        ?.let { source -> "center:${normalizeIdentity(source)}" }
        ?: "endpoint:${serviceLabel.lowercase(Locale.ROOT)}|${host.lowercase(Locale.ROOT)}|$validPort"
    val displayName = attr("display_name", "name")
        .ifBlank { serviceLabel }
    val siteName = attr("site_name", "site", "location")
    val baseUrl = buildCenterApiBaseUrl(scheme, host, validPort, apiPath)

    return CenterEndpoint(
        id = stableId,
        identityStable = identitySource.isNotBlank(),
        serviceName = serviceLabel,
        displayName = displayName,
        siteName = siteName,
        serial = serial,
        hostAddress = host,
        port = validPort,
        scheme = scheme,
        apiPath = apiPath,
        apiVersion = apiVersion,
        apiBaseUrl = baseUrl
    )
}

fun normalizeCenterApiBaseUrl(value: String): String {
    val raw = value.trim().trimEnd('/')
    if (raw.isBlank()) return ""
    // A malformed URL or any scheme other than http or https yields "". A URL with no port keeps
    // none, because URL.port is then -1.
    return runCatching {
        val url = URL(raw)
        val scheme = url.protocol.lowercase(Locale.ROOT)
        if (scheme != "http" && scheme != "https") return@runCatching ""
        // URL.host keeps the brackets of IPv6 literals, so they are removed here and hostForUrl
        // adds them back.
        val host = url.host.removePrefix("[").removeSuffix("]")
        if (host.isBlank()) return@runCatching ""
        val apiPath = normalizeCenterApiPath(url.path)
        buildCenterApiBaseUrl(
            scheme = scheme,
            host = host,
            port = url.port,
            apiPath = apiPath
        )
    }.getOrDefault("")
}

fun manualCenterApiBaseUrl(ipv4Address: String): String =
    buildCenterApiBaseUrl("http", ipv4Address.trim(), DEFAULT_CENTER_PORT, DEFAULT_CENTER_API_PATH)

/**
 * URLs that differ only in a trailing slash or letter case get the same id.
 */
fun endpointCenterId(apiBaseUrl: String): String =
    "endpoint:${normalizeCenterApiBaseUrl(apiBaseUrl).lowercase(Locale.ROOT)}"

private fun normalizeCenterApiPath(value: String?): String {
    val path = value.orEmpty().trim()
    if (path.isBlank() || path == "/") return DEFAULT_CENTER_API_PATH
    val withLeadingSlash = if (path.startsWith('/')) path else "/$path"
    return withLeadingSlash.trimEnd('/').ifBlank { DEFAULT_CENTER_API_PATH }
}

private fun buildCenterApiBaseUrl(scheme: String, host: String, port: Int, apiPath: String): String {
    val hostPart = hostForUrl(host)
    // A zero or negative port adds no ":port" part.
    val portPart = port.takeIf { it > 0 }?.let { ":$it" }.orEmpty()
    return "$scheme://$hostPart$portPart$apiPath"
}

// IPv6 hosts are bracketed, with the zone separator '%' percent-encoded.
private fun hostForUrl(host: String): String {
    // "fe80::1%wlan0" becomes "[fe80::1%25wlan0]". A host without ':' is returned bare.
    val bare = host.trim().removePrefix("[").removeSuffix("]")
    return if (':' in bare) {
        "[${bare.replace("%", "%25")}]"
    } else {
        bare
    }
}

/**
 * Each run of non-alphanumeric characters becomes a single '-', and dashes at the ends are
 * removed. A value made only of symbols becomes "unknown".
 */
private fun normalizeIdentity(value: String): String =
    value.trim().lowercase(Locale.ROOT)
        .replace(Regex("[^a-z0-9]+"), "-")
        .trim('-')
        .ifBlank { "unknown" }
