@file:JvmName("VehicleRepositoryKt")

package com.dalmevia.corehub.data

import com.dalmevia.corehub.model.Vehicle

/**
 * Reads the pair as (vehicle, scene version), in that order; a missing version reads as blank,
 * which the store skips.
 */
internal fun Pair<Vehicle, String?>.toMutationResult() =
    VehicleMutationResult(vehicle = first, sceneVersion = second.orEmpty())
