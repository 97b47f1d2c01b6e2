/*
 * Immutable library catalog record; freqHz is nullable, and keyNames holds the entry's key names.
 */
package com.dalmevia.corehub.model

data class IrLibraryEntry(
    val id: String,
    val brand: String,
    val model: String,
    val category: String,
    val protocol: String,
    val freqHz: Long?,
    val keyNames: List<String>,
)
