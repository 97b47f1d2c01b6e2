/*
 * Renders the camera collection panel as a lazy-list item, and turns a tap into a write of the
 * tapped id to the shared selectedId state.
 */
package com.dalmevia.corehub.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.dalmevia.corehub.data.UIHSStore
import com.dalmevia.corehub.model.CameraUnit

internal class CameraCollectionItem(
    private val store: UIHSStore,
    private val selected: CameraUnit?,
    private val selectedId: MutableState<String>,
) {
    @Composable
    fun LazyItemScope.invoke() {
        CameraCollectionPanel(
            cameras = store.cameras,
            selectedId = selected?.id.orEmpty(),
            onSelect = { selectedId.value = it },
        )
    }
}
