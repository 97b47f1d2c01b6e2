/*
 * Lets a lazy list item render one access overview card from a controller and its vehicle counts,
 * which the invoke extension forwards unchanged.
 */
package com.dalmevia.corehub.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.dalmevia.corehub.model.ControllerUnit
import com.dalmevia.corehub.model.Vehicle

/**
 * Emits the access overview card for the selected controller and its vehicle counts.
 */
internal class AccessOverviewItem(
    val controller: ControllerUnit,
    val controllerVehicles: List<Vehicle>,
    val available: Int,
    val residents: Int,
    val visitors: Int,
    val attention: Int,
) {
    @Composable
    fun LazyItemScope.invoke() {
        // Total comes from the vehicle list size, while the other four counts arrive precomputed,
        // so nothing here checks they add up to it.
        AccessOverviewCard(
            name = controller.name,
            location = controller.location,
            status = controller.status,
            total = controllerVehicles.size,
            available = available,
            residents = residents,
            visitors = visitors,
            attention = attention,
        )
    }
}
