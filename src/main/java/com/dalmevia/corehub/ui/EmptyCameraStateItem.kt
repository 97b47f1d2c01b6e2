/*
 * Renders the empty-camera placeholder as a lazy-list item; its add action only sets the shared
 * addingCamera flag to true.
 */
package com.dalmevia.corehub.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class EmptyCameraStateItem(
    private val addingCamera: MutableState<Boolean>,
) {
    @Composable
    fun LazyItemScope.invoke() {
        EmptyCameraState(
            onAddCamera = { addingCamera.value = true },
        )
    }
}
