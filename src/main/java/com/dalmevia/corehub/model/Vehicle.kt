/*
 * One vehicle tied to a controller; validUntil may be null, and the scene fields default to empty.
 */
package com.dalmevia.corehub.model

data class Vehicle(
    val id: String,
    val controllerId: String,
    val plateNumber: String,
    val name: String,
    val type: VehicleType,
    val status: VehicleStatus,
    val validUntil: String? = null,
    val sceneId: String = "",
    val sceneVersion: String = ""
)
