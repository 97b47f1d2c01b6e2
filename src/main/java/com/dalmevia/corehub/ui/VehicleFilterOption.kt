/*
 * Holds one filter choice with its identifier, display label and item count.
 */
package com.dalmevia.corehub.ui

internal data class VehicleFilterOption(
    val id: String,
    val label: String,
    val count: Int
)
