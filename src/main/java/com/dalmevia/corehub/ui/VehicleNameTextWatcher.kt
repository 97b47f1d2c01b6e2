/*
 * Passes a text field's edits back to a callback, but only when the text differs from the current
 * value.
 */
package com.dalmevia.corehub.ui

import android.text.Editable
import android.text.TextWatcher
import androidx.compose.runtime.State

internal class VehicleNameTextWatcher(
    private val value: String,
    private val latestOnValueChange: State<(String) -> Unit>,
) : TextWatcher {
    override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) = Unit

    override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) = Unit

    override fun afterTextChanged(s: Editable?) {
        val next = s?.toString().orEmpty()
        // A null Editable is reported as an empty string, and the callback is read from State at
        // call time.
        if (next != value) latestOnValueChange.value(next)
    }
}
