/*
 * Draws the overview card for one garage controller: a header with its location, name and status,
 * a large available-over-total line, and a row of three counts. The caller supplies every number
 * already counted, and the card only formats and colours them. The status goes through two
 * matching whens, one for its label and one for its colour.
 */
package com.dalmevia.corehub.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalmevia.corehub.model.ControllerStatus
import com.dalmevia.corehub.ui.theme.danger
import com.dalmevia.corehub.ui.theme.goldBright
import com.dalmevia.corehub.ui.theme.success
import com.dalmevia.corehub.ui.theme.textDim
import com.dalmevia.corehub.ui.theme.textPrimary
import com.dalmevia.corehub.ui.theme.warning

// Totals of the selected garage's passes: how many may enter now, then residents, visitors and
// the passes needing attention.
@Composable
internal fun AccessOverviewCard(
    name: String,
    location: String,
    status: ControllerStatus,
    total: Int,
    available: Int,
    residents: Int,
    visitors: Int,
    attention: Int,
) {
    UIHSCard(Modifier.fillMaxWidth()) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // Weight 1 lets the name column take the remaining width, so a long name is cut with
            // an ellipsis instead of pushing the status label off the row.
            Column(Modifier.weight(1f)) {
                Eyebrow(location)
                Spacer(Modifier.height(4.dp))
                Text(name, color = textPrimary, fontSize = 20.sp, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            Text(controllerStatusLabel(status), color = controllerStatusColor(status), fontSize = 12.sp, fontWeight = FontWeight.Medium)
        }
        Spacer(Modifier.height(14.dp))
        // The headline turns to the warning colour only when no pass may enter; for example "0 /
        // 12" is drawn in warning, while "3 / 12" stays gold.
        Text("$available / $total 辆可通行", color = if (available > 0) goldBright else warning, fontSize = 24.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(12.dp))
        Row(Modifier.fillMaxWidth()) {
            // The three metrics get equal weight, so each takes a third of the row whatever its
            // number's length.
            OverviewMetric("住户", residents, textPrimary, Modifier.weight(1f))
            OverviewMetric("访客", visitors, textPrimary, Modifier.weight(1f))
            // Only a non-zero attention count takes the warning colour.
            OverviewMetric("需处理", attention, if (attention > 0) warning else textPrimary, Modifier.weight(1f))
        }
    }
}

@Composable
private fun OverviewMetric(label: String, value: Int, valueColor: Color, modifier: Modifier) {
    Column(modifier) {
        Text(label, color = textDim, fontSize = 10.sp)
        Text("$value", color = valueColor, fontSize = 17.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * Both this when and the colour when below are exhaustive over ControllerStatus. A new status
 * fails to compile until it gets both a label and a colour.
 */
private fun controllerStatusLabel(status: ControllerStatus): String = when (status) {
    ControllerStatus.ONLINE -> "在线"
    ControllerStatus.WARNING -> "需注意"
    ControllerStatus.OFFLINE -> "离线"
}

private fun controllerStatusColor(status: ControllerStatus): Color = when (status) {
    ControllerStatus.ONLINE -> success
    ControllerStatus.WARNING -> warning
    ControllerStatus.OFFLINE -> danger
}
