package com.dalmevia.corehub.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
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
import com.dalmevia.corehub.model.ControllerScene
import com.dalmevia.corehub.ui.theme.gold
import com.dalmevia.corehub.ui.theme.goldBright
import com.dalmevia.corehub.ui.theme.ink
import com.dalmevia.corehub.ui.theme.textDim
import com.dalmevia.corehub.ui.theme.textPrimary

// Runs a scene from the command dock by passing its id to the callback.
private fun runSceneCommand(onRun: (String) -> Unit, scene: ControllerScene) {
    onRun(scene.id)
}

@Composable
private fun SceneDockItem(scene: ControllerScene, active: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // Clip comes before background, border and clickable so the fill, outline and ripple all
    // follow the rounded corners. Padding is applied last, so the whole tile stays tappable. Taps
    // are ignored when scene.enabled is false, even if the tile is active.
    Column(
        modifier = modifier
            .height(86.dp)
            .clip(RoundedCornerShape(17.dp))
            .background(if (active) gold.copy(alpha = .17f) else Color(0xFF20211F))
            .border(1.dp, if (active) gold.copy(alpha = .5f) else Color.White.copy(alpha = .045f), RoundedCornerShape(17.dp))
            .clickable(enabled = scene.enabled, onClick = onClick)
            .padding(horizontal = 5.dp, vertical = 9.dp),
        verticalArrangement = Arrangement.SpaceBetween,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // When active, the colours invert: a gold circle holds an ink symbol.
        Box(
            modifier = Modifier
                .size(34.dp)
                .clip(CircleShape)
                .background(if (active) gold else Color(0xFF2A2822)),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = scene.symbol,
                color = if (active) ink else goldBright,
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold
            )
        }

        // The name's colour follows enabled, not active. maxLines = 1 stops long names from
        // growing the fixed 86dp height.
        Text(
            text = scene.name,
            color = if (scene.enabled) textPrimary else textDim,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
        )
    }
}
