/*
 * Renders the camera page header as a lazy-list item, showing the passed available count against
 * the store's total camera count.
 */
package com.dalmevia.corehub.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.dalmevia.corehub.data.UIHSStore

internal class CameraPageHeaderItem(
    private val available: Int,
    private val store: UIHSStore,
    private val addingCamera: MutableState<Boolean>,
) {
    @Composable
    fun LazyItemScope.invoke() {
        CameraPageHeader(
            onlineCount = available,
            cameraCount = store.cameras.size,
            onAddCamera = {
                addingCamera.value = true
            },
        )
    }
}
