/*
 * Immutable scene record for a controller; apiId defaults to id.name lowercased, so a name of ABC
 * gives abc, unless set explicitly.
 */
package com.dalmevia.corehub.model

data class ControllerScene(
    val controllerId: String,
    val id: SceneId,
    val name: String,
    val subtitle: String,
    val symbol: String,
    val enabled: Boolean,
    val lastRun: String,
    val parameters: Map<String, String>,
    val steps: List<SceneStep>,
    val apiId: String = id.name.lowercase(),
    val version: String = "",
    val vehicleAccess: Boolean = false
)
