/*
 * Catalog key whose code may be null and whose supported flag defaults to true.
 */
package com.dalmevia.corehub.model

data class RemoteCatalogKey(
    val code: Int?,
    val name: String,
    val label: String,
    val kind: String,
    val supported: Boolean = true,
)
