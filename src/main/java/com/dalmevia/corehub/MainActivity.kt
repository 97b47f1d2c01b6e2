/*
 * Shows the app's Compose UI when the ViewModel's store is ready and healthy, and the local
 * storage error screen with a retry otherwise; setContent re-reads these states whenever Compose
 * recomposes.
 */
package com.dalmevia.corehub

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import com.dalmevia.corehub.data.UIHSStoreViewModel
import com.dalmevia.corehub.ui.LocalStorageErrorScreen
import com.dalmevia.corehub.ui.UIHSApp
import com.dalmevia.corehub.ui.theme.UIHSTheme

class MainActivity : ComponentActivity() {
    /**
     * The viewModels() delegate scopes the model to this activity, so the store and its error
     * flags survive recreation such as rotation instead of being rebuilt in onCreate.
     */
    private val storeModel: UIHSStoreViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            val store = storeModel.store
            // A store that hits a storage failure later sets localStorageError; the same retry
            // screen then replaces the app until reload builds a working store.
            if (store == null || storeModel.storageError || store.localStorageError) {
                LocalStorageErrorScreen(onRetry = storeModel::reload)
            } else {
                UIHSTheme { UIHSApp(store) }
            }
        }
    }
}
