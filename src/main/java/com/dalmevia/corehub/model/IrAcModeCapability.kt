/*
 * Per-mode AC limits: speed and swing as integer bit values, a min-max temperature range, and an
 * unspecified-temperature flag.
 */
package com.dalmevia.corehub.model

data class IrAcModeCapability(
    val mode: String,
    val speedBits: Int,
    val swingBits: Int,
    val temperatureMin: Int,
    val temperatureMax: Int,
    val temperatureUnspecified: Boolean,
)
