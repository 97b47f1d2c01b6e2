/*
 * Bridges an Android text field into Compose: each finished edit is passed as a string to whatever
 * callback the State holds at that moment.
 */
package com.dalmevia.corehub.ui

import android.text.Editable
import android.text.TextWatcher
import androidx.compose.runtime.State

class CameraAddressTextWatcher(
    private val latestOnValueChange: State<(String) -> Unit>,
) : TextWatcher {
    override fun beforeTextChanged(
        s: CharSequence?,
        start: Int,
        count: Int,
        after: Int,
    ) = Unit

    override fun onTextChanged(
        s: CharSequence?,
        start: Int,
        before: Int,
        count: Int,
    ) = Unit

    override fun afterTextChanged(s: Editable?) {
        // A null Editable becomes an empty string.
        latestOnValueChange.value(s?.toString().orEmpty())
    }
}
