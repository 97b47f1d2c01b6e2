package com.dalmevia.corehub.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalmevia.corehub.model.CameraUnit
import com.dalmevia.corehub.model.ControllerUnit
import com.dalmevia.corehub.ui.theme.gold
import com.dalmevia.corehub.ui.theme.ink
import com.dalmevia.corehub.ui.theme.success
import com.dalmevia.corehub.ui.theme.textMuted
import com.dalmevia.corehub.ui.theme.textPrimary
import com.dalmevia.corehub.ui.theme.warning

// Garage card: camera preview with door state, the run-arrival button and the camera button.
@Composable
fun GarageCommandDeck(
    controller: ControllerUnit,
    camera: CameraUnit,
    active: Boolean,
    onRunArrival: () -> Unit,
    onOpenCamera: () -> Unit
) {
    // A null or blank activeScene means idle. Any non-blank scene name counts as running and locks
    // the arrival button below.
    val running = !controller.activeScene.isNullOrBlank()
    Box(
        Modifier
            .fillMaxWidth()
            .height(292.dp)
            .clip(RoundedCornerShape(29.dp))
            .background(Color(0xFF101210))
            .border(1.dp, gold.copy(alpha = .23f), RoundedCornerShape(29.dp))
    ) {
        // Box stacks children in order, so the preview goes first and the scrim and text draw over
        // it.
        HomeCameraPreview(controller, camera, active, Modifier.fillMaxSize())
        // Dark scrim over the bottom 164 of 292 dp keeps the light text readable on any camera
        // frame.
        Box(
            Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .height(164.dp)
                .background(Brush.verticalGradient(listOf(Color.Transparent, Color(0xB9090A09), Color(0xFB090A09))))
        )
        Column(Modifier.align(Alignment.BottomStart).fillMaxWidth().padding(16.dp)) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Bottom) {
                // weight(1f) gives the name column the leftover width, so long names ellipsize
                // instead of squeezing the door pill.
                Column(Modifier.weight(1f)) {
                    Text(controller.name, color = textPrimary, fontSize = 27.sp, fontWeight = FontWeight.Light)
                    Text(controller.location, color = textMuted, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
                Row(Modifier.clip(RoundedCornerShape(14.dp)).background(Color(0xCC171917)).padding(horizontal = 10.dp, vertical = 7.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Green only when doorState contains "关闭". Any other text, including empty,
                    // shows the warning colour.
                    Box(Modifier.size(7.dp).clip(CircleShape).background(if (controller.doorState.contains("关闭")) success else warning))
                    Spacer(Modifier.width(6.dp))
                    Text("门已${controller.doorState}", color = textPrimary, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                }
            }
            Spacer(Modifier.height(12.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(9.dp)) {
                // While running, the click is disabled so the arrival scene can't be started
                // twice, and the gold is dimmed to show that.
                Box(
                    Modifier.weight(1f).height(47.dp).clip(RoundedCornerShape(15.dp)).background(if (running) gold.copy(alpha = .46f) else gold).clickable(enabled = !running, onClick = onRunArrival),
                    contentAlignment = Alignment.Center
                ) {
                    Text(if (running) "正在执行 · ${controller.activeScene}" else "✦  开启归家", color = ink, fontWeight = FontWeight.Bold, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
                // The camera button stays clickable even while a scene runs.
                Box(Modifier.size(47.dp).clip(RoundedCornerShape(15.dp)).background(Color(0xE6212321)).border(1.dp, Color.White.copy(alpha = .08f), RoundedCornerShape(15.dp)).clickable(onClick = onOpenCamera), contentAlignment = Alignment.Center) {
                    Text("◎", color = textPrimary, fontSize = 23.sp)
                }
            }
        }
    }
}
