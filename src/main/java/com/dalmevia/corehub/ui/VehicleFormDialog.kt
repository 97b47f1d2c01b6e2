/*
 * Runs the add and edit form for a vehicle pass. The fields live in local state seeded from the
 * vehicle, save hands them to the store with a completion callback, and that callback either
 * closes the dialog or shows the store's message. A saving flag does the job of a disabled button,
 * since the shared buttons always accept taps. The name field is a platform EditText bridged into
 * Compose and kept in step with state through a swapped watcher and a guarded setText.
 */
package com.dalmevia.corehub.ui

import android.text.TextWatcher
import android.widget.EditText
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.dalmevia.corehub.data.UIHSStore
import com.dalmevia.corehub.model.Vehicle
import com.dalmevia.corehub.model.VehicleType
import com.dalmevia.corehub.ui.theme.danger
import com.dalmevia.corehub.ui.theme.gold
import com.dalmevia.corehub.ui.theme.goldBright
import com.dalmevia.corehub.ui.theme.hairline
import com.dalmevia.corehub.ui.theme.ink
import com.dalmevia.corehub.ui.theme.textDim
import com.dalmevia.corehub.ui.theme.textMuted
import com.dalmevia.corehub.ui.theme.textPrimary

/**
 * Add form when [vehicle] is null, else the edit form of that vehicle. The store's message is
 * shown under the fields; the dialog closes only when the store reports success.
 */
@Composable
internal fun VehicleFormDialog(store: UIHSStore, vehicle: Vehicle?, onClose: () -> Unit) {
    // Seeded only on first composition; later changes to vehicle do not reset the fields while the
    // dialog stays shown.
    var plate by remember { mutableStateOf(vehicle?.plateNumber.orEmpty()) }
    var name by remember { mutableStateOf(vehicle?.name.orEmpty()) }
    // A new pass starts as a resident.
    var type by remember { mutableStateOf(vehicle?.type ?: VehicleType.RESIDENT) }
    var validUntil by remember { mutableStateOf(vehicle?.validUntil.orEmpty()) }
    // True between a save call and its callback; it also switches the save button's label.
    var saving by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    fun save() {
        // Repeated taps while a request is out are ignored, so one press sends one add or update.
        if (saving) return
        saving = true
        // The old message is cleared as a new attempt starts.
        error = null
        // Residents hold no end date; a blank date is sent as none.
        val until = if (type == VehicleType.VISITOR) validUntil.trim().ifBlank { null } else null
        // A null message means success and closes the dialog; any text is shown under the fields
        // and the form stays open for another try.
        val done: (String?) -> Unit = { message ->
            saving = false
            if (message == null) onClose() else error = message
        }
        // Plate and name go as typed, without trimming.
        if (vehicle == null) store.addVehicle(plate, name, type, until, done)
        else store.updateVehicle(vehicle.id, plate, name, type, until, done)
    }

    // Dismissing by back press or outside tap closes the form like Cancel, even while a save is
    // out.
    UIHSDialog(onDismiss = onClose) {
        // Scrolls when the form is taller than the screen, so the buttons stay reachable.
        Column(Modifier.verticalScroll(rememberScrollState())) {
            Eyebrow(if (vehicle == null) "NEW PASS" else "EDIT PASS")
            Spacer(Modifier.height(8.dp))
            Text(if (vehicle == null) "添加车辆" else "编辑车辆", color = textPrimary, fontSize = 27.sp)
            Spacer(Modifier.height(16.dp))
            CredentialField(plate, { plate = it }, "车牌号", "粤B·12345", password = false)
            Spacer(Modifier.height(11.dp))
            VehicleNameField(name) { name = it }
            Spacer(Modifier.height(11.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                VehicleTypeChoice("住户", type == VehicleType.RESIDENT, Modifier.weight(1f)) { type = VehicleType.RESIDENT }
                VehicleTypeChoice("访客", type == VehicleType.VISITOR, Modifier.weight(1f)) { type = VehicleType.VISITOR }
            }
            // A date typed for a visitor stays in state if the type is switched to resident and
            // back, but it is only sent for visitors.
            if (type == VehicleType.VISITOR) {
                Spacer(Modifier.height(11.dp))
                CredentialField(validUntil, { validUntil = it }, "有效期至", "YYYY-MM-DD", password = false)
            }
            error?.let {
                Spacer(Modifier.height(10.dp))
                Text(it, color = danger, fontSize = 12.sp, lineHeight = 18.sp)
            }
            Spacer(Modifier.height(18.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                SecondaryButton("取消", Modifier.weight(1f), onClick = onClose)
                // Passed as a reference to save, which does the in-flight check itself.
                PrimaryButton(if (saving) "正在保存…" else "保存", Modifier.weight(1f), onClick = ::save)
            }
        }
    }
}

/**
 * The name is typed into a platform EditText. Each update swaps in a watcher holding the current
 * value, so writing that value back into the field is not reported as an edit.
 */
@Composable
private fun VehicleNameField(value: String, onValueChange: (String) -> Unit) {
    // The watcher gets this State rather than the lambda, so it calls whichever callback the
    // latest composition passed.
    val latestOnValueChange = rememberUpdatedState(onValueChange)
    AndroidView(
        factory = { context ->
            EditText(context).apply {
                hint = "车辆名称（选填）"
                isSingleLine = true
                // A null background drops the platform's default field underline, leaving the
                // Compose border as the only frame.
                background = null
                textSize = 15f
                setTextColor(textPrimary.toArgb())
                setHintTextColor(textDim.toArgb())
            }
        },
        modifier = Modifier
            .fillMaxWidth()
            .background(ink, RoundedCornerShape(16.dp))
            .border(1.dp, hairline, RoundedCornerShape(16.dp))
            .padding(horizontal = 12.dp, vertical = 4.dp),
        update = { field ->
            (field.tag as? TextWatcher)?.let(field::removeTextChangedListener)
            val watcher = VehicleNameTextWatcher(value, latestOnValueChange)
            field.addTextChangedListener(watcher)
            field.tag = watcher
            if (field.text.toString() != value) field.setText(value)
        }
    )
}

/**
 * One of the two type options; the caller passes equal weights so both halves match.
 */
@Composable
private fun VehicleTypeChoice(label: String, selected: Boolean, modifier: Modifier, onClick: () -> Unit) {
    Text(
        label,
        modifier
            .background(if (selected) Color(0xFF27231D) else ink, RoundedCornerShape(14.dp))
            .border(1.dp, if (selected) gold else hairline, RoundedCornerShape(14.dp))
            .clickable(onClick = onClick)
            .padding(vertical = 12.dp),
        color = if (selected) goldBright else textMuted,
        fontSize = 14.sp,
        fontWeight = if (selected) FontWeight.Medium else FontWeight.Normal,
        textAlign = TextAlign.Center
    )
}
