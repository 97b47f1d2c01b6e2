/*
 * Renders the remotes as a horizontally scrolling row of rounded chips, each showing the remote's
 * name and its button count. A chip is highlighted only when its id matches `selected`, while
 * tapping a chip writes into `selectedId`, so the highlight moves only once the caller passes a
 * `selected` that agrees with that id.
 */
package com.dalmevia.corehub.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dalmevia.corehub.model.IrRemote
import com.dalmevia.corehub.ui.theme.gold
import com.dalmevia.corehub.ui.theme.hairline
import com.dalmevia.corehub.ui.theme.surface
import com.dalmevia.corehub.ui.theme.textDim
import com.dalmevia.corehub.ui.theme.textMuted
import com.dalmevia.corehub.ui.theme.textPrimary

@Composable
fun RemoteListItemContent(
    remotes: List<IrRemote>,
    selected: IrRemote?,
    selectedId: MutableState<String?>
) {
    // Horizontal scrolling lets any number of chips fit in one row; an empty list yields an empty
    // row.
    Row(
        modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        remotes.forEach { remote ->
            val isSel = selected?.id == remote.id
            // Clipping comes before background, border and click, so the fill and the click ripple
            // both stay inside the 16dp rounded shape.
            Column(
                modifier = Modifier
                    .clip(RoundedCornerShape(16.dp))
                    .background(if (isSel) Color(0xFF27231D) else surface)
                    .border(1.dp, if (isSel) gold.copy(alpha = .6f) else hairline, RoundedCornerShape(16.dp))
                    .clickable { selectedId.value = remote.id }
                    .padding(horizontal = 16.dp, vertical = 10.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    remote.name,
                    color = if (isSel) textPrimary else textMuted,
                    fontSize = 14.sp,
                    fontWeight = if (isSel) FontWeight.Medium else FontWeight.Normal
                )
                // The count is taken straight from `buttons.size`, so a remote with no buttons
                // shows 0.
                Text("${remote.buttons.size} 个按键", color = textDim, fontSize = 10.sp)
            }
        }
    }
}
