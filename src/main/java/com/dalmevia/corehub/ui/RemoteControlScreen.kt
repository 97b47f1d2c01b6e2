/*
 * Drives the remote library screen from the store's observable state. Every list, error line and
 * enabled flag is read from the store on each recomposition, and user actions call store methods
 * instead of changing data here. Local state only tracks which remote is chosen and which dialog
 * is open; dialogs are composed after the list, so they draw over it. The learning and RF capture
 * dialogs have no local flag: they appear whenever the store exposes a learning session or a
 * pending capture. Most actions are gated by idle, which blocks them while the library loads or a
 * remote operation runs.
 */
package com.dalmevia.corehub.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.LinearProgressIndicator
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dalmevia.corehub.data.UIHSStore
import com.dalmevia.corehub.model.IrRemote
import com.dalmevia.corehub.model.IrRemoteButton
import com.dalmevia.corehub.model.PendingRfCapture
import com.dalmevia.corehub.model.RemoteRules
import com.dalmevia.corehub.ui.theme.danger
import com.dalmevia.corehub.ui.theme.gold
import com.dalmevia.corehub.ui.theme.textDim
import com.dalmevia.corehub.ui.theme.textMuted
import com.dalmevia.corehub.ui.theme.textPrimary
import com.dalmevia.corehub.ui.theme.warning

import java.util.Locale

/**
 * The IR/RF remote library of the bound center: the remotes as chips, the chosen one's panel, and
 * the dialogs to create, delete, learn, finish an RF capture and add from the catalog. The
 * library is reloaded each time the screen opens.
 */
@Composable
fun RemoteControlScreen(store: UIHSStore, onBack: () -> Unit) {
    // Also reloads once the center becomes usable, when the screen opened while it was connecting.
    LaunchedEffect(store.canUseRemotes) { store.refreshIrLibrary() }
    // These are kept as MutableState objects rather than delegated vars so that the holders
    // themselves can be handed to the list and panel items.
    val selectedId = remember { mutableStateOf<String?>(null) }
    val learnTarget = remember { mutableStateOf<Pair<IrRemote, IrRemoteButton>?>(null) }
    val deleteTarget = remember { mutableStateOf<IrRemote?>(null) }
    // creating and catalogKind only open dialogs; a null catalogKind means no catalog dialog, and
    // "ir" or "rf" picks which catalog it shows.
    var creating by remember { mutableStateOf(false) }
    var catalogKind by remember { mutableStateOf<String?>(null) }
    val remotes = store.irLibrary.remotes
    // Falls back to the first remote when the chosen one is gone, e.g. after a delete.
    val selected = remotes.firstOrNull { it.id == selectedId.value } ?: remotes.firstOrNull()
    // idle gates refresh, create and both catalogs: they all need a usable center, no remote
    // operation running and no load in progress.
    val idle = store.canUseRemotes && !store.irRemoteBusy && !store.irLibraryLoading

    LazyColumn(Modifier.uihsPagePadding(), contentPadding = PaddingValues(top = 14.dp, bottom = 126.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        item {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = onBack) { Text("←", color = textPrimary, fontSize = 20.sp) }
                Column(Modifier.weight(1f)) {
                    Eyebrow("REMOTES")
                    Text("遥控器", color = textPrimary, fontSize = 28.sp, fontWeight = FontWeight.Medium)
                }
                // Only this manual refresh passes showSuccess = true; the automatic reload and the
                // retry button omit it.
                RemoteAction("刷新", enabled = idle, modifier = Modifier.width(72.dp)) { store.refreshIrLibrary(showSuccess = true) }
            }
        }
        item {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Creation stays open on a read-only library, so the store's refusal is shown.
                RemoteAction("新建遥控器", enabled = idle, modifier = Modifier.fillMaxWidth(), primary = true) { creating = true }
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // The catalog buttons only set catalogKind; the dialog itself is composed at
                    // the end of the screen.
                    RemoteAction("红外码库", enabled = idle, modifier = Modifier.weight(1f)) { catalogKind = "ir" }
                    RemoteAction("射频码库", enabled = idle, modifier = Modifier.weight(1f)) { catalogKind = "rf" }
                }
            }
        }
        item {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                if (store.irLibraryLoading) {
                    Text("正在加载遥控器库…", color = textMuted, fontSize = 12.sp)
                    LinearProgressIndicator(Modifier.fillMaxWidth(), color = gold)
                }
                // Retry stays on screen with the error but is disabled while a load is already
                // running.
                store.irLibraryError?.let { message ->
                    Text(message, color = danger, fontSize = 12.sp)
                    RemoteAction("重试", enabled = !store.irLibraryLoading, modifier = Modifier.width(96.dp)) { store.refreshIrLibrary() }
                }
                // The read-only notice needs a finished, error-free load, so a library that is
                // still loading or failed to load is never reported as read-only.
                if (!store.irLibrary.writable && !store.irLibraryLoading && store.irLibraryError == null) {
                    Text("遥控器库为只读，只能使用已有按键", color = warning, fontSize = 12.sp)
                }
                // The last remote operation error is shown under the library state, independent of
                // the load error.
                store.irRemoteError?.let { Text(it, color = danger, fontSize = 12.sp) }
            }
        }
        item {
            // While the first load runs with no remotes, the empty text is hidden and only the
            // progress line shows.
            if (remotes.isEmpty()) {
                if (!store.irLibraryLoading) Text("还没有遥控器", color = textDim, fontSize = 13.sp)
            } else Column {
                SectionLabel("我的遥控器", "${remotes.size} 个")
                Spacer(Modifier.height(10.dp))
                RemoteListItemContent(remotes, selected, selectedId)
            }
        }
        if (selected != null) {
            // Keying the panel by remote id gives each remote its own item identity, so state
            // remembered inside the panel is not carried over when the selection moves to another
            // remote.
            item(key = selected.id) { RemotePanelItemContent(selected, store, learnTarget, deleteTarget) }
        }
    }

    if (creating) {
        CreateRemoteDialog(store, onDismiss = { creating = false }) { name ->
            creating = false
            // This selects the last remote in the library whose name equals the trimmed name; if
            // none matches, selectedId becomes null and the selection falls back to the first
            // remote.
            selectedId.value = store.irLibrary.remotes.lastOrNull { it.name == name }?.id
        }
    }
    // Both cancelling and a successful delete clear deleteTarget, which closes this dialog.
    deleteTarget.value?.let { remote ->
        DeleteRemoteDialog(remote, store) { deleteTarget.value = null }
    }
    // Dismissal clears learnTarget; LearnKeyDialog also closes itself once the store reports a
    // learning session, and the session dialog below then takes over.
    learnTarget.value?.let { target ->
        LearnKeyDialog(target, store) { learnTarget.value = null }
    }
    // This dialog follows the store's learning session instead of local state. Dismissing it
    // cancels learning rather than just hiding it.
    store.irLearningSession?.let { session ->
        UIHSDialog(onDismiss = { store.cancelIrLearning() }) {
            Eyebrow(if (session.kind == "rf") "RF LEARNING" else "IR LEARNING")
            Spacer(Modifier.height(8.dp))
            Text("正在学习「${session.label.ifBlank { session.key }}」", color = textPrimary, fontSize = 21.sp)
            Spacer(Modifier.height(8.dp))
            Text(
                if (session.kind == "rf") "请在网关附近按下射频遥控器上的按键" else "请将遥控器对准网关，按下要学习的按键",
                color = textMuted,
                fontSize = 13.sp,
            )
            Spacer(Modifier.height(14.dp))
            LinearProgressIndicator(Modifier.fillMaxWidth(), color = gold)
            Spacer(Modifier.height(16.dp))
            // The button is disabled while a cancel is in progress, so the cancel request is not
            // sent twice.
            RemoteAction(
                if (store.irLearningCancelling) "正在取消…" else "取消学习",
                enabled = !store.irLearningCancelling,
                modifier = Modifier.fillMaxWidth(),
                danger = true,
            ) { store.cancelIrLearning() }
        }
    }
    // Present whenever the store holds a pending capture; no local state opens or closes it.
    store.pendingRfCapture?.let { pending -> RfCaptureDialog(pending, store) }
    catalogKind?.let { kind -> CatalogRemoteDialog(kind, store) { catalogKind = null } }
}

/**
 * Keeps kind, name and brand locally, with IR as the default kind; the two kind buttons act as a
 * toggle by drawing the chosen one as primary. The create button passes the raw name and brand to
 * the store. Only on success does it hand back the trimmed name, which lets the caller find and
 * select the new remote. A failure leaves the dialog open with the store's error.
 */
@Composable
private fun CreateRemoteDialog(store: UIHSStore, onDismiss: () -> Unit, onCreated: (String) -> Unit) {
    var kind by remember { mutableStateOf("ir") }
    var name by remember { mutableStateOf("") }
    var brand by remember { mutableStateOf("") }
    UIHSDialog(onDismiss = onDismiss) {
        Eyebrow("NEW REMOTE")
        Spacer(Modifier.height(8.dp))
        Text("新建遥控器", color = textPrimary, fontSize = 21.sp)
        Spacer(Modifier.height(14.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            RemoteAction("红外", enabled = true, modifier = Modifier.weight(1f), primary = kind == "ir") { kind = "ir" }
            RemoteAction("射频", enabled = true, modifier = Modifier.weight(1f), primary = kind == "rf") { kind = "rf" }
        }
        Spacer(Modifier.height(11.dp))
        RemoteField(name, { name = it }, "名称", "例如：客厅电视")
        Spacer(Modifier.height(11.dp))
        RemoteField(brand, { brand = it }, "品牌", "可不填")
        // The store's last remote error is shown inside the dialog, so a refused create is visible
        // without closing it.
        store.irRemoteError?.let {
            Spacer(Modifier.height(10.dp))
            Text(it, color = danger, fontSize = 12.sp)
        }
        Spacer(Modifier.height(18.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            RemoteAction("取消", enabled = true, modifier = Modifier.weight(1f), onClick = onDismiss)
            // Unlike the screen's buttons, this one ignores canUseRemotes and the library load and
            // waits only for irRemoteBusy; the store decides whether the create goes through.
            RemoteAction(if (store.irRemoteBusy) "正在创建…" else "创建", enabled = !store.irRemoteBusy, modifier = Modifier.weight(1f), primary = true) {
                store.createIrRemote(kind, name, brand) { success -> if (success) onCreated(name.trim()) }
            }
        }
    }
}

/**
 * Confirms the deletion of one remote. The confirm button follows canEditRemotes, and cancel or
 * dismissal only closes the dialog without calling the store.
 */
@Composable
private fun DeleteRemoteDialog(remote: IrRemote, store: UIHSStore, onDismiss: () -> Unit) {
    UIHSDialog(onDismiss = onDismiss) {
        Eyebrow("DELETE REMOTE")
        Spacer(Modifier.height(8.dp))
        Text("删除「${remote.name}」？", color = textPrimary, fontSize = 21.sp)
        Spacer(Modifier.height(8.dp))
        Text("已学习的按键会一并删除，无法恢复", color = textMuted, fontSize = 13.sp)
        Spacer(Modifier.height(18.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            RemoteAction("取消", enabled = true, modifier = Modifier.weight(1f), onClick = onDismiss)
            // Closes only when the delete succeeds; a failure stays here with its toast.
            RemoteAction("确认删除", enabled = store.canEditRemotes, modifier = Modifier.weight(1f), danger = true) {
                store.deleteIrRemote(remote.id) { success -> if (success) onDismiss() }
            }
        }
    }
}

/**
 * Asks for the key's internal name (fixed when relearning an existing key) and its label. The
 * dialog gives way to the waiting dialog once the store has started the learning session.
 */
@Composable
private fun LearnKeyDialog(target: Pair<IrRemote, IrRemoteButton>, store: UIHSStore, onDismiss: () -> Unit) {
    val (remote, button) = target
    // These values are keyed on target, so opening the dialog for another key starts from that
    // key's key and label; a new key starts with both blank.
    var key by remember(target) { mutableStateOf(button.key) }
    var label by remember(target) { mutableStateOf(button.label) }
    var error by remember(target) { mutableStateOf<String?>(null) }
    UIHSDialog(onDismiss = onDismiss) {
        Eyebrow(if (remote.isRf) "LEARN RF KEY" else "LEARN IR KEY")
        Spacer(Modifier.height(8.dp))
        // A blank button.key marks a new key, which is why the title and the key field's enabled
        // state both test it; an existing key's internal name stays locked.
        Text(if (button.key.isBlank()) "学习新按键" else "学习「${button.label.ifBlank { button.key }}」", color = textPrimary, fontSize = 21.sp)
        Text(remote.name, color = textMuted, fontSize = 13.sp)
        Spacer(Modifier.height(14.dp))
        RemoteField(key, { key = it }, "内部名称", "例如：power", enabled = button.key.isBlank())
        Spacer(Modifier.height(11.dp))
        RemoteField(label, { label = it }, "按键名称", "例如：电源")
        (error ?: store.irRemoteError)?.let {
            Spacer(Modifier.height(10.dp))
            Text(it, color = danger, fontSize = 12.sp)
        }
        Spacer(Modifier.height(18.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            RemoteAction("取消", enabled = true, modifier = Modifier.weight(1f), onClick = onDismiss)
            RemoteAction("开始学习", enabled = !store.irRemoteBusy, modifier = Modifier.weight(1f), primary = true) {
                // The key is trimmed and lowercased before validation and use, so " Power " is
                // checked and sent as "power"; the label goes to the store as typed.
                val safeKey = key.trim().lowercase()
                // The key is checked before the label, so with both wrong only the key message
                // shows.
                error = when {
                    !RemoteRules.validKey(safeKey) -> "内部名称须为 1–32 位小写字母、数字或下划线"
                    label.isBlank() -> "请填写按键名称"
                    else -> null
                }
                if (error == null) {
                    // The signal kind follows the remote, not the button, so a learned key always
                    // takes its remote's kind.
                    store.captureIrRemote(remote.id, safeKey, label, if (remote.isRf) "rf" else "ir")
                    // The dialog closes only if the store has a learning session when
                    // captureIrRemote returns; otherwise it stays open, where the store's error
                    // can show.
                    if (store.irLearningSession != null) onDismiss()
                }
            }
        }
    }
}

/**
 * Each pair holds a modulation code and its label. The code is what the dialog keeps and passes to
 * saveRfCapture, and the list order sets the button order.
 */
private val RfModulations = listOf(0 to "OOK/ASK", 1 to "FSK", 2 to "GFSK")

/**
 * A captured RF signal waits here for its modulation and data rate; the store checks them with
 * RfSignal.validationError before saving. Only save or discard closes it.
 */
@Composable
private fun RfCaptureDialog(pending: PendingRfCapture, store: UIHSStore) {
    // Both values are keyed on the pending capture, so a new capture resets them to its own
    // signal's values.
    var modulation by remember(pending) { mutableStateOf(pending.signal.modulation) }
    // A captured rate of zero or less leaves the field empty, so the hint shows instead of the
    // number.
    var dataRate by remember(pending) { mutableStateOf(pending.signal.dataRate.takeIf { it > 0 }?.toString() ?: "") }
    UIHSDialog(onDismiss = {}) {
        Eyebrow("RF CAPTURE")
        Spacer(Modifier.height(8.dp))
        Text("补全射频参数", color = textPrimary, fontSize = 21.sp)
        // The frequency is shown in MHz with two decimals, so 433920000 Hz reads 433.92 MHz;
        // Locale.US keeps the decimal point a dot on any device locale. The byte count takes two
        // hex characters per byte, so a 12-character payload reads as 6 bytes.
        Text(
            "${pending.session.remoteName} · ${pending.session.label.ifBlank { pending.session.key }} · " +
                String.format(Locale.US, "%.2f MHz", pending.signal.freqHz / 1_000_000.0) +
                " · ${pending.signal.payloadHex.length / 2} 字节",
            color = textMuted,
            fontSize = 12.sp,
        )
        Spacer(Modifier.height(14.dp))
        Text("调制方式", color = textDim, fontSize = 11.sp)
        Spacer(Modifier.height(6.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The chosen modulation is drawn as the primary button; the choice stays local until
            // save.
            RfModulations.forEach { (value, label) ->
                RemoteAction(label, enabled = !store.irRemoteBusy, modifier = Modifier.weight(1f), primary = modulation == value) { modulation = value }
            }
        }
        Spacer(Modifier.height(11.dp))
        RemoteField(dataRate, { dataRate = it }, "速率 (bps)", "例如：4800", enabled = !store.irRemoteBusy)
        store.irRemoteError?.let {
            Spacer(Modifier.height(10.dp))
            Text(it, color = danger, fontSize = 12.sp)
        }
        Spacer(Modifier.height(18.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Every control here is disabled while irRemoteBusy, so the values cannot change while
            // a save is running.
            RemoteAction("丢弃", enabled = !store.irRemoteBusy, modifier = Modifier.weight(1f), danger = true) { store.discardRfCapture() }
            // Anything but a number goes as 0, which the store refuses like any rate out of range.
            RemoteAction(if (store.irRemoteBusy) "正在保存…" else "保存", enabled = !store.irRemoteBusy, modifier = Modifier.weight(1f), primary = true) {
                store.saveRfCapture(modulation, dataRate.trim().toIntOrNull() ?: 0)
            }
        }
    }
}
