/*
 * Lays out one remote's controls along with the shared building blocks of the remote screens.
 * RemotePanel classifies the buttons once per button list and spreads them over a power key, a
 * direction pad, volume and channel rockers and rows of three. Every key is a RemoteKey, which
 * either transmits through the store or hands its button back through onLearn. An AC remote also
 * gets AcPanel, which edits a copy of the AC state within the per-mode limits in AcModes and sends
 * each change whole through controlIrAc. Enabled flags are read from the store on every
 * recomposition, so controls dim and return as its busy and loading flags change.
 */
package com.dalmevia.corehub.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Text
import androidx.compose.material.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dalmevia.corehub.data.UIHSStore
import com.dalmevia.corehub.model.IrAcModeCapability
import com.dalmevia.corehub.model.IrAcState
import com.dalmevia.corehub.model.IrRemote
import com.dalmevia.corehub.model.IrRemoteButton
import com.dalmevia.corehub.model.RemoteLayout
import com.dalmevia.corehub.ui.theme.danger
import com.dalmevia.corehub.ui.theme.gold
import com.dalmevia.corehub.ui.theme.goldBright
import com.dalmevia.corehub.ui.theme.hairline
import com.dalmevia.corehub.ui.theme.ink
import com.dalmevia.corehub.ui.theme.success
import com.dalmevia.corehub.ui.theme.surface3
import com.dalmevia.corehub.ui.theme.textDim
import com.dalmevia.corehub.ui.theme.textMuted
import com.dalmevia.corehub.ui.theme.textPrimary

/**
 * The chosen remote: its header with learn and delete, the AC panel when it keeps an AC state,
 * and its keys laid out by [RemoteLayout]. A key with a signal transmits; one without offers
 * learning, except on catalog-bound remotes, which never learn.
 */
@Composable
fun RemotePanel(
    remote: IrRemote,
    store: UIHSStore,
    onLearn: (IrRemoteButton) -> Unit,
    onDelete: () -> Unit,
) {
    // Keying remember on the button list means the layout is recomputed only when the buttons
    // change, not on every store-driven recomposition.
    val plan = remember(remote.buttons) { RemoteLayout.classify(remote.buttons) }
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        UIHSCard(Modifier.fillMaxWidth()) {
            Eyebrow(if (remote.isRf) "RF REMOTE" else "IR REMOTE")
            Spacer(Modifier.height(4.dp))
            Text(remote.name, color = textPrimary, fontSize = 20.sp, fontWeight = FontWeight.Medium)
            // Blank parts drop out before joining, so a remote with no brand and 12 IR keys reads
            // "红外 · 12 个按键". The catalog marker is appended after the join.
            Text(
                listOf(remote.brand, if (remote.isRf) "射频" else "红外", "${remote.buttons.size} 个按键")
                    .filter { it.isNotBlank() }
                    .joinToString(" · ") + if (remote.catalogBound) " · 码库" else "",
                color = textDim,
                fontSize = 11.sp,
            )
            Spacer(Modifier.height(12.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                if (!remote.catalogBound) {
                    // A blank key: the learn dialog asks for its key and label.
                    RemoteAction("学习新按键", store.canEditRemotes, Modifier.weight(1f), primary = true) {
                        // The placeholder carries the remote's kind and no signal; LearnKeyDialog
                        // treats its blank key as a new key and unlocks the key field.
                        onLearn(IrRemoteButton(key = "", label = "", kind = if (remote.isRf) "rf" else "ir", hasSignal = false, source = "learned"))
                    }
                }
                // Delete is offered on catalog-bound remotes too; only learning is hidden for
                // them.
                RemoteAction("删除遥控器", store.canEditRemotes, Modifier.weight(1f), danger = true, onClick = onDelete)
            }
        }

        // The AC panel sits between the header and the keys whenever the remote carries an AC
        // state, whether or not it also has keys.
        remote.acState?.let { acState -> AcPanel(remote, acState, store) }

        // Every group is checked, so a remote whose keys all fall into a single group still gets
        // the key card.
        val keysShown = plan.power != null || plan.dpad.isNotEmpty() || plan.volumeRocker != null ||
            plan.channelRocker != null || plan.digits.isNotEmpty() || plan.commons.isNotEmpty() || plan.others.isNotEmpty()
        if (!keysShown) {
            // An AC remote's keys all live in the AC panel above.
            if (remote.acState == null) {
                Text(
                    if (remote.catalogBound) "该遥控器没有可用按键" else "还没有按键，点击「学习新按键」开始",
                    color = textMuted,
                    fontSize = 13.sp,
                )
            }
        } else UIHSCard(Modifier.fillMaxWidth()) {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                // The power key, when the layout found one, sits alone on top as a larger round
                // key.
                plan.power?.let { RemoteKey(it, remote, store, onLearn, Modifier.size(72.dp), CircleShape) }
                if (plan.dpad.isNotEmpty()) {
                    // Up, left/ok/right and down, with empty corners.
                    listOf(listOf(null, "up", null), listOf("left", "ok", "right"), listOf(null, "down", null)).forEach { row ->
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            row.forEach { slot ->
                                val button = slot?.let { plan.dpad[it] }
                                if (button == null) Spacer(Modifier.size(60.dp))
                                else RemoteKey(button, remote, store, onLearn, Modifier.size(60.dp), CircleShape)
                            }
                        }
                    }
                }
                if (plan.volumeRocker != null || plan.channelRocker != null) {
                    // Either rocker can appear alone; each one takes its up and down pair from the
                    // layout.
                    Row(horizontalArrangement = Arrangement.spacedBy(40.dp)) {
                        plan.volumeRocker?.let { (up, down) -> Rocker("音量", up, down, remote, store, onLearn) }
                        plan.channelRocker?.let { (up, down) -> Rocker("频道", up, down, remote, store, onLearn) }
                    }
                }
                // Digits come in 1..9 then 0, three to a row.
                KeyRows(plan.digits, remote, store, onLearn)
                // Common keys and other keys each start their own rows after the digits rather
                // than filling a short digit row.
                KeyRows(plan.commons, remote, store, onLearn)
                KeyRows(plan.others, remote, store, onLearn)
            }
        }
    }
}

/**
 * Stacks the up key, the title and the down key in one rounded column; both keys behave like any
 * other RemoteKey.
 */
@Composable
private fun Rocker(
    title: String,
    up: IrRemoteButton,
    down: IrRemoteButton,
    remote: IrRemote,
    store: UIHSStore,
    onLearn: (IrRemoteButton) -> Unit,
) {
    Column(
        Modifier
            .clip(RoundedCornerShape(30.dp))
            .background(ink)
            .padding(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        RemoteKey(up, remote, store, onLearn, Modifier.size(56.dp), CircleShape)
        Text(title, Modifier.padding(vertical = 6.dp), color = textDim, fontSize = 11.sp)
        RemoteKey(down, remote, store, onLearn, Modifier.size(56.dp), CircleShape)
    }
}

/**
 * Splits the buttons into rows of three and pads a short last row with weighted spacers, so its
 * keys keep the width of a full row. For example, seven buttons give rows of 3, 3 and 1, and the
 * last row gets two spacers. An empty list draws nothing.
 */
@Composable
private fun KeyRows(
    buttons: List<IrRemoteButton>,
    remote: IrRemote,
    store: UIHSStore,
    onLearn: (IrRemoteButton) -> Unit,
) {
    buttons.chunked(3).forEach { row ->
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            row.forEach { RemoteKey(it, remote, store, onLearn, Modifier.weight(1f).height(48.dp), RoundedCornerShape(16.dp)) }
            repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
        }
    }
}

/**
 * A key with a signal transmits it. Without one it opens learning, or stays disabled on a
 * catalog-bound remote.
 */
@Composable
private fun RemoteKey(
    button: IrRemoteButton,
    remote: IrRemote,
    store: UIHSStore,
    onLearn: (IrRemoteButton) -> Unit,
    modifier: Modifier,
    shape: Shape,
) {
    // A key is learnable only when it has no signal and the remote is not catalog-bound; for a key
    // with a signal, catalogBound does not matter.
    val learnable = !button.hasSignal && !remote.catalogBound
    // Transmitting needs the same idle conditions as the screen's buttons, and learning needs only
    // canEditRemotes. A key that can neither transmit nor learn is always disabled.
    val enabled = when {
        button.hasSignal -> store.canUseRemotes && !store.irRemoteBusy && !store.irLibraryLoading
        learnable -> store.canEditRemotes
        else -> false
    }
    Box(
        modifier
            .alpha(if (enabled) 1f else .45f)
            .clip(shape)
            .background(if (button.hasSignal) surface3 else Color.Transparent)
            .border(1.dp, if (button.key == "power" && button.hasSignal) danger.copy(alpha = .7f) else hairline, shape)
            .clickable(enabled = enabled, role = Role.Button) {
                // Clicks arrive only when the key is enabled, and an enabled key without a signal
                // is always learnable, so this else branch only ever opens learning.
                if (button.hasSignal) store.transmitIrRemote(remote.id, button.key) else onLearn(button)
            }
            .padding(4.dp),
        contentAlignment = Alignment.Center,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                button.label.ifBlank { button.key },
                color = if (button.hasSignal) textPrimary else textMuted,
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center,
                maxLines = 1,
            )
            // The small caption appears only on keys without a signal, telling a learnable key
            // apart from a disabled catalog key.
            if (!button.hasSignal) Text(if (learnable) "学习" else "不可用", color = textDim, fontSize = 9.sp)
        }
    }
}

// Temperature bounds and the fan speeds (bits over AcFanSpeeds) and swing settings (bits over
// AcSwings) each mode takes. Fan-only mode has no temperature; dry mode runs its fan on auto.
private val AcModes = listOf(
    IrAcModeCapability("auto", speedBits = 0b1111, swingBits = 0b11, temperatureMin = 16, temperatureMax = 30, temperatureUnspecified = false),
    IrAcModeCapability("cool", speedBits = 0b1111, swingBits = 0b11, temperatureMin = 16, temperatureMax = 30, temperatureUnspecified = false),
    IrAcModeCapability("heat", speedBits = 0b1111, swingBits = 0b11, temperatureMin = 16, temperatureMax = 30, temperatureUnspecified = false),
    IrAcModeCapability("dry", speedBits = 0b0001, swingBits = 0b11, temperatureMin = 16, temperatureMax = 30, temperatureUnspecified = false),
    IrAcModeCapability("fan", speedBits = 0b1110, swingBits = 0b11, temperatureMin = 16, temperatureMax = 30, temperatureUnspecified = true),
)
/**
 * Mode labels are looked up by mode name; a mode missing here shows its raw name in the mode row.
 */
private val AcModeLabels = mapOf("auto" to "自动", "cool" to "制冷", "heat" to "制热", "dry" to "除湿", "fan" to "送风")
/**
 * The order of AcFanSpeeds and AcSwings is the bit order of speedBits and swingBits: index 0 is
 * bit 0, so 0b1110 allows low, medium and high but not auto.
 */
private val AcFanSpeeds = listOf("auto" to "自动", "low" to "低", "medium" to "中", "high" to "高")
private val AcSwings = listOf("off" to "关", "on" to "开")

/**
 * An unknown mode takes the first entry's limits, auto's, under its own name, so it still gets
 * temperature bounds and choices.
 */
private fun acCapability(mode: String): IrAcModeCapability =
    AcModes.firstOrNull { it.mode == mode } ?: AcModes.first().copy(mode = mode)

/**
 * Another mode keeps the temperature within its bounds and falls back to the first fan speed and
 * swing setting it takes when the current ones are not among them.
 */
private fun IrAcState.withMode(mode: String): IrAcState {
    val capability = acCapability(mode)
    // A speed or swing that is not in the lists gives index -1 and is replaced by the first
    // allowed one; if a mode allowed none, the current value would be kept.
    val fanIndex = AcFanSpeeds.indexOfFirst { it.first == fanSpeed }
    val swingIndex = AcSwings.indexOfFirst { it.first == swing }
    // For example, cool with fan auto switched to fan mode keeps its temperature and turns auto,
    // bit 0 and not in 0b1110, into low; cool with fan high switched to dry keeps only bit 0, so
    // high becomes auto.
    return copy(
        mode = mode,
        temperature = if (capability.temperatureUnspecified) temperature else temperature.coerceIn(capability.temperatureMin, capability.temperatureMax),
        fanSpeed = if (fanIndex >= 0 && capability.speedBits and (1 shl fanIndex) != 0) fanSpeed
        else AcFanSpeeds.indices.firstOrNull { capability.speedBits and (1 shl it) != 0 }?.let { AcFanSpeeds[it].first } ?: fanSpeed,
        swing = if (swingIndex >= 0 && capability.swingBits and (1 shl swingIndex) != 0) swing
        else AcSwings.indices.firstOrNull { capability.swingBits and (1 shl it) != 0 }?.let { AcSwings[it].first } ?: swing,
    )
}

/**
 * Shows the state being sent while one is in flight (irAcOverrides), else the remote's own.
 */
@Composable
private fun AcPanel(remote: IrRemote, acState: IrAcState, store: UIHSStore) {
    // An override for this remote wins over the passed state, so every edit below builds on the
    // state just sent rather than the older one, and each button sends the whole next state.
    val sending = store.irAcOverrides[remote.id]
    val state = sending ?: acState
    val capability = acCapability(state.mode)
    // AC controls need only canUseRemotes; unlike the keys, they are not blocked while
    // irRemoteBusy is set or a load is running.
    val enabled = store.canUseRemotes
    fun send(next: IrAcState) = store.controlIrAc(remote.id, next)
    UIHSCard(Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Eyebrow("AIR CONDITIONER")
                // The sending status outranks the power status, while the text colour still
                // follows power.
                Text(if (sending != null) "正在发送…" else if (state.power) "运行中" else "已关机", color = if (state.power) success else textDim, fontSize = 11.sp)
            }
            // This button flips power and keeps every other setting; it is red-edged while running
            // and primary while off.
            RemoteAction(if (state.power) "关机" else "开机", enabled, Modifier.width(96.dp), primary = !state.power, danger = state.power) {
                send(state.copy(power = !state.power))
            }
        }
        Spacer(Modifier.height(14.dp))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            // The temperature steps are disabled in fan mode and at each bound, so a step never
            // leaves the mode's range: at 16 minus is off, and at 30 plus is off.
            val canSet = enabled && !capability.temperatureUnspecified
            RemoteAction("−", canSet && state.temperature > capability.temperatureMin, Modifier.weight(1f)) {
                send(state.copy(temperature = state.temperature - 1))
            }
            Text(
                if (capability.temperatureUnspecified) "--" else "${state.temperature}°C",
                Modifier.weight(1.4f),
                color = if (state.power) goldBright else textMuted,
                fontSize = 34.sp,
                textAlign = TextAlign.Center,
            )
            RemoteAction("+", canSet && state.temperature < capability.temperatureMax, Modifier.weight(1f)) {
                send(state.copy(temperature = state.temperature + 1))
            }
        }
        Spacer(Modifier.height(12.dp))
        // Every mode can be picked; withMode then fits the temperature, speed and swing to the new
        // mode before sending.
        AcChoiceRow("模式", AcModes.map { it.mode to (AcModeLabels[it.mode] ?: it.mode) }, state.mode, { true }, enabled) {
            send(state.withMode(it))
        }
        // Speed and swing options are filtered by the current mode's bit at each option's index,
        // so in dry mode only auto speed can be picked.
        AcChoiceRow("风速", AcFanSpeeds, state.fanSpeed, { capability.speedBits and (1 shl it) != 0 }, enabled) {
            send(state.copy(fanSpeed = it))
        }
        AcChoiceRow("扫风", AcSwings, state.swing, { capability.swingBits and (1 shl it) != 0 }, enabled) {
            send(state.copy(swing = it))
        }
    }
}

/**
 * Draws one labelled row of equal-width choices, and allowed receives each option's index. The
 * current choice is highlighted and not clickable, so picking it again sends nothing. A disallowed
 * option is dimmed and not clickable, but a current value outside the allowed set still shows as
 * picked.
 */
@Composable
private fun AcChoiceRow(
    title: String,
    options: List<Pair<String, String>>,
    current: String,
    allowed: (Int) -> Boolean,
    enabled: Boolean,
    onPick: (String) -> Unit,
) {
    Text(title, Modifier.padding(top = 6.dp, bottom = 4.dp), color = textDim, fontSize = 11.sp)
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        options.forEachIndexed { index, (value, label) ->
            val picked = value == current
            Text(
                label,
                Modifier
                    .weight(1f)
                    .alpha(if (allowed(index)) 1f else .4f)
                    .clip(RoundedCornerShape(12.dp))
                    .background(if (picked) Color(0xFF27231D) else surface3)
                    .border(1.dp, if (picked) gold.copy(alpha = .6f) else hairline, RoundedCornerShape(12.dp))
                    .clickable(enabled = enabled && allowed(index) && !picked, role = Role.Button) { onPick(value) }
                    .padding(vertical = 8.dp),
                color = if (picked) goldBright else textMuted,
                fontSize = 12.sp,
                textAlign = TextAlign.Center,
            )
        }
    }
}

/**
 * A single-line field of the remote dialogs.
 */
@Composable
internal fun RemoteField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    hint: String,
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
) {
    // fillMaxWidth is added after the caller's modifier, so every field spans its container
    // whatever modifier is passed.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.fillMaxWidth(),
        enabled = enabled,
        label = { Text(label, color = textMuted) },
        placeholder = { Text(hint, color = textDim) },
        singleLine = true,
        shape = RoundedCornerShape(16.dp),
        colors = TextFieldDefaults.outlinedTextFieldColors(
            textColor = textPrimary,
            disabledTextColor = textMuted,
            backgroundColor = ink,
            cursorColor = gold,
            focusedBorderColor = gold,
            unfocusedBorderColor = hairline,
        ),
    )
}

/**
 * A button of the remote screens: gold when primary, red-edged when danger, dimmed when disabled.
 */
@Composable
internal fun RemoteAction(
    text: String,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    primary: Boolean = false,
    danger: Boolean = false,
    onClick: () -> Unit,
) {
    val shape = RoundedCornerShape(15.dp)
    Box(
        modifier
            .alpha(if (enabled) 1f else .45f)
            .height(44.dp)
            .clip(shape)
            .background(if (primary) gold else Color(0xFF17181B))
            .border(1.dp, if (danger) com.dalmevia.corehub.ui.theme.danger.copy(alpha = .7f) else hairline, shape)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(horizontal = 10.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text,
            color = when {
                primary -> Color(0xFF15120C)
                danger -> com.dalmevia.corehub.ui.theme.danger
                else -> textPrimary
            },
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            maxLines = 1,
        )
    }
}
