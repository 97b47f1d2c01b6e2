package com.dalmevia.corehub.data

import kotlin.text.startsWith

/**
 * Keeps a stable id over an unstable one, a custom name and the stored certificate; identityStable
 * never reverts. Blank site or serial fall back to stored values, except serials starting "tls-".
 */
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
