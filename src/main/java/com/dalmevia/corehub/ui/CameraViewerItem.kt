/*
 * Renders the viewer for one selected camera as a lazy-list item, sending reconnect to the store
 * and putting the camera into the shared editingCamera state on edit.
 */
package com.dalmevia.corehub.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.dalmevia.corehub.data.UIHSStore
import com.dalmevia.corehub.model.CameraUnit
import java.time.LocalTime
import java.time.format.DateTimeFormatter

internal class CameraViewerItem(
    private val selected: CameraUnit,
    private val store: UIHSStore,
    private val clock: MutableState<LocalTime>,
    private val editingCamera: MutableState<CameraUnit?>,
) {
    @Composable
    fun LazyItemScope.invoke() {
        CameraViewer(
            camera = selected,
            now = clock.value.format(
                DateTimeFormatter.ofPattern("HH:mm:ss"),
            ),
            onReconnect = {
                store.reconnectCamera(selected.id)
            },
            onEdit = {
                editingCamera.value = selected
            },
        )
    }
}
