/*
 * Renders a scrollable fallback page when the store has no space to show, with a title and
 * explanation chosen from the store's gateway state. Both texts come from the same ordered flag
 * checks, so they always describe the same case. A resync button calls store.syncFromCenter. The
 * manage and back buttons appear only when their callbacks are passed.
 */
package com.dalmevia.corehub.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalmevia.corehub.data.UIHSStore
import com.dalmevia.corehub.ui.theme.textMuted
import com.dalmevia.corehub.ui.theme.textPrimary

@Composable
fun SpaceUnavailableScreen(
    store: UIHSStore,
    onManage: (() -> Unit)? = null,
    onBack: (() -> Unit)? = null
) {
    // Checks run in order and the first true flag wins: with centerChecking and centerAuthRequired
    // both true, the syncing title is shown.
    val title = when {
        store.centerChecking -> "正在同步空间"
        store.centerAuthRequired -> "请重新认证网关"
        store.centerApiBaseUrl.isBlank() -> "尚未连接网关"
        store.centerConnected -> "暂无可用空间"
        else -> "暂时无法获取空间"
    }
    // Keeps the same branch order as title so the detail always matches the heading.
    val detail = when {
        store.centerChecking -> "正在读取网关中的真实空间和设备，请稍候。"
        store.centerAuthRequired -> "网关会话已失效，认证后才能读取状态和执行操作。"
        store.centerApiBaseUrl.isBlank() -> "连接已配置的网关后，即可查看空间和使用设备。"
        store.centerConnected -> "网关尚未提供空间，请联系安装维护人员完成配置。"
        else -> "请检查手机与网关的连接后重试。尚未取得可用的空间数据。"
    }

    Column(
        modifier = Modifier
            .uihsPagePadding()
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(top = 24.dp, bottom = 120.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Eyebrow(store.homeName)
        Text(text = title, color = textPrimary, fontSize = 26.sp)
        Text(text = detail, color = textMuted, fontSize = 15.sp)
        // Resync is hidden while a check is running and whenever the gateway base URL is blank.
        if (!store.centerChecking && store.centerApiBaseUrl.isNotBlank()) {
            PrimaryButton(
                text = "重新同步",
                modifier = Modifier.fillMaxWidth(),
                onClick = { store.syncFromCenter(showSuccess = true) }
            )
        }
        // A null callback leaves the button out entirely rather than showing a disabled one.
        onManage?.let {
            SecondaryButton(
                text = "管理网关连接",
                modifier = Modifier.fillMaxWidth(),
                onClick = it
            )
        }
        onBack?.let {
            SecondaryButton(
                text = "返回",
                modifier = Modifier.fillMaxWidth(),
                onClick = it
            )
        }
    }
}
