/*
 * Immutable AC settings: a power flag, an integer temperature, and mode, fan speed and swing as
 * strings.
 */
package com.dalmevia.corehub.model

data class IrAcState(
    val power: Boolean,
    val temperature: Int,
    val mode: String,
    val fanSpeed: String,
    val swing: String,
)
