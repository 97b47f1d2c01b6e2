package com.dalmevia.corehub.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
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
import com.dalmevia.corehub.model.ControllerStatus
import com.dalmevia.corehub.model.ControllerUnit
import com.dalmevia.corehub.ui.theme.gold
import com.dalmevia.corehub.ui.theme.goldBright
import com.dalmevia.corehub.ui.theme.hairline
import com.dalmevia.corehub.ui.theme.success
import com.dalmevia.corehub.ui.theme.surface
import com.dalmevia.corehub.ui.theme.textMuted
import com.dalmevia.corehub.ui.theme.warning

// One chip per garage, scrolling sideways; the chosen garage is outlined in gold, the dot is
// green only for an online garage.
@Composable
internal fun GarageSwitcher(controllers: List<ControllerUnit>, selectedId: String, onSelect: (String) -> Unit) {
    Row(
        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        controllers.forEach { controller ->
            val selected = controller.id == selectedId
            Row(
                Modifier
                    .clip(RoundedCornerShape(16.dp))
                    .background(if (selected) Color(0xFF27231D) else surface)
                    .border(1.dp, if (selected) gold else hairline, RoundedCornerShape(16.dp))
                    .clickable { onSelect(controller.id) }
                    .padding(horizontal = 14.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Box(Modifier.size(7.dp).clip(CircleShape).background(if (controller.status == ControllerStatus.ONLINE) success else warning))
                Spacer(Modifier.width(8.dp))
                Text(
                    controller.name,
                    color = if (selected) goldBright else textMuted,
                    fontSize = 13.sp,
                    fontWeight = if (selected) FontWeight.Medium else FontWeight.Normal
                )
            }
        }
    }
}
