/*
 * Shows one garage's passes. It filters the store's vehicles by garage, derives four filter
 * subsets against a single "today" from the store, and hands the counts and the chosen subset to
 * the list items. The filter choice, the edited vehicle, whether the form is open and the vehicle
 * pending deletion are MutableState holders passed as objects to the items and card actions. The
 * dialogs below open from those values, and only deletion calls the store directly here.
 */
package com.dalmevia.corehub.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalmevia.corehub.data.UIHSStore
import com.dalmevia.corehub.model.Vehicle
import com.dalmevia.corehub.model.VehicleRules
import com.dalmevia.corehub.model.VehicleStatus
import com.dalmevia.corehub.model.VehicleType
import com.dalmevia.corehub.ui.theme.danger
import com.dalmevia.corehub.ui.theme.success
import com.dalmevia.corehub.ui.theme.textDim
import com.dalmevia.corehub.ui.theme.textMuted
import com.dalmevia.corehub.ui.theme.textPrimary
import com.dalmevia.corehub.ui.theme.warning

/**
 * The selected garage's vehicle passes. Filters: "all", "available" (enabled and not expired, as
 * home counts them), "resident", "visitor" and "attention" (expired visitor passes).
 */
@Composable
fun VehiclesScreen(store: UIHSStore, onBack: () -> Unit) {
    // Without a selected garage only the fallback screen is drawn.
    val controller = store.selectedController ?: run {
        SpaceUnavailableScreen(store, onBack = onBack)
        return
    }
    val filter = remember { mutableStateOf("all") }
    val editing = remember { mutableStateOf<Vehicle?>(null) }
    val formOpen = remember { mutableStateOf(false) }
    val deleting = remember { mutableStateOf<Vehicle?>(null) }

    // Read once so every expiry check in this composition uses the same day.
    val today = store.todayIso()
    val controllerVehicles = store.vehicles.filter { it.controllerId == controller.id }
    // The subsets overlap: a paused resident counts under resident but not under available, and an
    // expired pass also counts under its type, so the counts need not add up to the total.
    val availableVehicles = controllerVehicles.filter { it.status == VehicleStatus.ENABLED && !VehicleRules.isExpired(it, today) }
    val residentVehicles = controllerVehicles.filter { it.type == VehicleType.RESIDENT }
    val visitorVehicles = controllerVehicles.filter { it.type == VehicleType.VISITOR }
    val attentionVehicles = controllerVehicles.filter { VehicleRules.isExpired(it, today) }
    // Any other filter value, including the initial "all", shows every vehicle of the garage.
    val filtered = when (filter.value) {
        "available" -> availableVehicles
        "resident" -> residentVehicles
        "visitor" -> visitorVehicles
        "attention" -> attentionVehicles
        else -> controllerVehicles
    }

    LazyColumn(Modifier.uihsPagePadding(), contentPadding = PaddingValues(top = 14.dp, bottom = 126.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        // Items in order: access header, garage, overview, then the list header, which is given
        // the counts and the filter holder; the cards follow.
        item { with(VehicleAccessItem(onBack, editing, formOpen)) { invoke() } }
        item { with(GarageItem(store, controller, filter)) { invoke() } }
        item {
            with(AccessOverviewItem(controller, controllerVehicles, availableVehicles.size, residentVehicles.size, visitorVehicles.size, attentionVehicles.size)) { invoke() }
        }
        item {
            VehiclesHeaderItem(controllerVehicles, availableVehicles.size, residentVehicles.size, visitorVehicles.size, attentionVehicles.size, filtered, filter)
        }
        // The empty item is added only when the current filter leaves nothing, and it also
        // receives the unfiltered garage list.
        if (filtered.isEmpty()) {
            item { VehiclesEmptyItem(controllerVehicles, filter, editing, formOpen) }
        }
        // Keyed by id so a card stays tied to its vehicle when the filter or order changes; ids
        // must be unique within the list, since the lazy list rejects duplicate keys.
        items(filtered, key = { it.id }) { vehicle ->
            VehicleCard(
                vehicle = vehicle,
                expired = VehicleRules.isExpired(vehicle, today),
                onEdit = EditVehicleAction(vehicle, editing, formOpen),
                onDelete = DeleteVehicleAction(vehicle, deleting),
                onStatus = VehicleStatusAction(store, vehicle),
            )
        }
    }

    if (formOpen.value) {
        // A null editing value opens the add form and a vehicle opens its edit form; closing only
        // flips formOpen.
        VehicleFormDialog(store, editing.value) { formOpen.value = false }
    }
    deleting.value?.let { vehicle ->
        DeleteVehicleDialog(
            vehicle = vehicle,
            onCancel = { deleting.value = null },
            onConfirm = {
                deleting.value = null
                store.deleteVehicle(vehicle.id)
            },
        )
    }
}

// One pass: plate, name and validity, its state, then edit, pause or enable, and delete.
@Composable
private fun VehicleCard(
    vehicle: Vehicle,
    expired: Boolean,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
    onStatus: (VehicleStatus) -> Unit,
) {
    val enabled = vehicle.status == VehicleStatus.ENABLED
    // Expiry outranks the paused state, since enabling an expired pass still lets nobody in.
    val (stateText, stateColor) = when {
        expired -> "已过期" to danger
        !enabled -> "已暂停" to warning
        else -> "可通行" to success
    }
    // Any type other than RESIDENT is labelled as a visitor.
    val typeText = if (vehicle.type == VehicleType.RESIDENT) "住户" else "访客"
    // Residents always read as long-term whatever validUntil holds; a visitor with no date shows
    // that none is set.
    val validity = when {
        vehicle.type == VehicleType.RESIDENT -> "长期有效"
        vehicle.validUntil.isNullOrBlank() -> "未设置有效期"
        else -> "有效期至 ${vehicle.validUntil}"
    }
    // Tests can find a card by its plate; two passes with the same plate would share a tag.
    UIHSCard(Modifier.fillMaxWidth().testTag("vehicle:${vehicle.plateNumber}")) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
            Column(Modifier.weight(1f)) {
                Text(vehicle.plateNumber, color = textPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(3.dp))
                Text(
                    listOf(vehicle.name, typeText).filter { it.isNotBlank() }.joinToString(" · "),
                    color = textMuted,
                    fontSize = 12.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Text(validity, color = textDim, fontSize = 11.sp)
            }
            Text(stateText, color = stateColor, fontSize = 12.sp, fontWeight = FontWeight.Medium)
        }
        Spacer(Modifier.height(12.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            SecondaryButton("编辑", Modifier.weight(1f), onClick = onEdit)
            // The toggle sends PAUSED from enabled and ENABLED from any other status; expiry is
            // not checked here.
            SecondaryButton(
                if (enabled) "暂停" else "启用",
                Modifier.weight(1f),
                onClick = { onStatus(if (enabled) VehicleStatus.PAUSED else VehicleStatus.ENABLED) }
            )
            SecondaryButton("删除", Modifier.weight(1f), onClick = onDelete)
        }
    }
}

@Composable
private fun DeleteVehicleDialog(vehicle: Vehicle, onCancel: () -> Unit, onConfirm: () -> Unit) {
    // A back press or outside tap cancels, like the cancel button.
    UIHSDialog(onDismiss = onCancel) {
        Eyebrow("DELETE PASS")
        Spacer(Modifier.height(8.dp))
        Text("删除 ${vehicle.plateNumber}？", color = textPrimary, fontSize = 24.sp)
        Spacer(Modifier.height(8.dp))
        Text("删除后该车辆不再自动放行。", color = textMuted, fontSize = 13.sp, lineHeight = 19.sp)
        Spacer(Modifier.height(18.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            SecondaryButton("取消", Modifier.weight(1f), onClick = onCancel)
            PrimaryButton("删除", Modifier.weight(1f), onClick = onConfirm)
        }
    }
}
