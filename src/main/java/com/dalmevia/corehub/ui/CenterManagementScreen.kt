package com.dalmevia.corehub.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dalmevia.corehub.data.CenterEndpoint
import com.dalmevia.corehub.data.CenterProfile
import com.dalmevia.corehub.data.DEFAULT_CENTER_PORT
import com.dalmevia.corehub.data.UIHSStore
import com.dalmevia.corehub.data.endpointCenterId
import com.dalmevia.corehub.data.manualCenterApiBaseUrl
import com.dalmevia.corehub.ui.theme.danger
import com.dalmevia.corehub.ui.theme.gold
import com.dalmevia.corehub.ui.theme.hairline
import com.dalmevia.corehub.ui.theme.success
import com.dalmevia.corehub.ui.theme.textDim
import com.dalmevia.corehub.ui.theme.textMuted
import com.dalmevia.corehub.ui.theme.textPrimary
import com.dalmevia.corehub.ui.theme.textSecondary
import com.dalmevia.corehub.ui.theme.warning

private val Ipv4Pattern = Regex("""((25[0-5]|2[0-4]\d|1\d\d|[1-9]?\d)\.){3}(25[0-5]|2[0-4]\d|1\d\d|[1-9]?\d)""")

/** Null for a dotted IPv4 address, else the message the manual-add dialog shows. */
internal fun manualAddressError(address: String): String? =
    if (Ipv4Pattern.matches(address.trim())) null else "请输入有效的 IPv4 地址，例如 192.168.1.20"

/**
 * The bound centers (switch, rename, remove, gateway sign-in) above the LAN search, where more
 * centers are bound one by one or added by hand.
 */
@Composable
fun CenterManagementScreen(store: UIHSStore, onBack: () -> Unit) {
    val scanning = remember { mutableStateOf(false) }
    val subnetScanning = remember { mutableStateOf(false) }
    val discovered = remember { mutableStateOf<List<CenterEndpoint>>(emptyList()) }
    val refreshKey = remember { mutableIntStateOf(0) }
    val scanMessage = remember { mutableStateOf<String?>(null) }
    val manualError = remember { mutableStateOf<String?>(null) }
    val manualOpen = remember { mutableStateOf(false) }
    CenterScanEffect(store, refreshKey.intValue, scanning, subnetScanning, discovered, scanMessage)

    var renaming by remember { mutableStateOf<CenterProfile?>(null) }
    var renameError by remember { mutableStateOf<String?>(null) }
    var removing by remember { mutableStateOf<CenterProfile?>(null) }
    var credentialsOpen by remember { mutableStateOf(false) }
    var credentialsSubmitting by remember { mutableStateOf(false) }
    var credentialsError by remember { mutableStateOf<String?>(null) }
    // Arriving from the re-auth banner, or losing the session while here, asks for sign-in at once.
    LaunchedEffect(store.centerAuthRequired) {
        if (store.centerAuthRequired) credentialsOpen = true
    }

    LazyColumn(
        Modifier.uihsPagePadding(),
        contentPadding = PaddingValues(top = 14.dp, bottom = 96.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        item {
            SetupHeader("CENTER GATEWAYS", "网关管理", "切换当前网关，或绑定局域网中的其他网关。", onBack)
        }
        if (store.centerAuthRequired) {
            item {
                UIHSCard(Modifier.fillMaxWidth(), borderColor = warning.copy(alpha = 0.5f)) {
                    Text("网关会话已失效，登录后才能读取状态和执行操作。", color = warning, fontSize = 13.sp, lineHeight = 19.sp)
                    Spacer(Modifier.height(12.dp))
                    PrimaryButton("重新认证", Modifier.fillMaxWidth()) { credentialsError = null; credentialsOpen = true }
                }
            }
        }
        item { SectionLabel("已绑定网关", "${store.centers.size} 台") }
        if (store.centers.isEmpty()) {
            item { EmptyCenterCard("尚未绑定网关，请在下方扫描或手动添加") }
        }
        items(store.centers, key = { it.id }) { center ->
            val active = center.id == store.activeCenterId
            BoundCenterCard(
                center = center,
                active = active,
                status = if (active) activeCenterStatus(store) else null,
                onSwitch = { store.switchCenter(center.id) },
                onSignIn = { credentialsError = null; credentialsOpen = true },
                onRename = { renameError = null; renaming = center },
                onRemove = { removing = center },
            )
        }
        item {
            Spacer(Modifier.height(8.dp))
            CenterManagementItem(scanning, subnetScanning, discovered, refreshKey, scanMessage, store, manualError, manualOpen)
        }
    }

    renaming?.let { center ->
        RenameCenterDialog(
            center = center,
            error = renameError,
            onDismiss = { renaming = null },
            onSubmit = { name ->
                renameError = store.renameCenter(center.id, name)
                if (renameError == null) renaming = null
            }
        )
    }
    removing?.let { center ->
        UIHSDialog(onDismiss = { removing = null }) {
            Eyebrow("REMOVE CENTER")
            Spacer(Modifier.height(8.dp))
            Text("移除 ${center.displayName}？", color = textPrimary, fontSize = 22.sp)
            Spacer(Modifier.height(8.dp))
            Text("移除后需重新扫描或手动添加才能再次使用该网关。", color = textMuted, fontSize = 13.sp, lineHeight = 19.sp)
            Spacer(Modifier.height(18.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                SecondaryButton("取消", Modifier.weight(1f)) { removing = null }
                PrimaryButton("确认移除", Modifier.weight(1f)) {
                    store.removeCenter(center.id)
                    removing = null
                }
            }
        }
    }
    if (manualOpen.value) {
        ManualCenterDialog(
            error = manualError.value,
            onDismiss = { manualOpen.value = false },
            onSubmit = { address ->
                manualError.value = manualAddressError(address)
                if (manualError.value != null) return@ManualCenterDialog
                val apiBaseUrl = manualCenterApiBaseUrl(address)
                val profile = CenterProfile(
                    id = endpointCenterId(apiBaseUrl),
                    name = "UIHS Home Center",
                    address = "${address.trim()}:$DEFAULT_CENTER_PORT",
                    apiBaseUrl = apiBaseUrl,
                )
                if (store.bindCenter(profile, activate = true)) manualOpen.value = false
                else manualError.value = "网关地址无效，请重新扫描或手动添加"
            }
        )
    }
    if (credentialsOpen) {
        CenterCredentialsDialog(
            submitting = credentialsSubmitting,
            error = credentialsError,
            onDismiss = { credentialsOpen = false },
            onSubmit = { username, password ->
                credentialsSubmitting = true
                credentialsError = null
                store.authenticateCenter(username, password) { error ->
                    credentialsSubmitting = false
                    credentialsError = error
                    if (error == null) credentialsOpen = false
                }
            }
        )
    }
}

private fun activeCenterStatus(store: UIHSStore): Pair<String, Color> = when {
    store.centerChecking -> "连接中" to textMuted
    store.centerAuthRequired -> "需要认证" to warning
    store.centerConnected -> "已连接" to success
    else -> "未连接" to danger
}

@Composable
private fun BoundCenterCard(
    center: CenterProfile,
    active: Boolean,
    status: Pair<String, Color>?,
    onSwitch: () -> Unit,
    onSignIn: () -> Unit,
    onRename: () -> Unit,
    onRemove: () -> Unit,
) {
    UIHSCard(Modifier.fillMaxWidth(), borderColor = if (active) gold.copy(alpha = 0.7f) else hairline) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(center.displayName, Modifier.weight(1f), color = textPrimary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            if (active) Text("当前", color = gold, fontSize = 12.sp, fontWeight = FontWeight.Medium)
        }
        Spacer(Modifier.height(4.dp))
        Text(listOf(center.address, center.serial).filter { it.isNotBlank() }.joinToString(" · "), color = textDim, fontSize = 11.sp)
        status?.let { (text, color) ->
            Spacer(Modifier.height(4.dp))
            Text(text, color = color, fontSize = 12.sp)
        }
        Spacer(Modifier.height(12.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // For the active center, switching reconnects it.
            CenterAction(if (active) "重新连接" else "切换", gold, onSwitch)
            if (active) CenterAction("认证", gold, onSignIn)
            CenterAction("重命名", textSecondary, onRename)
            CenterAction("移除", danger, onRemove)
        }
    }
}

@Composable
internal fun CenterAction(text: String, color: Color, onClick: () -> Unit) {
    Text(
        text,
        Modifier
            .clip(RoundedCornerShape(12.dp))
            .background(color.copy(alpha = 0.12f))
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 7.dp),
        color = color,
        fontSize = 12.sp,
        fontWeight = FontWeight.Medium
    )
}

@Composable
internal fun EmptyCenterCard(message: String) {
    UIHSCard(Modifier.fillMaxWidth()) {
        Text(message, color = textSecondary, fontSize = 13.sp, lineHeight = 19.sp)
    }
}

@Composable
internal fun DiscoveredCenterCard(endpoint: CenterEndpoint, knownProfile: CenterProfile?, active: Boolean, onBind: () -> Unit) {
    UIHSCard(Modifier.fillMaxWidth(), borderColor = if (active) gold.copy(alpha = 0.7f) else hairline) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(endpoint.displayName, color = textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                if (endpoint.siteName.isNotBlank()) {
                    Spacer(Modifier.height(2.dp))
                    Text(endpoint.siteName, color = textMuted, fontSize = 12.sp)
                }
                Spacer(Modifier.height(4.dp))
                Text(listOf(endpoint.displayAddress, endpoint.serial).filter { it.isNotBlank() }.joinToString(" · "), color = textDim, fontSize = 11.sp)
                if (knownProfile != null) {
                    Spacer(Modifier.height(4.dp))
                    Text(if (active) "当前网关" else "已绑定", color = if (active) gold else success, fontSize = 11.sp)
                }
            }
            Spacer(Modifier.width(10.dp))
            CenterAction(
                when {
                    active -> "重新绑定"
                    knownProfile != null -> "切换"
                    else -> "绑定"
                },
                gold,
                onBind
            )
        }
    }
}

@Composable
internal fun ManualCenterDialog(error: String?, onDismiss: () -> Unit, onSubmit: (String) -> Unit) {
    var address by remember { mutableStateOf("") }
    UIHSDialog(onDismiss = onDismiss) {
        Eyebrow("MANUAL CENTER")
        Spacer(Modifier.height(8.dp))
        Text("手动添加网关", color = textPrimary, fontSize = 24.sp)
        Spacer(Modifier.height(8.dp))
        Text("输入网关的局域网 IPv4 地址，端口 $DEFAULT_CENTER_PORT。", color = textMuted, fontSize = 13.sp, lineHeight = 19.sp)
        Spacer(Modifier.height(16.dp))
        CredentialField(address, { address = it }, "网关 IP 地址", "", password = false)
        error?.let {
            Spacer(Modifier.height(10.dp))
            Text(it, color = danger, fontSize = 12.sp, lineHeight = 18.sp)
        }
        Spacer(Modifier.height(18.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            SecondaryButton("取消", Modifier.weight(1f), onClick = onDismiss)
            PrimaryButton("添加", Modifier.weight(1f)) { onSubmit(address) }
        }
    }
}

@Composable
private fun RenameCenterDialog(center: CenterProfile, error: String?, onDismiss: () -> Unit, onSubmit: (String) -> Unit) {
    var name by remember(center.id) { mutableStateOf(center.name) }
    UIHSDialog(onDismiss = onDismiss) {
        Eyebrow("RENAME CENTER")
        Spacer(Modifier.height(8.dp))
        Text("重命名网关", color = textPrimary, fontSize = 24.sp)
        Spacer(Modifier.height(16.dp))
        CredentialField(name, { name = it }, "网关名称", "", password = false)
        error?.let {
            Spacer(Modifier.height(10.dp))
            Text(it, color = danger, fontSize = 12.sp)
        }
        Spacer(Modifier.height(18.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            SecondaryButton("取消", Modifier.weight(1f), onClick = onDismiss)
            PrimaryButton("保存", Modifier.weight(1f)) { onSubmit(name) }
        }
    }
}
