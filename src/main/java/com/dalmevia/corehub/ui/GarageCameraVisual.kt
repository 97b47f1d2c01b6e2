package com.dalmevia.corehub.ui

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import com.dalmevia.corehub.ui.theme.gold
import com.dalmevia.corehub.ui.theme.textDim

/**
 * A drawn still of a garage, shown where no live picture plays: the door with its panels, the
 * floor and a parked car. Offline, the picture turns grey and dark; online, the door is lit.
 */
@Composable
fun GarageCameraVisual(modifier: Modifier = Modifier, offline: Boolean) {
    val line = if (offline) textDim.copy(alpha = .55f) else gold.copy(alpha = .72f)
    val glow = if (offline) Color(0xFF111212) else Color(0xFF2A2418)
    Canvas(modifier) {
        val w = size.width
        val h = size.height
        drawRect(Brush.verticalGradient(listOf(glow, Color(0xFF0A0B0A))))
        // Floor: lines running from the door towards the viewer.
        val horizon = h * .62f
        for (i in 0..6) {
            val x = w * (i / 6f)
            drawLine(line.copy(alpha = line.alpha * .35f), Offset(w * .5f + (x - w * .5f) * .45f, horizon), Offset(x, h), strokeWidth = 1.5f)
        }
        drawLine(line.copy(alpha = line.alpha * .5f), Offset(0f, horizon), Offset(w, horizon), strokeWidth = 1.5f)
        // Door frame and its horizontal panels.
        val doorLeft = w * .27f
        val doorTop = h * .16f
        val doorSize = Size(w * .46f, horizon - doorTop)
        drawRoundRect(line.copy(alpha = line.alpha * .12f), Offset(doorLeft, doorTop), doorSize, CornerRadius(6f, 6f))
        drawRoundRect(line, Offset(doorLeft, doorTop), doorSize, CornerRadius(6f, 6f), style = Stroke(width = 3f))
        for (i in 1..4) {
            val y = doorTop + doorSize.height * i / 5f
            drawLine(line.copy(alpha = line.alpha * .6f), Offset(doorLeft + 6f, y), Offset(doorLeft + doorSize.width - 6f, y), strokeWidth = 2f)
        }
        // Roof line above the door.
        val roof = Path().apply {
            moveTo(w * .18f, doorTop - h * .01f)
            lineTo(w * .5f, h * .04f)
            lineTo(w * .82f, doorTop - h * .01f)
        }
        drawPath(roof, line, style = Stroke(width = 3f))
        // A parked car in front of the door: body, cabin and two wheels.
        val carTop = h * .70f
        val carLeft = w * .36f
        val carWidth = w * .28f
        drawRoundRect(line.copy(alpha = line.alpha * .85f), Offset(carLeft, carTop), Size(carWidth, h * .10f), CornerRadius(12f, 12f), style = Stroke(width = 3f))
        drawRoundRect(line.copy(alpha = line.alpha * .6f), Offset(carLeft + carWidth * .2f, carTop - h * .06f), Size(carWidth * .6f, h * .065f), CornerRadius(10f, 10f), style = Stroke(width = 2.5f))
        drawCircle(line, radius = h * .028f, center = Offset(carLeft + carWidth * .22f, carTop + h * .10f))
        drawCircle(line, radius = h * .028f, center = Offset(carLeft + carWidth * .78f, carTop + h * .10f))
        if (offline) {
            // A dark veil and a slash across the frame mark a picture that is not current.
            drawRect(Color.Black.copy(alpha = .35f))
            drawLine(textDim.copy(alpha = .45f), Offset(w * .42f, h * .30f), Offset(w * .58f, h * .50f), strokeWidth = 3f)
        }
    }
}
