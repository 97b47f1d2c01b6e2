package com.dalmevia.corehub.model

/**
 * Defaults describe an empty first page: no lists, total 0, offset 0, limit 24. categoryId and
 * brandId are the filter ids the reply echoes back, null when it echoes none.
 */
data class RemoteCatalogPage(
    val catalogVersion: String,
    val categories: List<RemoteCatalogCategory> = emptyList(),
    val brands: List<RemoteCatalogBrand> = emptyList(),
    val remotes: List<RemoteCatalogRemote> = emptyList(),
    val total: Int = 0,
    val offset: Int = 0,
    val limit: Int = 24,
    val categoryId: Int? = null,
    val brandId: Int? = null,
)
