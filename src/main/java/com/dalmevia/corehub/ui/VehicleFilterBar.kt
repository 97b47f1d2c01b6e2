/*
 * Draws one chip per filter from a fixed list of five, highlights the chip whose id equals
 * selected, and reports a tapped chip's id through onSelect. The selection and the counts live
 * with the caller, so the bar redraws only from what it is passed.
 */
package com.dalmevia.corehub.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalmevia.corehub.ui.theme.gold
import com.dalmevia.corehub.ui.theme.goldBright
import com.dalmevia.corehub.ui.theme.hairline
import com.dalmevia.corehub.ui.theme.surface
import com.dalmevia.corehub.ui.theme.textMuted

// Filter chips with their counts; the ids are the ones VehiclesScreen filters by.
@Composable
internal fun VehicleFilterBar(
    selected: String,
    total: Int,
    available: Int,
    residents: Int,
    visitors: Int,
    attention: Int,
    onSelect: (String) -> Unit,
) {
    // The order here is the order on screen; a selected value that matches none of these ids
    // leaves every chip unhighlighted.
    val options = listOf(
        VehicleFilterOption("all", "全部", total),
        VehicleFilterOption("available", "可通行", available),
        VehicleFilterOption("resident", "住户", residents),
        VehicleFilterOption("visitor", "访客", visitors),
        VehicleFilterOption("attention", "需处理", attention),
    )
    // Scrolls sideways instead of squeezing the chips when they are wider than the screen.
    Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        options.forEach { option ->
            val active = option.id == selected
            Text(
                "${option.label} ${option.count}",
                Modifier
                    .clip(RoundedCornerShape(14.dp))
                    .background(if (active) Color(0xFF27231D) else surface)
                    .border(1.dp, if (active) gold else hairline, RoundedCornerShape(14.dp))
                    .clickable { onSelect(option.id) }
                    .padding(horizontal = 13.dp, vertical = 8.dp),
                color = if (active) goldBright else textMuted,
                fontSize = 12.sp,
                fontWeight = if (active) FontWeight.Medium else FontWeight.Normal
            )
        }
    }
}
