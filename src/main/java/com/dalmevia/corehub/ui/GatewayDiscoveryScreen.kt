/*
 * Runs the gateway step of setup. CenterScanEffect writes NSD and port-scan results into state
 * that the screen owns. The screen merges those results with gateways the user added by hand into
 * one option list, and tracks the chosen ids in tap order. bind passes the chosen gateways to the
 * store. Pressing rescan bumps refreshKey, which restarts the whole search. Manual entries and the
 * selection are not touched by a rescan.
 */
package com.dalmevia.corehub.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.LinearProgressIndicator
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

import com.dalmevia.corehub.data.CenterDiscovery
import com.dalmevia.corehub.data.CenterEndpoint
import com.dalmevia.corehub.data.CenterLanScanner
import com.dalmevia.corehub.data.CenterProfile
import com.dalmevia.corehub.data.DEFAULT_CENTER_PORT
import com.dalmevia.corehub.data.UIHSStore
import com.dalmevia.corehub.data.endpointCenterId
import com.dalmevia.corehub.data.manualCenterApiBaseUrl
import com.dalmevia.corehub.ui.theme.danger
import com.dalmevia.corehub.ui.theme.gold
import com.dalmevia.corehub.ui.theme.hairline
import com.dalmevia.corehub.ui.theme.textDim
import com.dalmevia.corehub.ui.theme.textMuted
import com.dalmevia.corehub.ui.theme.textPrimary
import com.dalmevia.corehub.ui.theme.textSecondary
import com.dalmevia.corehub.ui.theme.warning

/** How long NSD may stay silent before the LAN port scan takes over. */
private const val NSD_WAIT_MILLIS = 4_000L

/**
 * Second step of setup: finds the centers on the LAN, lets the user pick one or several and binds
 * them; the first one chosen becomes the active center.
 */
@Composable
fun GatewayDiscoveryScreen(store: UIHSStore, onBack: () -> Unit, onDeviceReady: () -> Unit) {
    // These states are owned here but written by CenterScanEffect, so they are passed as
    // MutableState rather than as values. The screen only reads them.
    val scanning = remember { mutableStateOf(false) }
    val subnetScanning = remember { mutableStateOf(false) }
    val discovered = remember { mutableStateOf<List<CenterEndpoint>>(emptyList()) }
    // Only ever incremented. Each new value restarts both keyed effects in CenterScanEffect.
    val refreshKey = remember { mutableIntStateOf(0) }
    val scanMessage = remember { mutableStateOf<String?>(null) }
    CenterScanEffect(store, refreshKey.intValue, scanning, subnetScanning, discovered, scanMessage)

    // Manual gateways are kept outside the scan state, so a rescan clearing discovered leaves them
    // in place.
    var manualOptions by remember { mutableStateOf<List<GatewayOption>>(emptyList()) }
    // A List rather than a Set, because its order is the tap order that bind relies on.
    var selectedIds by remember { mutableStateOf<List<String>>(emptyList()) }
    var manualOpen by remember { mutableStateOf(false) }
    var manualError by remember { mutableStateOf<String?>(null) }
    var bindError by remember { mutableStateOf<String?>(null) }
    // Rebuilt on every recomposition from the current scan results.
    val found = discovered.value.map { it.toGatewayOption() }
    // A manual entry is hidden when a found endpoint has the exact same apiBaseUrl, so a center
    // found both ways is listed once, as the found one.
    val options = found + manualOptions.filterNot { manual -> found.any { it.apiBaseUrl == manual.apiBaseUrl } }

    fun bind() {
        // Kept in the order chosen, so the first tapped gateway becomes the active one.
        val chosen = selectedIds.mapNotNull { id -> options.firstOrNull { it.id == id } }
        // Ids whose gateway is no longer listed (for example after a rescan) were already dropped
        // by mapNotNull. If none remain, the user sees this error instead of a bind.
        if (chosen.isEmpty()) {
            bindError = "请至少选择一台网关"
            return
        }
        // One gateway goes through the per-field overload, several go through the profile-list
        // overload. Both return whether the store accepted the binding.
        val bound = if (chosen.size == 1) {
            chosen.single().run { store.completeGatewaySetup(id, name, siteName, serial, address, apiBaseUrl, apiVersion, identityStable) }
        } else {
            store.completeGatewaySetup(chosen.map { it.toCenterProfile() })
        }
        // The screen only moves on when the store reports success. Otherwise it stays and shows
        // the error.
        if (bound) onDeviceReady() else bindError = "网关地址无效，请重新扫描或手动添加"
    }

    LazyColumn(
        Modifier.uihsPagePadding(),
        contentPadding = PaddingValues(top = 14.dp, bottom = 40.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        item {
            // The subtitle names the connected Wi-Fi only when the store has a non-blank name.
            SetupHeader(
                "GATEWAY SETUP",
                "绑定家庭网关",
                if (store.wifiName.isBlank()) "选择要绑定的网关，可同时绑定多台。" else "已连接 ${store.wifiName}，选择要绑定的网关，可同时绑定多台。",
                onBack
            )
        }
        item {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                // Shows the scanning label while either phase runs, and the option count
                // otherwise.
                SectionLabel("附近网关", if (scanning.value || subnetScanning.value) "扫描中" else "${options.size} 台")
                // A new key value disposes the running search and starts a fresh one.
                CenterAction("重新扫描", gold) { refreshKey.intValue++ }
            }
        }
        // The empty state shows a progress card during either scan phase. Afterwards it shows the
        // scan's message, or the default text when there is none.
        if (options.isEmpty()) {
            item {
                if (scanning.value || subnetScanning.value) CenterSearchCard(subnetScanning.value)
                else EmptyCenterCard(scanMessage.value ?: "暂未发现网关")
            }
        }
        // LazyColumn keys must be unique. add drops repeated ids among found endpoints, and a
        // manual entry with the same id replaces the older one.
        items(options, key = { it.id }) { option ->
            GatewayOptionCard(option, option.id in selectedIds) {
                bindError = null
                // Removing keeps the order of the rest. Adding appends, so a re-selected gateway
                // moves to the end.
                selectedIds = if (option.id in selectedIds) selectedIds - option.id else selectedIds + option.id
            }
        }
        // With no options the message is already inside the empty card. It is repeated here only
        // when the list has entries.
        if (scanMessage.value != null && options.isNotEmpty()) {
            item { Text(scanMessage.value.orEmpty(), color = warning, fontSize = 11.sp) }
        }
        item {
            Column {
                bindError?.let {
                    Text(it, color = danger, fontSize = 12.sp)
                    Spacer(Modifier.height(10.dp))
                }
                // The label counts selectedIds, including any whose gateway is no longer listed.
                PrimaryButton(if (selectedIds.isEmpty()) "绑定网关" else "绑定所选网关（${selectedIds.size}）", Modifier.fillMaxWidth(), onClick = ::bind)
                Spacer(Modifier.height(10.dp))
                // The old manual error is cleared before the dialog opens, so it does not show
                // again.
                SecondaryButton("手动添加网关", Modifier.fillMaxWidth()) { manualError = null; manualOpen = true }
            }
        }
    }

    // On submit, manualAddressError validates the text and keeps the dialog open if it returns a
    // message. A valid address gets an id from endpointCenterId of its API base URL, a fixed API
    // version and identityStable = false. The displayed address is the trimmed input plus
    // DEFAULT_CENTER_PORT, so " host " becomes "host:" followed by the port. The new entry
    // replaces any manual one with the same id, is auto-selected if not already, and the dialog
    // closes.
    if (manualOpen) {
        ManualCenterDialog(
            error = manualError,
            onDismiss = { manualOpen = false },
            onSubmit = { address ->
                manualError = manualAddressError(address)
                if (manualError != null) return@ManualCenterDialog
                val apiBaseUrl = manualCenterApiBaseUrl(address)
                val option = GatewayOption(
                    id = endpointCenterId(apiBaseUrl),
                    name = "UIHS Home Center",
                    siteName = "",
                    serial = "",
                    address = "${address.trim()}:$DEFAULT_CENTER_PORT",
                    detail = "手动添加",
                    apiBaseUrl = apiBaseUrl,
                    apiVersion = "1",
                    identityStable = false,
                )
                manualOptions = manualOptions.filterNot { it.id == option.id } + option
                if (option.id !in selectedIds) selectedIds = selectedIds + option.id
                bindError = null
                manualOpen = false
            }
        )
    }
}

/**
 * Searches the LAN while the caller shows it: NSD discovery first; when it has found nothing after
 * [NSD_WAIT_MILLIS], the LAN port scan. A new [refreshKey] starts over; leaving closes both.
 * Each endpoint found also refreshes the bound center it matches.
 */
@Composable
internal fun CenterScanEffect(
    store: UIHSStore,
    refreshKey: Int,
    scanning: MutableState<Boolean>,
    subnetScanning: MutableState<Boolean>,
    discovered: MutableState<List<CenterEndpoint>>,
    scanMessage: MutableState<String?>,
) {
    // Both helpers are remembered without keys, so each keeps one instance for as long as this
    // effect stays composed.
    val context = LocalContext.current
    val discovery = remember { CenterDiscovery(context) }
    val lanScanner = remember { CenterLanScanner(context) }
    // Shared by both search phases. A find goes into the list through the de-duplicating add and
    // is also passed to the store's bound-center update.
    val onFound: (CenterEndpoint) -> Unit = { discovered.add(it); store.updateBoundCenter(it) }
    // Keyed on instances that never change, so these run their dispose only when CenterScanEffect
    // leaves composition.
    DisposableEffect(discovery) { DiscoveryDisposable(discovery) }
    DisposableEffect(lanScanner) { LanScannerDisposable(lanScanner) }
    // On each new key Compose disposes the previous round first, then resets the results, message
    // and phase flags before starting NSD, so nothing from the old round survives.
    DisposableEffect(refreshKey) {
        discovered.value = emptyList()
        scanMessage.value = null
        subnetScanning.value = false
        scanning.value = true
        discovery.start(onFound = onFound, onError = { scanMessage.value = it })
        DiscoveryAndLanScannerDisposable(discovery, lanScanner)
    }
    // The coroutine is cancelled when the key changes, so an old round's timer can never start a
    // port scan.
    LaunchedEffect(refreshKey) {
        delay(NSD_WAIT_MILLIS)
        // Only the UI flag drops here. Discovery itself is not stopped in this effect, so later
        // NSD finds still land in discovered.
        scanning.value = false
        // Example: NSD reports a center at 2.5 s, so at 4 s the list is non-empty and the port
        // scan is skipped.
        if (discovered.value.isNotEmpty()) return@LaunchedEffect
        subnetScanning.value = true
        // onFinished sets the no-gateway message only if both phases found nothing. onError
        // replaces any message with the scanner's own.
        lanScanner.scan(
            onFound = onFound,
            onFinished = {
                subnetScanning.value = false
                if (discovered.value.isEmpty()) scanMessage.value = "局域网内未发现网关，可手动添加"
            },
            onError = {
                subnetScanning.value = false
                scanMessage.value = it
            }
        )
    }
}

// NSD and the port scan may both report one center; the first report is kept.
private fun MutableState<List<CenterEndpoint>>.add(endpoint: CenterEndpoint) {
    // An endpoint is dropped when it matches an existing one by id or by apiBaseUrl compared
    // case-insensitively. Assigning a new list, not mutating the old one, is what triggers
    // recomposition.
    if (value.none { it.id == endpoint.id || it.apiBaseUrl.equals(endpoint.apiBaseUrl, ignoreCase = true) }) value = value + endpoint
}

@Composable
private fun CenterSearchCard(subnetScanning: Boolean) {
    UIHSCard(Modifier.fillMaxWidth()) {
        Text("正在搜索中心", color = textPrimary, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(6.dp))
        // The text follows the phase: the NSD wording first, then the port-scan wording once
        // subnetScanning is true.
        Text(if (subnetScanning) "系统 mDNS 未返回，正在扫描局域网端口..." else "正在通过 Android NsdManager 搜索网关...", color = textSecondary, fontSize = 11.sp, lineHeight = 17.sp)
        Spacer(Modifier.height(8.dp))
        LinearProgressIndicator(Modifier.fillMaxWidth(), color = gold)
    }
}

@Composable
private fun GatewayOptionCard(option: GatewayOption, selected: Boolean, onToggle: () -> Unit) {
    // Clipping before clickable keeps the touch ripple inside the rounded corners. The border
    // turns gold while the option is selected.
    UIHSCard(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(22.dp))
            .clickable(onClick = onToggle),
        borderColor = if (selected) gold else hairline
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(option.name, color = textPrimary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                if (option.siteName.isNotBlank()) {
                    Spacer(Modifier.height(2.dp))
                    Text(option.siteName, color = textMuted, fontSize = 12.sp)
                }
                Spacer(Modifier.height(4.dp))
                // Blank parts are skipped. A manual entry has a blank serial, so it shows only its
                // address and the manual-add label.
                Text(listOf(option.address, option.detail, option.serial).filter { it.isNotBlank() }.joinToString(" · "), color = textDim, fontSize = 11.sp)
            }
            Spacer(Modifier.width(12.dp))
            Text(if (selected) "已选择" else "选择", color = if (selected) gold else textDim, fontSize = 12.sp, fontWeight = FontWeight.Medium)
        }
    }
}

/**
 * The detail line is built from the endpoint, e.g. scheme "https" and apiVersion "2" give "HTTPS ·
 * API v2".
 */
private fun CenterEndpoint.toGatewayOption() = GatewayOption(
    id = id,
    name = displayName,
    siteName = siteName,
    serial = serial,
    address = displayAddress,
    detail = "${scheme.uppercase()} · API v$apiVersion",
    apiBaseUrl = apiBaseUrl,
    apiVersion = apiVersion,
    identityStable = identityStable,
)

/**
 * Used only for multi-gateway binding. The display-only detail field is left out of the profile.
 */
private fun GatewayOption.toCenterProfile() = CenterProfile(
    id = id,
    name = name,
    siteName = siteName,
    serial = serial,
    address = address,
    apiBaseUrl = apiBaseUrl,
    apiVersion = apiVersion,
    identityStable = identityStable,
)
