/*
 * Immutable value type with nine fields; being a data class, it gets equality and copy over all of
 * them.
 */
package com.dalmevia.corehub.ui

internal data class GatewayOption(
    val id: String,
    val name: String,
    val siteName: String,
    val serial: String,
    val address: String,
    val detail: String,
    val apiBaseUrl: String,
    val apiVersion: String,
    val identityStable: Boolean,
)
