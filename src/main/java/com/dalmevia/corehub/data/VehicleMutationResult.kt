/*
 * A center-returned vehicle plus the new scene version to apply.
 */
package com.dalmevia.corehub.data

import com.dalmevia.corehub.model.Vehicle

data class VehicleMutationResult(
    val vehicle: Vehicle,
    val sceneVersion: String
)
