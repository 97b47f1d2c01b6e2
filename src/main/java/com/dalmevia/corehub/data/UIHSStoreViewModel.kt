/*
 * Keeps one UIHSStore for the app, replacing it on reload and closing it when the view model is
 * cleared; a LocalStorageException during construction leaves store null and storageError true.
 */
package com.dalmevia.corehub.data

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel

class UIHSStoreViewModel(
    application: Application
) : AndroidViewModel(application) {
    var store by mutableStateOf<UIHSStore?>(null)
        private set
    var storageError by mutableStateOf(false)
        private set

    init {
        reload()
    }

    /**
     * The old store is closed before the new one is built, so its executors and handler callbacks
     * stop first.
     */
    fun reload() {
        store?.close()
        try {
            store = UIHSStore(getApplication())
            storageError = false
        } catch (e: LocalStorageException) {
            store = null
            storageError = true
        }
    }

    override fun onCleared() {
        store?.close()
        super.onCleared()
    }
}
