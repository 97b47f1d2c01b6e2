package com.dalmevia.corehub.model

/**
 * A remote from the catalog: its identity, brand and category, an optional
 * carrier frequency, and its keys.
 */
data class RemoteCatalogRemote(
    val id: String,
    val name: String,
    val model: String,
    val brand: String,
    val categoryId: Int,
    val category: String,
    val brandId: Int,
    val frequencyHz: Long? = null,
    val keys: List<RemoteCatalogKey> = emptyList(),
)
