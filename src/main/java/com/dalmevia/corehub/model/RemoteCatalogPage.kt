package com.dalmevia.corehub.model

/**
 * Defaults describe an empty first page: no lists, total 0, offset 0, limit 24.
 */
data class RemoteCatalogPage(
    val catalogVersion: String,
    val categories: List<RemoteCatalogCategory> = emptyList(),
    val brands: List<RemoteCatalogBrand> = emptyList(),
    val remotes: List<RemoteCatalogRemote> = emptyList(),
    val total: Int = 0,
    val offset: Int = 0,
    val limit: Int = 24,
)
