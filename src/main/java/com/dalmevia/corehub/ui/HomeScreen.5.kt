package com.dalmevia.corehub.ui

import androidx.compose.foundation.Spacer
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalmevia.corehub.model.ControllerUnit
import com.dalmevia.corehub.ui.theme.goldBright
import com.dalmevia.corehub.ui.theme.hairline
import com.dalmevia.corehub.ui.theme.surface
import com.dalmevia.corehub.ui.theme.success
import com.dalmevia.corehub.ui.theme.textDim
import com.dalmevia.corehub.ui.theme.textMuted
import com.dalmevia.corehub.ui.theme.textPrimary
import com.dalmevia.corehub.ui.theme.warning

// Garage snapshot panel: door state, environment, availability and connection metrics
// laid out in one row, separated by thin dividers.
@Composable
fun GarageSnapshot(controller: ControllerUnit, availableVehicles: Int, centerConnected: Boolean) {
    // Only a door state containing "关闭" gets the success colour; any other text, including an
    // empty one, shows as a warning.
    val doorColor = if ("关闭" in controller.doorState) success else warning
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(21.dp))
            .background(surface)
            .border(1.dp, hairline, RoundedCornerShape(21.dp))
            .padding(horizontal = 8.dp, vertical = 13.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        SnapshotMetric("车库门", controller.doorState, doorColor, Modifier.weight(1f))
        SnapshotDivider()
        // The weights sum to 4, so the environment column gets 1.18/4, about 29.5%, of the width
        // left after padding and dividers. It is the widest because its value joins two readings.
        SnapshotMetric("环境", "${controller.temperature}° · ${controller.humidity}%", textPrimary, Modifier.weight(1.18f))
        SnapshotDivider()
        // Zero or negative availability switches to the warning colour.
        SnapshotMetric("通行", "$availableVehicles 辆可用", if (availableVehicles > 0) goldBright else warning, Modifier.weight(1f))
        SnapshotDivider()
        SnapshotMetric("连接", if (centerConnected) "实时" else "本地", if (centerConnected) success else textMuted, Modifier.weight(0.82f))
    }
}

/**
 * The RowScope receiver means this can only be called inside a Row.
 */
@Composable
private fun RowScope.SnapshotMetric(label: String, value: String, valueColor: Color, modifier: Modifier = Modifier) {
    Column(modifier = modifier, horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top) {
        Text(label, color = textDim, fontSize = 9.sp)
        Spacer(Modifier.height(4.dp))
        // maxLines = 1 keeps every metric to one line so columns stay level beside the
        // fixed-height dividers. Longer values are cut off.
        Text(value, color = valueColor, fontSize = 11.sp, fontWeight = FontWeight.Bold, maxLines = 1)
    }
}

@Composable
private fun SnapshotDivider() {
    Box(
        modifier = Modifier
            .width(1.dp)
            .height(25.dp)
            .background(hairline)
    )
}
