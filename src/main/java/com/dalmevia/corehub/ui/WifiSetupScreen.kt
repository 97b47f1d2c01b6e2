/*
 * Drives the Wi-Fi step of setup. On first composition it checks the location permission and
 * starts a scan, then shows the networks, the progress card or the scan problem with its recovery
 * buttons. Tapping a network, or confirming a hidden one, sets the selection that opens the
 * connect dialog. The dialog's password check gates two join paths: a direct connection through
 * the manager, or the system add-network panel followed by waiting for the phone to join. Both
 * paths, and the already-connected case, end in `finish`, which saves the SSID in the store and
 * then opens discovery; all screen state is remembered Compose state owned by the screen.
 */
package com.dalmevia.corehub.ui

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.material.Checkbox
import androidx.compose.material.CheckboxDefaults
import androidx.compose.material.LinearProgressIndicator
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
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
import androidx.core.content.ContextCompat

import com.dalmevia.corehub.data.UIHSStore
import com.dalmevia.corehub.data.WifiAccessPoint
import com.dalmevia.corehub.data.WifiScanIssue
import com.dalmevia.corehub.data.WifiSetupManager
import com.dalmevia.corehub.data.manualWifiAccessPoint
import com.dalmevia.corehub.ui.theme.danger
import com.dalmevia.corehub.ui.theme.gold
import com.dalmevia.corehub.ui.theme.hairline
import com.dalmevia.corehub.ui.theme.success
import com.dalmevia.corehub.ui.theme.textDim
import com.dalmevia.corehub.ui.theme.textMuted
import com.dalmevia.corehub.ui.theme.textPrimary
import com.dalmevia.corehub.ui.theme.warning

/**
 * Both location permissions are requested together, but only the fine one is checked afterwards,
 * so a grant of coarse location alone takes the denied path.
 */
private val ScanPermissions = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)

/**
 * First step of setup: the phone joins the home Wi-Fi, which is saved with the account before the
 * gateway search. The manager lives exactly as long as the screen.
 */
@Composable
fun WifiSetupScreen(store: UIHSStore, onBack: () -> Unit, onOpenDiscovery: () -> Unit) {
    val context = LocalContext.current
    val manager = remember { WifiSetupManager(context) }
    // Keyed on the manager instance, so onDispose runs once, when the screen leaves composition,
    // and not on recomposition.
    DisposableEffect(manager) { onDispose { manager.close() } }

    var networks by remember { mutableStateOf<List<WifiAccessPoint>>(emptyList()) }
    var scanning by remember { mutableStateOf(false) }
    // scanIssue chooses the recovery button and scanError holds the text shown with it; `scan` and
    // the permission callback always set or clear the two together.
    var scanIssue by remember { mutableStateOf<WifiScanIssue?>(null) }
    var scanError by remember { mutableStateOf<String?>(null) }
    // A non-null selection is what shows the connect dialog; it holds either a scanned network or
    // one built from the hidden-network form.
    var selected by remember { mutableStateOf<WifiAccessPoint?>(null) }
    // Shared by both join paths and passed to the dialog, where it blocks further taps and changes
    // the button label while true.
    var connecting by remember { mutableStateOf(false) }
    var connectError by remember { mutableStateOf<String?>(null) }
    var hiddenOpen by remember { mutableStateOf(false) }

    // Only the previous problem is cleared: the old network list stays on screen during a rescan
    // until onSuccess replaces it, and an error leaves it unchanged.
    fun scan() {
        scanning = true
        scanIssue = null
        scanError = null
        manager.scan(
            onSuccess = { scanning = false; networks = it },
            onError = { issue, message -> scanning = false; scanIssue = issue; scanError = message }
        )
    }
    // The result map has one entry per requested permission; a missing or false fine-location
    // entry sets the same state a scan problem would, so the problem card offers the grant button.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { granted ->
        if (granted[Manifest.permission.ACCESS_FINE_LOCATION] == true) scan()
        else {
            scanIssue = WifiScanIssue.PERMISSION_DENIED
            scanError = "没有附近 Wi-Fi 扫描权限"
        }
    }
    // Android returns nearby networks only to apps holding the location permission.
    fun requestScan() {
        // If the permission is already held, no dialog appears and the scan starts at once;
        // otherwise scanning starts only from the launcher callback above.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) scan()
        else permissionLauncher.launch(ScanPermissions)
    }
    // Keyed on Unit, so the first scan request runs once when the screen enters composition, not
    // on every recomposition.
    LaunchedEffect(Unit) { requestScan() }

    fun finish(ssid: String) {
        // The store is written before navigating, so it already holds the SSID when discovery
        // opens.
        store.saveWifi(ssid)
        onOpenDiscovery()
    }
    fun connect(accessPoint: WifiAccessPoint, password: String) {
        // Any earlier error is cleared before the call, and both callbacks reset connecting, so
        // the dialog leaves its busy state whatever the outcome.
        connecting = true
        connectError = null
        manager.connectDirect(
            accessPoint,
            password,
            onSuccess = { connecting = false; finish(accessPoint.ssid) },
            onError = { connecting = false; connectError = it }
        )
    }
    // The system panel saves the network; the manager then waits until the phone has joined it.
    fun addThroughSystem(accessPoint: WifiAccessPoint, password: String) {
        // The error is cleared first, but connecting is set only after the panel has launched; if
        // no activity handles the intent, the method returns with the message and starts no wait.
        connectError = null
        try {
            context.startActivity(manager.createAddNetworkIntent(accessPoint, password))
        } catch (_: ActivityNotFoundException) {
            connectError = "系统不支持添加网络面板，请在系统 Wi-Fi 设置中连接"
            return
        }
        connecting = true
        // Waits by SSID alone, since the password went to the system panel; dismissing the dialog
        // calls stopAwaitingConnection to end this wait.
        manager.awaitConnection(
            accessPoint.ssid,
            onSuccess = { connecting = false; finish(accessPoint.ssid) },
            onError = { connecting = false; connectError = it }
        )
    }
    fun openSettings(action: String) {
        // runCatching swallows any launch failure, so a settings button whose page cannot be
        // opened does nothing.
        runCatching { context.startActivity(Intent(action)) }
    }

    LazyColumn(
        Modifier.uihsPagePadding(),
        contentPadding = PaddingValues(top = 14.dp, bottom = 40.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        item {
            SetupHeader("WI-FI SETUP", "连接家庭 Wi-Fi", "手机需要与网关处于同一局域网，才能发现并绑定网关。", onBack)
        }
        item {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                // The count reflects the current list, which during a rescan is still the previous
                // result.
                SectionLabel("附近网络", if (scanning) "扫描中" else "${networks.size} 个")
                CenterAction("重新扫描", gold) { requestScan() }
            }
        }
        // The progress card appears only while the list is empty; a rescan over existing results
        // shows only the label change above.
        if (scanning && networks.isEmpty()) {
            item {
                UIHSCard(Modifier.fillMaxWidth()) {
                    Text("正在扫描附近 Wi-Fi", color = textPrimary, fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.height(8.dp))
                    LinearProgressIndicator(Modifier.fillMaxWidth(), color = gold)
                }
            }
        }
        // Shown whenever a problem is set. The extra button depends on the problem, and retry
        // always goes through requestScan, so the permission is checked again before scanning.
        scanIssue?.let { issue ->
            item {
                UIHSCard(Modifier.fillMaxWidth(), borderColor = warning.copy(alpha = 0.5f)) {
                    Text(scanError.orEmpty(), color = warning, fontSize = 14.sp, lineHeight = 20.sp)
                    Spacer(Modifier.height(12.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        when (issue) {
                            WifiScanIssue.WIFI_DISABLED -> SecondaryButton("打开 Wi-Fi", Modifier.weight(1f)) { openSettings(Settings.Panel.ACTION_WIFI) }
                            WifiScanIssue.LOCATION_DISABLED -> SecondaryButton("打开定位服务", Modifier.weight(1f)) { openSettings(Settings.ACTION_LOCATION_SOURCE_SETTINGS) }
                            WifiScanIssue.PERMISSION_DENIED -> SecondaryButton("授予权限", Modifier.weight(1f)) { permissionLauncher.launch(ScanPermissions) }
                            // A plain scan failure has no setting to open, so only the retry
                            // button is shown.
                            WifiScanIssue.SCAN_FAILED -> Unit
                        }
                        PrimaryButton("重试", Modifier.weight(1f)) { requestScan() }
                    }
                }
            }
        }
        // All three conditions must hold, so a failed scan shows only the problem card and never
        // this empty card as well.
        if (!scanning && scanIssue == null && networks.isEmpty()) {
            item { EmptyCenterCard("附近没有可用的 Wi-Fi，可重新扫描或添加隐藏网络") }
        }
        // Rows are keyed by SSID. Tapping a row clears the error left by an earlier attempt before
        // selecting it, so the new dialog opens without a stale message.
        items(networks, key = { it.ssid }) { network ->
            WifiNetworkRow(network) { connectError = null; selected = network }
        }
        item {
            SecondaryButton("添加隐藏网络", Modifier.fillMaxWidth()) { hiddenOpen = true }
        }
    }

    // The same dialog serves scanned and hidden networks. Dismissing it ends any connection wait,
    // resets connecting and clears the selection; onUse skips joining because the phone is already
    // on the network.
    selected?.let { network ->
        WifiConnectDialog(
            network = network,
            connecting = connecting,
            error = connectError,
            onDismiss = { manager.stopAwaitingConnection(); connecting = false; selected = null },
            onUse = { finish(network.ssid) },
            onConnect = { password -> connect(network, password) },
            onSystemPanel = { password -> addThroughSystem(network, password) },
            onOpenSettings = { openSettings(Settings.ACTION_WIFI_SETTINGS) }
        )
    }
    if (hiddenOpen) {
        // Confirming replaces this dialog with the connect dialog by building an access point from
        // the typed SSID and the open flag.
        HiddenNetworkDialog(
            onDismiss = { hiddenOpen = false },
            onConfirm = { ssid, open ->
                hiddenOpen = false
                connectError = null
                selected = manualWifiAccessPoint(ssid, open)
            }
        )
    }
}

/**
 * Stacks the back action, eyebrow, title and detail text with fixed gaps; internal, so it is
 * visible across the module.
 */
@Composable
internal fun SetupHeader(eyebrow: String, title: String, detail: String, onBack: () -> Unit) {
    Column {
        CenterAction("返回", textMuted, onBack)
        Spacer(Modifier.height(14.dp))
        Eyebrow(eyebrow)
        Spacer(Modifier.height(5.dp))
        Text(title, color = textPrimary, fontSize = 28.sp, fontWeight = FontWeight.Medium)
        Spacer(Modifier.height(6.dp))
        Text(detail, color = textMuted, fontSize = 13.sp, lineHeight = 19.sp)
    }
}

@Composable
private fun WifiNetworkRow(network: WifiAccessPoint, onClick: () -> Unit) {
    // The clip comes before clickable, so the touch ripple is bounded by the 22 dp rounded shape;
    // a connected network gets a gold border.
    UIHSCard(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(22.dp))
            .clickable(onClick = onClick),
        borderColor = if (network.connected) gold.copy(alpha = 0.55f) else hairline
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            SignalBars(network.strength)
            Spacer(Modifier.width(14.dp))
            Column(Modifier.weight(1f)) {
                Text(network.ssid, color = textPrimary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(3.dp))
                Text("${network.security.label} · ${network.band}", color = textDim, fontSize = 12.sp)
            }
            when {
                network.connected -> Text("已连接", color = success, fontSize = 12.sp, fontWeight = FontWeight.Medium)
                !network.supported -> Text("不支持", color = danger, fontSize = 12.sp)
            }
        }
    }
}

// Four bars, lit up to the network's strength (1–4).
@Composable
private fun SignalBars(strength: Int) {
    // Bar n is 4n dp tall, so the heights run 4, 8, 12 and 16 dp, bottom-aligned in an 18 dp row.
    // A strength of 0 or less lights no bars; 4 or more lights all of them.
    Row(Modifier.height(18.dp), horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.Bottom) {
        (1..4).forEach { bar ->
            Box(
                Modifier
                    .width(4.dp)
                    .height((4 * bar).dp)
                    .clip(RoundedCornerShape(2.dp))
                    .background(if (bar <= strength) gold else hairline)
            )
        }
    }
}

@Composable
private fun WifiConnectDialog(
    network: WifiAccessPoint,
    connecting: Boolean,
    error: String?,
    onDismiss: () -> Unit,
    onUse: () -> Unit,
    onConnect: (String) -> Unit,
    onSystemPanel: (String) -> Unit,
    onOpenSettings: () -> Unit,
) {
    // Keyed on the network, so picking another network resets the password and its error, while
    // recomposition keeps them.
    var password by remember(network) { mutableStateOf("") }
    var passwordError by remember(network) { mutableStateOf<String?>(null) }
    // WPA passphrases are 8 to 63 characters; the system refuses shorter ones outright.
    fun checked(action: (String) -> Unit) {
        // Taps are ignored while a join is running, so no second attempt starts. Example: on a
        // network that needs a password, a 7-character entry only sets the error; on an open
        // network the check is skipped and an empty password is passed on.
        if (connecting) return
        if (network.security.requiresPassword && password.length < 8) {
            passwordError = "Wi-Fi 密码至少 8 位"
            return
        }
        passwordError = null
        action(password)
    }
    UIHSDialog(onDismiss = onDismiss) {
        Eyebrow("WI-FI")
        Spacer(Modifier.height(8.dp))
        Text(network.ssid, color = textPrimary, fontSize = 24.sp)
        Spacer(Modifier.height(4.dp))
        Text("${network.security.label} · ${network.band}", color = textMuted, fontSize = 13.sp)
        Spacer(Modifier.height(16.dp))
        // Order matters: connected is tested before unsupported, so a network the phone has
        // already joined can be used even if this screen cannot join it itself.
        when {
            network.connected -> {
                Text("手机已连接此网络", color = textMuted, fontSize = 13.sp)
                Spacer(Modifier.height(16.dp))
                PrimaryButton("使用此网络", Modifier.fillMaxWidth(), onClick = onUse)
            }
            !network.supported -> {
                Text("暂不支持 ${network.security.label}，请使用系统 Wi-Fi 设置连接", color = warning, fontSize = 13.sp, lineHeight = 19.sp)
                Spacer(Modifier.height(16.dp))
                SecondaryButton("打开系统 Wi-Fi 设置", Modifier.fillMaxWidth(), onClick = onOpenSettings)
            }
            else -> {
                if (network.security.requiresPassword) {
                    CredentialField(password, { password = it }, "Wi-Fi 密码", "", password = true)
                    Spacer(Modifier.height(12.dp))
                }
                (passwordError ?: error)?.let {
                    Text(it, color = danger, fontSize = 12.sp, lineHeight = 18.sp)
                    Spacer(Modifier.height(12.dp))
                }
                PrimaryButton(if (connecting) "正在连接…" else "连接", Modifier.fillMaxWidth()) { checked(onConnect) }
                Spacer(Modifier.height(10.dp))
                SecondaryButton("通过系统面板保存", Modifier.fillMaxWidth()) { checked(onSystemPanel) }
            }
        }
    }
}

@Composable
private fun HiddenNetworkDialog(onDismiss: () -> Unit, onConfirm: (String, Boolean) -> Unit) {
    // These values are remembered only while the dialog is shown, so reopening it starts with an
    // empty name and the open box unchecked.
    var ssid by remember { mutableStateOf("") }
    var open by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    UIHSDialog(onDismiss = onDismiss) {
        Eyebrow("HIDDEN NETWORK")
        Spacer(Modifier.height(8.dp))
        Text("添加隐藏网络", color = textPrimary, fontSize = 24.sp)
        Spacer(Modifier.height(16.dp))
        CredentialField(ssid, { ssid = it }, "网络名称（SSID）", "", password = false)
        Spacer(Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(open, { open = it }, colors = CheckboxDefaults.colors(checkedColor = gold))
            Text("开放网络（无密码）", color = textMuted, fontSize = 13.sp)
        }
        error?.let {
            Spacer(Modifier.height(6.dp))
            Text(it, color = danger, fontSize = 12.sp)
        }
        Spacer(Modifier.height(16.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            SecondaryButton("取消", Modifier.weight(1f), onClick = onDismiss)
            PrimaryButton("下一步", Modifier.weight(1f)) {
                // Only a blank name is refused. The SSID is passed exactly as typed, and the error
                // stays visible until the next tap on this button.
                if (ssid.isBlank()) error = "请输入网络名称" else onConfirm(ssid, open)
            }
        }
    }
}
