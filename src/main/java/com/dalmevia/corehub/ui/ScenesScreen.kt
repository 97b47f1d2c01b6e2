/*
 * Builds the scenes tab from the store's state on each composition. It picks the selected garage,
 * filters its scenes, and looks up that garage's execution record, which drives both the progress
 * panel and the locking of every scene card. Taps go straight to store calls (run, stop, clear,
 * update), and the screen redraws from whatever the store then holds. The only local state is
 * which scene's parameter dialog is open; the dialog keeps its own edited copy of the parameters
 * until save hands the whole map to the store.
 */
package com.dalmevia.corehub.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalmevia.corehub.data.UIHSStore
import com.dalmevia.corehub.model.ControllerScene
import com.dalmevia.corehub.model.ExecutionStatus
import com.dalmevia.corehub.model.SceneExecution
import com.dalmevia.corehub.ui.theme.danger
import com.dalmevia.corehub.ui.theme.gold
import com.dalmevia.corehub.ui.theme.goldBright
import com.dalmevia.corehub.ui.theme.hairline
import com.dalmevia.corehub.ui.theme.ink
import com.dalmevia.corehub.ui.theme.success
import com.dalmevia.corehub.ui.theme.textDim
import com.dalmevia.corehub.ui.theme.textMuted
import com.dalmevia.corehub.ui.theme.textPrimary
import com.dalmevia.corehub.ui.theme.warning

// The scenes tab: the selected garage's scenes, the run in progress with its steps, and the
// parameter editor.
@Composable
fun ScenesScreen(store: UIHSStore) {
    // With no garage selected only the fallback screen is drawn and nothing below runs.
    val selected = store.selectedController ?: run {
        SpaceUnavailableScreen(store)
        return
    }
    val scenes = store.scenes.filter { it.controllerId == selected.id }
    // Looked up by garage id, so each garage has at most one execution record.
    val execution = store.executions[selected.id]
    // Null when there is no record or when the record's scene is no longer in this garage's list;
    // either way the panel below is left out.
    val executionScene = execution?.let { run -> scenes.firstOrNull { it.id == run.sceneId } }
    // Only one run per garage: while one is running, the other scenes can't be started.
    val running = execution?.status == ExecutionStatus.RUNNING
    // Holds the scene whose parameter dialog is open; null means no dialog.
    var editing by remember { mutableStateOf<ControllerScene?>(null) }

    LazyColumn(Modifier.uihsPagePadding(), contentPadding = PaddingValues(top = 14.dp, bottom = 126.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        item {
            Column {
                Eyebrow(selected.name)
                Spacer(Modifier.height(5.dp))
                Text("生活模式", color = textPrimary, fontSize = 28.sp, fontWeight = FontWeight.Medium)
                Spacer(Modifier.height(3.dp))
                Text(if (scenes.isEmpty()) "暂无模式" else "${scenes.size} 个模式", color = textDim, fontSize = 13.sp)
            }
        }
        if (execution != null && executionScene != null) {
            item {
                SceneExecutionPanel(
                    scene = executionScene,
                    execution = execution,
                    onStop = { store.manualOverride(selected.id) },
                    onClear = { store.clearExecution(selected.id) }
                )
            }
        }
        if (scenes.isEmpty()) {
            item { Text("当前车库还没有可用的生活模式", color = textMuted, modifier = Modifier.padding(vertical = 18.dp)) }
        }
        // Every card gets the lock state; with a run in progress, only the card of the running
        // scene is highlighted.
        items(scenes) { scene ->
            SceneCard(
                scene = scene,
                runningThis = running && execution?.sceneId == scene.id,
                locked = running,
                onRun = { store.runScene(scene.controllerId, scene.id) },
                onEdit = { editing = scene }
            )
        }
    }

    // The dialog closes on save without waiting for the store's answer.
    editing?.let { scene ->
        SceneParametersDialog(
            scene = scene,
            onDismiss = { editing = null },
            onSave = { parameters ->
                // The store refuses a scene without a version and says so in a toast.
                store.updateScene(scene.controllerId, scene.id, parameters)
                editing = null
            }
        )
    }
}

/**
 * One scene: symbol badge, name and subtitle, enabled tag, a steps line, its parameters, the last
 * run, and the edit and run buttons. runningThis only changes the styling and label; locked is
 * what blocks running, and it is true on every card while any scene of the garage runs.
 */
@Composable
private fun SceneCard(scene: ControllerScene, runningThis: Boolean, locked: Boolean, onRun: () -> Unit, onEdit: () -> Unit) {
    UIHSCard(Modifier.fillMaxWidth(), borderColor = if (runningThis) gold.copy(alpha = .55f) else hairline) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(42.dp).clip(CircleShape).background(if (runningThis) gold else Color(0xFF2A2822)), contentAlignment = Alignment.Center) {
                Text(scene.symbol, color = if (runningThis) ink else goldBright, fontSize = 19.sp, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(scene.name, color = if (scene.enabled) textPrimary else textDim, fontSize = 18.sp, fontWeight = FontWeight.Medium)
                Text(scene.subtitle, color = textMuted, fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
            Text(if (scene.enabled) "已启用" else "已停用", color = if (scene.enabled) success else textDim, fontSize = 11.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.height(10.dp))
        // With steps titled A and B this reads "2 个步骤 · A → B"; with no steps it reads just "0
        // 个步骤".
        Text(
            "${scene.steps.size} 个步骤" + if (scene.steps.isEmpty()) "" else " · " + scene.steps.joinToString(" → ") { it.title },
            color = textMuted,
            fontSize = 12.sp,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis
        )
        if (scene.parameters.isNotEmpty()) {
            Spacer(Modifier.height(4.dp))
            // Each entry shows as key then value, entries joined by a spaced dot, in the map's
            // iteration order.
            Text(scene.parameters.entries.joinToString("  ·  ") { "${it.key} ${it.value}" }, color = textDim, fontSize = 11.sp)
        }
        Spacer(Modifier.height(4.dp))
        // A blank last-run text shows a dash.
        Text("上次执行 ${scene.lastRun.ifBlank { "—" }}", color = textDim, fontSize = 11.sp)
        Spacer(Modifier.height(12.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            SecondaryButton("调整参数", Modifier.weight(1f), onClick = onEdit)
            // A disabled scene still goes to the store, which explains why it can't run.
            PrimaryButton(
                text = when {
                    // The running label is checked first, so a running scene reads as running even
                    // if it is disabled.
                    runningThis -> "执行中…"
                    scene.enabled -> "运行"
                    else -> "不可用"
                },
                modifier = Modifier.weight(1f),
                onClick = { if (!locked) onRun() }
            )
        }
    }
}

/**
 * Progress of the garage's run: a status line, one row per step with a mark, and a stop or clear
 * button depending on whether it is still running.
 */
@Composable
private fun SceneExecutionPanel(scene: ControllerScene, execution: SceneExecution, onStop: () -> Unit, onClear: () -> Unit) {
    // The when covers every ExecutionStatus, so a new status will not compile until it gets a text
    // and color here.
    val (statusText, statusColor) = when (execution.status) {
        // currentStep is zero-based: index 1 of 4 steps reads "第 2 / 4 步"; the floor of 1 keeps a
        // scene with no steps from showing a total of 0.
        ExecutionStatus.RUNNING -> "正在执行 · 第 ${execution.currentStep + 1} / ${scene.steps.size.coerceAtLeast(1)} 步" to goldBright
        ExecutionStatus.COMPLETED -> "执行完成" to success
        ExecutionStatus.MANUAL -> "已转为手动操作" to warning
        ExecutionStatus.FAILED -> "执行失败" to danger
    }
    UIHSCard(Modifier.fillMaxWidth(), borderColor = statusColor.copy(alpha = .45f), background = Color(0xFF1D1A15)) {
        Eyebrow("当前执行")
        Spacer(Modifier.height(4.dp))
        Text("${scene.symbol}  ${scene.name}", color = textPrimary, fontSize = 20.sp, fontWeight = FontWeight.Medium)
        Text(statusText, color = statusColor, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(10.dp))
        scene.steps.forEachIndexed { index, step ->
            // A completed run marks every step done; otherwise the steps before the current one
            // are done and the current one carries the run's state.
            val (mark, markColor) = when {
                // Worked example: a MANUAL run stopped at currentStep 2 of 4 steps shows ✓ ✓ ■ ○;
                // a FAILED one shows ✕ in place of ■ through the else branch.
                execution.status == ExecutionStatus.COMPLETED || index < execution.currentStep -> "✓" to success
                index > execution.currentStep -> "○" to textDim
                execution.status == ExecutionStatus.RUNNING -> "●" to goldBright
                execution.status == ExecutionStatus.MANUAL -> "■" to warning
                else -> "✕" to danger
            }
            Row(Modifier.fillMaxWidth().padding(vertical = 5.dp), verticalAlignment = Alignment.Top) {
                Text(mark, color = markColor, fontSize = 13.sp, fontWeight = FontWeight.Bold, modifier = Modifier.width(22.dp))
                Column(Modifier.weight(1f)) {
                    // Steps up to and including the current one get the primary text color, later
                    // ones the muted color.
                    Text(step.title, color = if (index <= execution.currentStep) textPrimary else textMuted, fontSize = 14.sp)
                    if (step.detail.isNotBlank()) Text(step.detail, color = textDim, fontSize = 11.sp)
                }
            }
        }
        Spacer(Modifier.height(12.dp))
        // Only a running execution offers stopping; any finished one offers only clearing its
        // record.
        if (execution.status == ExecutionStatus.RUNNING) {
            SecondaryButton("停止后续步骤", Modifier.fillMaxWidth(), onClick = onStop)
            Spacer(Modifier.height(6.dp))
            Text("已完成的动作不会撤销", color = textDim, fontSize = 11.sp)
        } else {
            SecondaryButton("清除记录", Modifier.fillMaxWidth(), onClick = onClear)
        }
    }
}

/**
 * Edits a copy of the scene's parameters; nothing reaches the store until save, and cancel or
 * dismissal drops the edits.
 */
@Composable
private fun SceneParametersDialog(scene: ControllerScene, onDismiss: () -> Unit, onSave: (Map<String, String>) -> Unit) {
    // Keyed on the scene, so opening another scene's dialog starts again from that scene's saved
    // values.
    var values by remember(scene) { mutableStateOf(scene.parameters) }
    UIHSDialog(onDismiss = onDismiss) {
        Eyebrow("SCENE PARAMETERS")
        Spacer(Modifier.height(8.dp))
        Text(scene.name, color = textPrimary, fontSize = 24.sp)
        Spacer(Modifier.height(14.dp))
        if (values.isEmpty()) {
            Text("该模式没有可调整的参数", color = textMuted, fontSize = 13.sp)
        }
        // The keys never change here, since edits only replace values; each edit builds a new map,
        // which is what triggers recomposition.
        values.keys.forEach { key ->
            CredentialField(values.getValue(key), { values = values + (key to it) }, key, scene.parameters[key].orEmpty(), password = false)
            Spacer(Modifier.height(10.dp))
        }
        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            SecondaryButton("取消", Modifier.weight(1f), onClick = onDismiss)
            // Saves the full map, edited and untouched values alike.
            PrimaryButton("保存", Modifier.weight(1f)) { onSave(values) }
        }
    }
}
