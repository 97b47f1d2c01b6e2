/*
 * Provides two pieces of the remote catalog dialog: a selectable row used for brands and models,
 * and the detail step for one picked model. The detail shows the model's supported keys in a grid,
 * lets the user name the remote, and calls the store to add it. It talks back to the dialog only
 * by writing the shared testingRemoteId and step states, which the caller owns.
 */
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
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dalmevia.corehub.data.UIHSStore
import com.dalmevia.corehub.model.RemoteCatalogRemote
import com.dalmevia.corehub.ui.theme.gold
import com.dalmevia.corehub.ui.theme.hairline
import com.dalmevia.corehub.ui.theme.surface3
import com.dalmevia.corehub.ui.theme.textDim
import com.dalmevia.corehub.ui.theme.textMuted
import com.dalmevia.corehub.ui.theme.textPrimary

/**
 * One brand or model row of the catalog dialog: a title, a detail line under it, and a gold edge
 * when it is the current pick.
 */
@Composable
internal fun CatalogRow(
    title: String,
    subtitle: String,
    isSelected: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    Column(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 3.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(if (isSelected) Color(0xFF27231D) else surface3)
            .border(1.dp, if (isSelected) gold.copy(alpha = .6f) else hairline, RoundedCornerShape(14.dp))
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 11.dp),
    ) {
        // Only the title dims when the row is disabled. The subtitle keeps its colour and the
        // selected look stays, while clickable's enabled flag drops the taps.
        Text(title, color = if (enabled) textPrimary else textMuted, fontSize = 14.sp, fontWeight = FontWeight.Medium)
        Text(subtitle, color = textDim, fontSize = 11.sp)
    }
}

/**
 * The picked model: its keys, the name it gets in the library, and the add button. A successful
 * add moves the dialog to its key-test step with the new remote's id.
 */
@Composable
internal fun CatalogRemoteDialogDetail(
    remote: RemoteCatalogRemote,
    store: UIHSStore,
    kind: String,
    testingRemoteId: MutableState<String?>,
    step: MutableState<Int>,
) {
    // Keyed on the model, so picking another model starts from its own name.
    val name = remember(remote.id) { mutableStateOf(remote.model.ifBlank { remote.name }) }
    // Unsupported keys are left out of both the count and the grid.
    val supported = remote.keys.filter { it.supported }
    Text(remote.name, color = textPrimary, fontSize = 17.sp, fontWeight = FontWeight.Medium)
    // The frequency part appears only when frequencyHz is non-null, giving "brand · category · N
    // Hz"; otherwise the line ends at the category.
    Text(
        "${remote.brand} · ${remote.category}${remote.frequencyHz?.let { " · $it Hz" } ?: ""}",
        color = textMuted,
        fontSize = 12.sp,
    )
    Spacer(Modifier.height(8.dp))
    Text("${supported.size} 个可用按键", color = textDim, fontSize = 11.sp)
    // Labels of the usable keys, four to a line.
    supported.chunked(4).forEach { row ->
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            row.forEach { key ->
                Text(
                    key.label.ifBlank { key.name },
                    Modifier
                        .weight(1f)
                        .padding(vertical = 3.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(surface3)
                        .padding(horizontal = 8.dp, vertical = 5.dp),
                    color = textMuted,
                    fontSize = 11.sp,
                    maxLines = 1,
                )
            }
            // Spacers pad a short last row to four slots, so its chips keep a quarter width
            // instead of stretching. For example, six keys chunk into rows of 4 and 2, and the
            // second row gets 2 spacers.
            repeat(4 - row.size) { Spacer(Modifier.weight(1f)) }
        }
    }
    Spacer(Modifier.height(10.dp))
    // The name field is locked while the store reports an add in progress, so the name cannot
    // change under a running request.
    RemoteField(name.value, { name.value = it }, "遥控器名称", remote.name, enabled = !store.irRemoteBusy)
    Spacer(Modifier.height(10.dp))
    // Two separate flags are at work here: the label follows irRemoteBusy, while the enabled state
    // follows only canEditRemotes.
    RemoteAction(
        if (store.irRemoteBusy) "正在添加…" else "添加并测试",
        enabled = store.canEditRemotes,
        modifier = Modifier.fillMaxWidth(),
        primary = true,
    ) {
        // The name is trimmed, and a blank one falls back to the full remote name. For example, "
        // " trims to "" and sends remote.name instead.
        store.addCatalogRemote(kind, name.value.trim().ifBlank { remote.name }, remote.brand, remote) { success, remoteId ->
            if (success) {
                // A failure writes neither state, so the dialog stays on this detail with the
                // typed name kept.
                testingRemoteId.value = remoteId
                step.value = 4
            }
        }
    }
}
