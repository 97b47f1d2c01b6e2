package com.dalmevia.corehub.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalmevia.corehub.model.ControllerScene
import com.dalmevia.corehub.model.SceneId
import com.dalmevia.corehub.ui.theme.goldBright
import com.dalmevia.corehub.ui.theme.hairline
import com.dalmevia.corehub.ui.theme.textPrimary

// Scene command dock: an eyebrow title, the active scene line, a link to open all scenes,
// and a row with the first four scenes.
@Composable
private fun SceneCommandDock(scenes: List<ControllerScene>, activeScene: String?, onRun: (SceneId) -> Unit, onOpenAll: () -> Unit) {
    // Clip comes before background so the gradient follows the rounded corners.
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(24.dp)).background(Brush.linearGradient(listOf(Color(0xFF171816), Color(0xFF111211)))).border(1.dp, hairline, RoundedCornerShape(24.dp)).padding(15.dp)) {
        Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
            Column {
                Eyebrow("一键生活")
                Spacer(Modifier.height(3.dp))
                // A null or blank activeScene shows the idle prompt instead of a running-scene
                // line.
                Text(if (activeScene.isNullOrBlank()) "现在想让家做什么？" else "$activeScene 正在执行", color = textPrimary, fontSize = 18.sp, fontWeight = FontWeight.Medium)
            }
            // Padding sits after clickable, so the vertical padding is part of the tap area.
            Text("更多生活模式  ›", color = goldBright, fontSize = 12.sp, fontWeight = FontWeight.Bold, modifier = Modifier.clickable(onClick = onOpenAll).padding(vertical = 8.dp))
        }
        Spacer(Modifier.height(13.dp))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.Top) {
            // Only the first four scenes show, each weighted equally so they split the row width.
            // A scene is marked selected when its name equals activeScene, so a null activeScene
            // selects none and two scenes sharing a name would both highlight.
            scenes.take(4).forEach { scene -> SceneDockItem(scene = scene, selected = scene.name == activeScene, modifier = Modifier.weight(1f), onClick = { onRun(scene.id) }) }
        }
    }
}
