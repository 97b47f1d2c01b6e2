/*
 * Defines a dark color palette as top-level colors, maps some of them into a Material dark color
 * set, and applies that set to its content through MaterialTheme.
 */
package com.dalmevia.corehub.ui.theme

import androidx.compose.material.Colors
import androidx.compose.material.MaterialTheme
import androidx.compose.material.darkColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** UIHS palette. */
val Gold = Color(0xFFC9A96E)
val GoldBright = Color(0xFFE1C58F)
val Ink = Color(0xFF0D0E0F)
val Surface = Color(0xFF151617)
val Surface2 = Color(0xFF1C1D1F)
val Surface3 = Color(0xFF242529)
val TextPrimary = Color(0xFFF4F1EA)
val TextMuted = Color(0xFFAAA79F)
val TextDim = Color(0xFF74736F)
val Success = Color(0xFF6FB28E)
val Warning = Color(0xFFD3A15B)
val Danger = Color(0xFFC66C65)
val Hairline = Color(0xFF30302E)

/**
 * Roles not passed here keep the darkColors defaults; Surface2, Surface3, TextMuted, TextDim,
 * Warning and Hairline are not mapped to any role, so composables get them only by referencing
 * them directly.
 */
private val UIHSColors: Colors = darkColors(
    primary = Gold,
    primaryVariant = GoldBright,
    secondary = Success,
    background = Ink,
    surface = Surface,
    error = Danger,
    onPrimary = Color(0xFF15120C),
    onSecondary = Ink,
    onBackground = TextPrimary,
    onSurface = TextPrimary,
    onError = TextPrimary
)

@Composable
fun UIHSTheme(content: @Composable () -> Unit) {
    MaterialTheme(colors = UIHSColors, content = content)
}
