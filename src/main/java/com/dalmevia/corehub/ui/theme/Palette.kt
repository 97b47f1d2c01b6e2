/*
 * Re-exports the theme's capitalised colours under lower-case names for the screens; textSecondary
 * is the same colour as textMuted.
 */
package com.dalmevia.corehub.ui.theme

/**
 * Lower-case names the screens read. They live in their own file: beside the capitalised ones in
 * Theme.kt, both would compile to the same JVM getter (getGold()).
 */
val gold = Gold
val goldBright = GoldBright
val ink = Ink
val surface = Surface
val surface3 = Surface3
val textPrimary = TextPrimary
val textMuted = TextMuted
val textSecondary = TextMuted
val textDim = TextDim
val success = Success
val warning = Warning
val danger = Danger
val hairline = Hairline
