package com.dalmevia.corehub.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.dalmevia.corehub.model.Vehicle

@Composable
internal fun LazyItemScope.VehiclesEmptyItem(
    controllerVehicles: List<Vehicle>,
    filterDelegate: MutableState<String>,
    editingDelegate: MutableState<Vehicle?>,
    formOpenDelegate: MutableState<Boolean>,
) {
    // The last callback resets the filter to "all", which reveals every vehicle when the filter
    // alone emptied the list.
    EmptyVehicleState(
        // true when there are vehicles at all, so the empty list comes from the filter
        controllerVehicles.isNotEmpty(),
        filterDelegate.value,
        remember(editingDelegate, formOpenDelegate) {
            {
                // Clears any earlier edit target so the form opens for a new vehicle.
                editingDelegate.value = null
                formOpenDelegate.value = true
            }
        },
        remember(filterDelegate) {
            { filterDelegate.value = "all" }
        },
    )
}
