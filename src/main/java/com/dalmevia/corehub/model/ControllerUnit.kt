/*
 * Immutable value type snapshotting one controller's identity, status, sensor readings and ports;
 * activeScene is null unless supplied.
 */
package com.dalmevia.corehub.model

data class ControllerUnit(
    val id: String,
    val name: String,
    val location: String,
    val serial: String,
    val status: ControllerStatus,
    val temperature: Double,
    val humidity: Int,
    val doorState: String,
    val lightLevel: Int,
    val activeScene: String? = null,
    val runtime: String,
    val ports: List<Port>,
)
