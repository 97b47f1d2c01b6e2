package com.dalmevia.corehub.data

import com.dalmevia.corehub.model.ControllerScene
import com.dalmevia.corehub.model.Vehicle
import com.dalmevia.corehub.model.VehicleStatus
import com.dalmevia.corehub.model.VehicleType

/**
 * Each mutation returns the changed vehicle with the scene version it produced. delete returns
 * nothing.
 */
interface VehicleRepository {
    fun create(
        scene: ControllerScene, plate: String, name: String,
        type: VehicleType, validUntil: String?
    ): VehicleMutationResult

    fun update(
        vehicle: Vehicle, plate: String, name: String,
        type: VehicleType, validUntil: String?
    ): VehicleMutationResult

    fun setStatus(vehicle: Vehicle, status: VehicleStatus): VehicleMutationResult
    fun delete(vehicle: Vehicle)
}

/**
 * Reads the pair as (vehicle, scene version), in that order; a missing version reads as blank,
 * which the store skips.
 */
internal fun Pair<Vehicle, String?>.toMutationResult() =
    VehicleMutationResult(vehicle = first, sceneVersion = second.orEmpty())
