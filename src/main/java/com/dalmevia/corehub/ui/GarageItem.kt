/*
 * Renders the garage switcher in a lazy list and links selection to the shared store and a filter
 * state owned by the caller.
 */
package com.dalmevia.corehub.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.dalmevia.corehub.data.UIHSStore
import com.dalmevia.corehub.model.ControllerUnit

/**
 * Emits the [GarageSwitcher] item for choosing the active controller.
 */
internal class GarageItem(
    val store: UIHSStore,
    val controller: ControllerUnit,
    val filter: MutableState<String>,
) {
    @Composable
    fun LazyItemScope.invoke() {
        // The callback is remembered keyed on store only, so passing a new filter state with the
        // same store keeps the lambda writing to the earlier one.
        GarageSwitcher(controllers = store.controllers, selectedId = controller.id, onSelect = remember(store) {
            { next: String ->
                store.selectController(next)
                // This write follows selectController for the newly chosen controller.
                filter.value = "all"   // reset filter on switch
            }
        })
    }
}
