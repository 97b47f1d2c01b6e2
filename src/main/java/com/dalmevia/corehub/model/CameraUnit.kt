/*
 * Immutable camera record linked to a controller by controllerId; forceTcp defaults to true when
 * omitted.
 */
package com.dalmevia.corehub.model

data class CameraUnit(
    val id: String,
    val name: String,
    val location: String,
    val status: CameraStatus,
    val quality: String,
    val controllerId: String,
    val rtspUrl: String,
    val forceTcp: Boolean = true,
    val version: String = ""
)
