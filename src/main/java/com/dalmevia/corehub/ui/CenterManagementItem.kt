/*
 * Draws the gateway-discovery section of a lazy list. It shows a header with the scan status and a
 * rescan action, then one of three bodies: a progress card, an empty card, or one card per
 * discovered endpoint. A warning line and a manual-add button follow. All state is passed in by
 * the caller. This code only reads the scan flags, the discovered list and the message. Its only
 * writes are bumping refreshKey, resetting manualError, opening manualOpen and binding a center
 * through the store.
 */
package com.dalmevia.corehub.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.LinearProgressIndicator
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dalmevia.corehub.data.CenterEndpoint
import com.dalmevia.corehub.data.UIHSStore
import com.dalmevia.corehub.data.toCenterProfile
import com.dalmevia.corehub.ui.theme.gold
import com.dalmevia.corehub.ui.theme.textPrimary
import com.dalmevia.corehub.ui.theme.textSecondary
import com.dalmevia.corehub.ui.theme.warning

@Composable
internal fun LazyItemScope.CenterManagementItem(
    scanning: MutableState<Boolean>,
    subnetScanning: MutableState<Boolean>,
    discovered: MutableState<List<CenterEndpoint>>,
    refreshKey: MutableIntState,
    scanMessage: MutableState<String?>,
    store: UIHSStore,
    manualError: MutableState<String?>,
    manualOpen: MutableState<Boolean>,
) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        // Either scan flag being set shows the scanning label; otherwise the count is shown, for
        // example three endpoints give "3 台".
        SectionLabel("发现附近网关", if (scanning.value||subnetScanning.value) "扫描中" else "${discovered.value.size} 台")
        // Incrementing the counter is the only rescan signal sent from here; code that keys on
        // refreshKey decides what happens next.
        CenterAction("重新扫描", gold) { refreshKey.intValue++ }
    }
    Spacer(Modifier.height(10.dp))
    // Branch order matters: the progress card appears only while nothing has been found yet, so
    // endpoints found mid-scan are listed immediately.
    when {
        discovered.value.isEmpty()&&(scanning.value||subnetScanning.value) -> UIHSCard(Modifier.fillMaxWidth()) {
            Column(verticalArrangement = Arrangement.SpaceBetween, horizontalAlignment = Alignment.Start) {
                Text("正在搜索中心", color = textPrimary, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(6.dp))
                // If both flags are set, the subnet-scan text wins.
                Text(if(subnetScanning.value)"系统 mDNS 未返回，正在扫描局域网端口..." else "正在通过 Android NsdManager 搜索 _corehub._tcp...", color = textSecondary, fontSize = 11.sp, lineHeight = 17.sp)
                Spacer(Modifier.height(8.dp))
                LinearProgressIndicator(Modifier.fillMaxWidth(), color = gold)
            }
        }
        // With no scan running and no results, the scan message, if any, replaces the default
        // text.
        discovered.value.isEmpty() -> EmptyCenterCard(scanMessage.value ?: "暂未发现网关")
        else -> Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
            discovered.value.forEach { endpoint: CenterEndpoint ->
                // Saved center that corresponds to this endpoint, if any
                val knownProfile=store.centers.firstOrNull { it.matches(endpoint) }
                // Tapping a card builds a new profile from the endpoint and binds it as active,
                // even when a saved profile already matched.
                DiscoveredCenterCard(endpoint, knownProfile, knownProfile?.id==store.activeCenterId) { store.bindCenter(endpoint.toCenterProfile(), activate=true) }
            }
        }
    }
    // When the list is empty, the message already appears inside the empty card, so it is repeated
    // here only beside results.
    if(scanMessage.value!=null&&discovered.value.isNotEmpty()){
        Spacer(Modifier.height(9.dp))
        Text(scanMessage.value ?: "", color=warning, fontSize=11.sp)
    }
    Spacer(Modifier.height(10.dp))
    // The previous error is cleared before opening so the manual form starts without a stale
    // message.
    SecondaryButton("手动添加网关", Modifier.fillMaxWidth(), onClick={manualError.value=null;manualOpen.value=true})
}
