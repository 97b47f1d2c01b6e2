package com.dalmevia.corehub.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalmevia.corehub.model.Vehicle
import com.dalmevia.corehub.ui.theme.goldBright
import com.dalmevia.corehub.ui.theme.hairline
import com.dalmevia.corehub.ui.theme.textDim
import com.dalmevia.corehub.ui.theme.textMuted
import com.dalmevia.corehub.ui.theme.textPrimary

// Card summarising vehicle access: up to two plates of the vehicles that may enter, plus registered and visitor counts.
@Composable
private fun VehicleAccessSummary(vehicles: List<Vehicle>, availableVehicles: List<Vehicle>, visitors: Int, onOpen: () -> Unit) {
    val available = availableVehicles.size
    // Only the first two plates are listed, joined with " · ". An empty list joins to an empty
    // string, so ifBlank swaps in the no-valid-pass text rather than leaving a blank line.
    val active = availableVehicles.take(2).joinToString(" · ") { it.plateNumber }.ifBlank { "暂无有效通行凭证" }
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(24.dp))
            .background(Color(0xFF171715))
            .border(1.dp, hairline, RoundedCornerShape(24.dp))
            .clickable(onClick = onOpen)
            .padding(18.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(Modifier.size(50.dp).clip(RoundedCornerShape(17.dp)).background(Color(0xFF28231A)), contentAlignment = Alignment.Center) {
            // The radar's flag is true only when at least one vehicle may enter.
            VehicleRadar(Modifier.size(32.dp), available > 0)
        }
        Spacer(Modifier.width(14.dp))
        // weight(1f) makes this column take the leftover width, keeping the chevron pinned to the
        // right edge.
        Column(Modifier.weight(1f)) {
            Eyebrow("车辆通行")
            Spacer(Modifier.height(4.dp))
            Text("$available 辆车可直接进入", fontSize = 19.sp, fontWeight = FontWeight.Bold, color = textPrimary)
            Spacer(Modifier.height(3.dp))
            Text(active, fontSize = 11.sp, color = textMuted, maxLines = 2, overflow = TextOverflow.Ellipsis, lineHeight = 16.sp)
            // This counts every registered vehicle, so it can exceed the available figure shown
            // above.
            Text("${vehicles.size} 辆登记 · $visitors 辆访客", fontSize = 10.sp, color = textDim)
        }
        Text("›", color = goldBright, fontSize = 29.sp, fontWeight = FontWeight.Light)
    }
}
