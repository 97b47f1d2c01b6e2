/*
 * Invoking this marks its vehicle as pending deletion by writing it into the shared deleting
 * state.
 */
package com.dalmevia.corehub.ui

import androidx.compose.runtime.MutableState

import com.dalmevia.corehub.model.Vehicle

internal class DeleteVehicleAction(
    val vehicle: Vehicle,
    val deleting: MutableState<Vehicle?>,
) : () -> Unit {
    override operator fun invoke() {
        deleting.value = vehicle
    }
}
