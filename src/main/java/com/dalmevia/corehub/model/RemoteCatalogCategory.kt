/*
 * Catalog category record with id, name, and brand and remote counts.
 */
package com.dalmevia.corehub.model

data class RemoteCatalogCategory(
    val id: Int,
    val name: String,
    val brandCount: Int,
    val remoteCount: Int,
)
