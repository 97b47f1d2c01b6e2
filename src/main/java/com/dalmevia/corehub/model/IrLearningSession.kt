/*
 * Groups a remote's id and name with a key, its label and a kind, all held as strings.
 */
package com.dalmevia.corehub.model

data class IrLearningSession(
    val remoteId: String,
    val remoteName: String,
    val key: String,
    val label: String,
    val kind: String,
)
