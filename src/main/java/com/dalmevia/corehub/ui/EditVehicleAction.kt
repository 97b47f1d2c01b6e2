package com.dalmevia.corehub.ui

import androidx.compose.runtime.MutableState

import com.dalmevia.corehub.model.Vehicle

/**
 * Opens the form with this vehicle as its non-null edit target.
 */
internal class EditVehicleAction(
    val vehicle: Vehicle,
    val editingDelegate: MutableState<Vehicle?>,
    val formOpenDelegate: MutableState<Boolean>,
) : Function0<Unit> {
    override operator fun invoke() {
        editingDelegate.value = vehicle
        formOpenDelegate.value = true
        return Unit
    }
}
