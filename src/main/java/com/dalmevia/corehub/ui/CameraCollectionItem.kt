package com.dalmevia.corehub.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.dalmevia.corehub.data.UIHSStore
import com.dalmevia.corehub.model.CameraUnit

private class CameraCollectionItem(
    private val store: UIHSStore,
    private val selected: CameraUnit?,
    private val selectedId: MutableState<String>,
) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        CameraCollectionPanel(
            cameras = store.cameras,
            selectedId = selected?.id.orEmpty(),
            onSelect = { selectedId.value = it },
        )
    }
}
