/*
 * Immutable record of one activity entry, linked to a controller through controllerId.
 */
package com.dalmevia.corehub.model

data class ActivityItem(
    val id: String,
    val controllerId: String,
    val time: String,
    val title: String,
    val detail: String,
    val tone: String,
    val type: String = ""
)
