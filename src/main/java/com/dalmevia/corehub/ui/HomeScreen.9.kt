package com.dalmevia.corehub.ui

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.Stroke
import com.dalmevia.corehub.ui.theme.GoldBright
import com.dalmevia.corehub.ui.theme.TextDim

// Draws a radar dial in a canvas using either the bright gold or the dim text
// colour, depending on whether the radar is active.
@Composable
private fun VehicleRadar(modifier: Modifier = Modifier, active: Boolean) {
    val colour = if (active) GoldBright else TextDim
    Canvas(modifier = modifier) {
        val c = Offset(size.width / 2f, size.height / 2f)
        // Radii scale with the shorter side so every ring fits; on a 200x100 canvas r is 100,
        // giving an outer radius of 46.
        val r = size.minDimension
        drawCircle(colour.copy(alpha = .17f), radius = r * .46f, center = c)
        drawCircle(colour.copy(alpha = .50f), radius = r * .31f, center = c, style = Stroke(width = 2f))
        drawCircle(colour, radius = r * .09f, center = c)
        // The end point scales width and height separately, so its angle follows the aspect ratio.
        drawLine(colour.copy(alpha = .75f), c, Offset(size.width * .86f, size.height * .22f), strokeWidth = 2f)
    }
}
