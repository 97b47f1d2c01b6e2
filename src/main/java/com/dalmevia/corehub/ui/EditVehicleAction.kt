/*
 * Invoking this opens the form on one vehicle: it first stores the vehicle as the one being
 * edited, then sets the form open.
 */
package com.dalmevia.corehub.ui

import androidx.compose.runtime.MutableState

import com.dalmevia.corehub.model.Vehicle

internal class EditVehicleAction(
    val vehicle: Vehicle,
    val editing: MutableState<Vehicle?>,
    val formOpen: MutableState<Boolean>,
) : () -> Unit {
    override operator fun invoke() {
        editing.value = vehicle
        formOpen.value = true
    }
}
