/*
 * Immutable button record; usesAcState is the only field with a default, false.
 */
package com.dalmevia.corehub.model

data class IrRemoteButton(
    val key: String,
    val label: String,
    val kind: String,
    val hasSignal: Boolean,
    val source: String,
    val usesAcState: Boolean = false,
)
