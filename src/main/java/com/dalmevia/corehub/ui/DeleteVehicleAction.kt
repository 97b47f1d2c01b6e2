package com.dalmevia.corehub.ui

import androidx.compose.runtime.MutableState

import com.dalmevia.corehub.model.Vehicle

/**
 * Only marks this vehicle as pending deletion. Nothing is removed here.
 */
internal class DeleteVehicleAction(
    val vehicle: Vehicle,
    val deletingDelegate: MutableState<Vehicle?>,
) : Function0<Unit> {
    override operator fun invoke() {
        deletingDelegate.value = vehicle
        return Unit
    }
}
