/*
 * Catalog brand tied to a category through categoryId, with its remote count.
 */
package com.dalmevia.corehub.model

data class RemoteCatalogBrand(
    val id: Int,
    val name: String,
    val categoryId: Int,
    val remoteCount: Int,
)
