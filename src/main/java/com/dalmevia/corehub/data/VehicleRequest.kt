/*
 * Builds the string form fields sent to create a vehicle pass or to change one. Creation takes the
 * version from the scene, while a patch takes it from the vehicle. Both map the type through
 * apiValue. A patch carries either the details or the status, never both in one map.
 */
package com.dalmevia.corehub.data

import com.dalmevia.corehub.model.ControllerScene
import com.dalmevia.corehub.model.Vehicle
import com.dalmevia.corehub.model.VehicleStatus
import com.dalmevia.corehub.model.VehicleType

/**
 * buildMap keeps insertion order, so the fields come out as version, plate, name and type, then
 * the optional validity last.
 */
internal fun vehicleCreationFields(
    scene: ControllerScene,
    plate: String,
    name: String,
    type: VehicleType,
    validUntil: String?
): Map<String, String> = buildMap {
    put("scene_version", scene.version)
    put("plate_number", plate)
    put("name", name)
    put("type", type.apiValue())
    // On creation, a null or blank validUntil leaves the key out entirely.
    if (!validUntil.isNullOrBlank()) put("valid_until", validUntil)
}

internal fun vehiclePatchFields(vehicle: Vehicle, patch: VehiclePatch): Map<String, String> = buildMap {
    // The version comes from the vehicle itself, not from a scene.
    put("scene_version", vehicle.sceneVersion)
    when (patch) {
        is VehiclePatch.Details -> {
            put("plate_number", patch.plateNumber)
            put("name", patch.name)
            put("type", patch.type.apiValue())
            // Unlike creation, the key is always sent. Null or blank becomes an empty string.
            put("valid_until", patch.validUntil?.takeIf(String::isNotBlank) ?: "")
        }

        is VehiclePatch.Status -> put(
            "status",
            when (patch.status) {
                // The status strings are written inline here rather than through a helper. The
                // when is exhaustive over VehicleStatus, so a new status fails to compile until it
                // gets a string here.
                VehicleStatus.ENABLED -> "enabled"
                VehicleStatus.PAUSED -> "paused"
            }
        )
    }
}

/**
 * Lowercase wire values. A new VehicleType must be added here, or the when no longer compiles.
 */
private fun VehicleType.apiValue(): String = when (this) {
    VehicleType.RESIDENT -> "resident"
    VehicleType.VISITOR -> "visitor"
}
