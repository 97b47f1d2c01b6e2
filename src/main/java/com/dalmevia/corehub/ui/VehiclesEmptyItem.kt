/*
 * Shows the empty-list placeholder as a lazy list item and wires its two actions: one opens a
 * blank form for a new vehicle, the other resets the filter to "all".
 */
package com.dalmevia.corehub.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.dalmevia.corehub.model.Vehicle

@Composable
internal fun LazyItemScope.VehiclesEmptyItem(
    controllerVehicles: List<Vehicle>,
    filter: MutableState<String>,
    editing: MutableState<Vehicle?>,
    formOpen: MutableState<Boolean>,
) {
    EmptyVehicleState(
        // true when there are vehicles at all, so the empty list comes from the filter
        controllerVehicles.isNotEmpty(),
        filter.value,
        remember(editing, formOpen) {
            {
                // Clearing editing first makes the form open blank instead of keeping a previously
                // edited vehicle.
                editing.value = null
                formOpen.value = true
            }
        },
        remember(filter) {
            { filter.value = "all" }
        },
    )
}
