/*
 * Lays out two fixed-width buttons at opposite ends of a full-width row and only forwards their
 * taps; it holds no state.
 */
package com.dalmevia.corehub.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Top row of the vehicle screen: back on the left, add on the right.
@Composable
internal fun VehicleAccessHeader(onBack: () -> Unit, onAdd: () -> Unit) {
    // SpaceBetween pins the buttons to the edges whatever the screen width.
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        SecondaryButton("‹ 返回", Modifier.width(92.dp), onClick = onBack)
        PrimaryButton("添加车辆", Modifier.width(116.dp), onClick = onAdd)
    }
}
