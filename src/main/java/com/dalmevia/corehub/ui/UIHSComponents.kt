/*
 * Holds the look shared by the UIHS screens as plain composables that take a Modifier from the
 * caller and apply their own styling after it. The card and the dialog take ColumnScope content,
 * so callers stack children vertically and can use weight inside them. The two buttons are
 * clickable boxes with the button role and a fixed 48 dp height. Neither button has a disabled
 * state, so any screen that must ignore taps does so inside its own onClick.
 */
package com.dalmevia.corehub.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.dalmevia.corehub.ui.theme.gold
import com.dalmevia.corehub.ui.theme.hairline
import com.dalmevia.corehub.ui.theme.ink
import com.dalmevia.corehub.ui.theme.surface
import com.dalmevia.corehub.ui.theme.textDim
import com.dalmevia.corehub.ui.theme.textPrimary

// Shared pieces of the UIHS screens: the rounded card, the small gold overline, the two button
// kinds, the dialog frame and a section title with a short note beside it.

@Composable
fun UIHSCard(
    modifier: Modifier = Modifier,
    borderColor: Color = hairline,
    background: Color = surface,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Order matters: background and border are drawn first, then the 16 dp padding, so content
    // sits inside the border; the caller's modifier comes before all of it.
    Column(
        modifier
            .background(background, RoundedCornerShape(22.dp))
            .border(1.dp, borderColor, RoundedCornerShape(22.dp))
            .padding(16.dp),
        content = content,
    )
}

@Composable
fun Eyebrow(text: String) {
    Text(text, color = gold, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.4.sp)
}

@Composable
fun PrimaryButton(text: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // Every tap calls onClick; the caller's modifier sets the width, and the rounded shape is only
    // drawn.
    Box(
        modifier
            .height(48.dp)
            .background(gold, RoundedCornerShape(16.dp))
            .clickable(role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = Color(0xFF15120C), fontSize = 14.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
    }
}

@Composable
fun SecondaryButton(text: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // Same frame as PrimaryButton, with a dark fill and a hairline border in place of gold.
    Box(
        modifier
            .height(48.dp)
            .background(Color(0xFF17181B), RoundedCornerShape(16.dp))
            .border(1.dp, hairline, RoundedCornerShape(16.dp))
            .clickable(role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
    }
}

@Composable
fun UIHSDialog(onDismiss: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // The platform dialog calls onDismiss on a back press or a tap outside, so callers treat it as
    // cancel.
    Dialog(onDismissRequest = onDismiss) {
        // Fills the width the dialog window allows, padded 22 dp inside its border.
        Column(
            Modifier
                .fillMaxWidth()
                .background(ink, RoundedCornerShape(26.dp))
                .border(1.dp, hairline, RoundedCornerShape(26.dp))
                .padding(22.dp),
            content = content,
        )
    }
}

@Composable
fun SectionLabel(title: String, detail: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(title, color = textPrimary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.width(8.dp))
        Text(detail, color = textDim, fontSize = 11.sp)
    }
}
