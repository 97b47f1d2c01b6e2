@file:JvmName("VehicleRepositoryKt")

package com.dalmevia.corehub.data

import com.dalmevia.corehub.model.Vehicle

/**
 * Reads the pair as (vehicle, scene version), in that order.
 */
internal fun Pair<Vehicle, String>.toMutationResult() =
    VehicleMutationResult(vehicle = first, sceneVersion = second)
