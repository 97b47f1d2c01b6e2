/*
 * Renders the vehicle access header in a lazy list and turns its add action into writes to two
 * caller-owned states.
 */
package com.dalmevia.corehub.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.dalmevia.corehub.model.Vehicle

/**
 * Emits the [VehicleAccessHeader] item; adding clears the edited vehicle and
 * opens the form.
 */
internal class VehicleAccessItem(
    val onBack: () -> Unit,
    val editing: MutableState<Vehicle?>,
    val formOpen: MutableState<Boolean>,
) {
    @Composable
    fun LazyItemScope.invoke() {
        VehicleAccessHeader(
            onBack = onBack,
            onAdd = remember {
                {
                    editing.value = null
                    formOpen.value = true
                }
            },
        )
    }
}
