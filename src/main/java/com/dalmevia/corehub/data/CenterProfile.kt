/*
 * Holds a saved center record and reconciles it with endpoints found by discovery. matches treats
 * an endpoint as the same center when any of id, normalized base URL or non-blank serial agree;
 * mergeCenterProfile then updates the record while keeping user-owned fields, and toCenterProfile
 * builds a fresh record.
 */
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
     * Site "Lab" with name "Hub" shows "Lab · Hub"; name "Lab Hub" already contains the site and
     * stays as is.
     */
    val displayName: String
        get() = if (siteName.isNotBlank() && !name.contains(siteName, ignoreCase = true)) "$siteName · $name" else name

    internal fun matches(endpoint: CenterEndpoint): Boolean =
        id == endpoint.id ||
            normalizeCenterApiBaseUrl(apiBaseUrl) == normalizeCenterApiBaseUrl(endpoint.apiBaseUrl) ||
            (serial.isNotBlank() && endpoint.serial.isNotBlank() && serial.equals(endpoint.serial, ignoreCase = true))
}

internal fun mergeCenterProfile(existing: CenterProfile, endpoint: CenterEndpoint): CenterProfile = CenterProfile(
    id = if (endpoint.identityStable || !existing.identityStable) endpoint.id else existing.id,
    name = if (existing.customName) existing.name else endpoint.displayName,
    siteName = endpoint.siteName.ifBlank { existing.siteName },
    serial = endpoint.serial.ifBlank { existing.serial.takeUnless { it.startsWith("tls-", ignoreCase = true) }.orEmpty() },
    address = endpoint.displayAddress,
    apiBaseUrl = endpoint.apiBaseUrl,
    apiVersion = endpoint.apiVersion,
    identityStable = existing.identityStable || endpoint.identityStable,
    customName = existing.customName,
    certificateSha256 = existing.certificateSha256
)

internal fun CenterEndpoint.toCenterProfile(): CenterProfile = CenterProfile(
    id = id,
    name = displayName,
    siteName = siteName,
    serial = serial,
    address = displayAddress,
    apiBaseUrl = apiBaseUrl,
    apiVersion = apiVersion,
    identityStable = identityStable
)
