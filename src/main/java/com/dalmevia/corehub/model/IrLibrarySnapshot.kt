/*
 * All fields have defaults, so IrLibrarySnapshot() gives an empty, non-writable snapshot at
 * version 0.
 */
package com.dalmevia.corehub.model

data class IrLibrarySnapshot(
    val version: Int = 0,
    val writable: Boolean = false,
    val remotes: List<IrRemote> = emptyList(),
    val entries: List<IrLibraryEntry> = emptyList(),
)
