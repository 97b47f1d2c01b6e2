package com.dalmevia.corehub.ui

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalmevia.corehub.model.CameraStatus
import com.dalmevia.corehub.model.CameraUnit
import com.dalmevia.corehub.model.ControllerUnit
import com.dalmevia.corehub.ui.theme.danger
import com.dalmevia.corehub.ui.theme.gold
import com.dalmevia.corehub.ui.theme.goldBright
import com.dalmevia.corehub.ui.theme.success
import com.dalmevia.corehub.ui.theme.textDim
import com.dalmevia.corehub.ui.theme.textMuted
import com.dalmevia.corehub.ui.theme.textPrimary

@Composable
private fun HomeScreen(
    controller: ControllerUnit,
    cameras: List<CameraUnit>,
    connectionEvents: List<ConnectionEvent>,
    listeningActive: Boolean,
    onToggleListening: () -> Unit,
    onReloadDevices: () -> Unit,
    onSelectController: () -> Unit,
    onAddDevice: () -> Unit,
    onChooseControllerHost: (String) -> Unit,
    onPinController: (String, String) -> Unit,
    onEditDevice: (RegisteredDevice) -> Unit,
    onDeleteDevice: (RegisteredDevice) -> Unit,
) {
    // The `when` in the Crossfade handles only "overview", "camera" and "settings". Any other
    // route string renders an empty page.
    var currentTab by remember { mutableStateOf("overview") }
    // Seeded from the first camera only on first composition. It is not re-seeded when `cameras`
    // changes.
    var focusedDeviceId by remember { mutableStateOf(cameras.firstOrNull()?.id) }
    // If the focused id is gone from the list, such as after a delete, this falls back to the
    // first camera. It is null only when the list is empty.
    val currentCamera = remember(cameras, focusedDeviceId) {
        cameras.firstOrNull { it.id == focusedDeviceId } ?: cameras.firstOrNull()
    }
    Scaffold(
        bottomBar = {
            NavigationBar(
                containerColor = Color(0xFF0E0E10),
                tonalElevation = 0.dp,
            ) {
                HomeBottomTab.entries.forEach { tab ->
                    val selected = currentTab == tab.route
                    NavigationBarItem(
                        selected = selected,
                        onClick = { currentTab = tab.route },
                        icon = {
                            HomeBottomNavGlyph(
                                tab = tab,
                                selected = selected,
                                modifier = Modifier.size(31.dp),
                            )
                        },
                        label = { Text(tab.label, fontSize = 11.sp) },
                        colors = NavigationBarItemDefaults.colors(
                            selectedIconColor = gold,
                            selectedTextColor = gold,
                            unselectedIconColor = textDim,
                            unselectedTextColor = textDim,
                            indicatorColor = Color(0xFF1B1B1E),
                        ),
                    )
                }
            }
        },
        containerColor = bgColor,
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(bgColor)
                .padding(padding),
        ) {
            Crossfade(targetState = currentTab, animationSpec = tween(450), label = "tabs") { target ->
                when (target) {
                    "overview" -> OverviewPage(
                        controller = controller,
                        cameras = cameras,
                        connectionEvents = connectionEvents,
                        listeningActive = listeningActive,
                        onToggleListening = onToggleListening,
                        onOpenCamera = { focusedDeviceId = it.id; currentTab = "camera" },
                        onReloadDevices = onReloadDevices,
                    )
                    "camera" -> CameraPage(
                        controller = controller,
                        cameras = cameras,
                        currentCamera = currentCamera,
                        onSelectCamera = { focusedDeviceId = it.id },
                        onReloadDevices = onReloadDevices,
                        onAddDevice = onAddDevice,
                        onEditDevice = onEditDevice,
                        onDeleteDevice = onDeleteDevice,
                    )
                    "settings" -> SettingsPage(
                        onSelectControllerHost = onChooseControllerHost,
                        onPinController = onPinController,
                        onReloadDevices = onReloadDevices,
                    )
                }
            }
        }
    }
}

// Camera preview card: shows a placeholder or the live player with connecting/error
// overlays, plus a status bar with stream state and controller readings.
@Composable
private fun HomeCameraPreview(
    controller: ControllerUnit,
    camera: CameraUnit?,
    active: Boolean,
    modifier: Modifier = Modifier,
) {
    // State is rebuilt whenever the camera, its URL, its transport flag, its status or `active`
    // changes. It starts IDLE in exactly the cases where the box below shows the still visual
    // instead of the player. Otherwise it starts CONNECTING until the player reports back.
    var playbackState by remember(camera?.id, camera?.rtspUrl, camera?.forceTcp, camera?.status, active) {
        mutableStateOf(
            if (!active || camera == null || camera.rtspUrl.isBlank() || camera.version.isNotBlank() && camera.status == CameraStatus.OFFLINE) {
                RtspPlaybackState.IDLE
            } else {
                RtspPlaybackState.CONNECTING
            },
        )
    }
    // The error text is cleared on a camera, URL or `active` change but not on a status change, so
    // a stale message can outlive a status flip.
    var playbackError by remember(camera?.id, camera?.rtspUrl, active) {
        mutableStateOf("")
    }
    // Keyed only on camera id. Bumping this value is what asks the player to reconnect with the
    // same settings.
    var retryToken by remember(camera?.id) {
        mutableIntStateOf(0)
    }
    // Null means "use the camera's own forceTcp". The override is dropped whenever the camera, its
    // URL or its stored forceTcp changes, so a transport switch applies only to the current
    // session of that camera.
    var transportOverrideForceTcp by remember(camera?.id, camera?.rtspUrl, camera?.forceTcp) {
        mutableStateOf<Boolean?>(null)
    }
    // Falls back to forcing TCP when there is neither an override nor a camera.
    val effectiveForceTcp = transportOverrideForceTcp ?: camera?.forceTcp ?: true

    Box(
        modifier = modifier
            .clip(RoundedCornerShape(21.dp))
            .background(Color(0xFF090B0A)),
    ) {
        // The branch order matters. The no-camera, inactive, offline-with-version and blank-URL
        // checks must stay in step with the IDLE condition above and with `statusText` below.
        if (camera == null) {
            GarageCameraVisual(
                modifier = Modifier.fillMaxSize(),
                offline = true,
            )
        } else if (!active) {
            GarageCameraVisual(
                modifier = Modifier.fillMaxSize(),
                offline = camera.status == CameraStatus.OFFLINE,
            )
        } else if (camera.version.isNotBlank() && camera.status == CameraStatus.OFFLINE) {
            GarageCameraVisual(
                modifier = Modifier.fillMaxSize(),
                offline = true,
            )
        } else if (camera.rtspUrl.isBlank()) {
            GarageCameraVisual(
                modifier = Modifier.fillMaxSize(),
                offline = true,
            )
        } else {
            RtspVideoPlayer(
                camera,
                true,
                effectiveForceTcp,
                retryToken,
                Modifier.fillMaxSize(),
            ) { state, message ->
                playbackState = state
                playbackError = message
            }
            // IDLE counts as "connecting" here because the player is already mounted and has not
            // reported yet.
            if (playbackState == RtspPlaybackState.CONNECTING || playbackState == RtspPlaybackState.IDLE) {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Color.Black.copy(alpha = 0.38f)),
                )
                Column(
                    modifier = Modifier.align(Alignment.Center),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Top,
                ) {
                    Text("正在连接视频", color = textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(4.dp))
                    Text("正在连接…", color = textMuted, fontSize = 11.sp)
                }
            }
            if (playbackState == RtspPlaybackState.ERROR) {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Color.Black.copy(alpha = 0.72f)),
                )
                Column(
                    modifier = Modifier
                        .align(Alignment.Center)
                        .padding(horizontal = 24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Top,
                ) {
                    Text("视频连接失败", color = textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(4.dp))
                    Text(
                        text = homePlaybackErrorMessage(playbackError),
                        color = textMuted,
                        fontSize = 10.sp,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Spacer(Modifier.height(8.dp))
                    // A 403 while TCP is forced offers a transport switch. After the switch
                    // `effectiveForceTcp` is false, so a second 403 falls back to the plain retry
                    // label.
                    val retryLabel = if (playbackError.contains("403") && effectiveForceTcp) {
                        "切换连接方式重试"
                    } else {
                        "点击重试"
                    }
                    Text(
                        text = retryLabel,
                        modifier = Modifier
                            .clip(RoundedCornerShape(12.dp))
                            .background(Color(0xD9101111))
                            .clickable {
                                // This mirrors the label condition above. Both the override and
                                // the token change, so the player restarts without forcing TCP
                                // instead of only retrying the same transport.
                                if (playbackError.contains("403") && effectiveForceTcp) {
                                    transportOverrideForceTcp = false
                                    retryToken += 1
                                } else {
                                    retryToken += 1
                                }
                            }
                            .padding(horizontal = 13.dp, vertical = 7.dp),
                        color = goldBright,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
        }
        // Both flags require `active`, so a leftover PLAYING or ERROR state from an inactive
        // preview never colours the indicator.
        val streamPlaying = active && playbackState == RtspPlaybackState.PLAYING
        val streamError = active && playbackState == RtspPlaybackState.ERROR
        // Evaluated in order. Live playback shows green even if the stored status says OFFLINE. An
        // error, a missing camera or an offline status shows red. Any other active preview shows
        // gold, and an inactive online camera is dimmed.
        val indicatorColor = when {
            streamPlaying -> success
            streamError || camera == null || camera.status == CameraStatus.OFFLINE -> danger
            active -> gold
            else -> textDim
        }
        // The order follows the box branches above, so the label always matches what is drawn.
        val statusText = when {
            camera == null -> "暂无摄像头"
            !active -> "选择后播放"
            camera.version.isNotBlank() && camera.status == CameraStatus.OFFLINE -> "暂时离线"
            camera.rtspUrl.isBlank() -> "视频未配置"
            streamPlaying -> "实时"
            streamError -> "连接失败"
            else -> "连接中"
        }
        Row(
            modifier = Modifier
                .align(Alignment.TopStart)
                .fillMaxWidth()
                .padding(10.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Row(
                modifier = Modifier
                    .clip(RoundedCornerShape(13.dp))
                    .background(Color(0xD9101111))
                    .padding(horizontal = 10.dp, vertical = 7.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(modifier = Modifier.size(7.dp).clip(CircleShape).background(indicatorColor))
                Spacer(Modifier.width(7.dp))
                Text(statusText, color = textPrimary, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            }
            Row(
                modifier = Modifier
                    .clip(RoundedCornerShape(13.dp))
                    .background(Color(0xD9101111))
                    .padding(horizontal = 10.dp, vertical = 7.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Readings are interpolated as-is, with no rounding or unit conversion.
                Text("♨ ${controller.temperature}°", color = textPrimary, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                Text("◌ ${controller.humidity}%", color = textPrimary, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}

@Composable
private fun FocusButton(label: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    Text(text = label, modifier = modifier.clip(RoundedCornerShape(15.dp)).background(Color(0xFF17181B)).clickable { onClick() }.padding(vertical = 13.dp), color = textPrimary, fontSize = 12.sp, fontWeight = FontWeight.Bold)
}

@Composable
private fun EmptyText(text: String) {
    Box(modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(22.dp)).background(panelColor).padding(20.dp), contentAlignment = Alignment.Center) {
        Text(text = text, color = textMuted, fontSize = 12.sp, lineHeight = 18.sp)
    }
}

@Composable
private fun EmptyState(text: String) {
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Text(text = text, color = textMuted, fontSize = 13.sp)
    }
}

private fun cameraListSubtitle(
    camera: CameraUnit,
    cameraHealthChecks: Map<String, CameraHealthState>,
): String {
    // A camera without a version shows its IP, or the waiting text if the IP is blank. The health
    // map is not consulted in that case.
    if (camera.version.isBlank()) return camera.ip.ifBlank { "等待查询版本" }
    val health = cameraHealthChecks[camera.id] ?: return "等待检测"
    if (!health.firmwareChecked) return "等待查询版本"
    if (!health.rtspChecked) return "安装实时版后开放视频"
    return if (camera.status == CameraStatus.IN_USE) "直播中" else "实时版"
}

private fun cameraListStatusText(
    camera: CameraUnit,
    cameraHealthChecks: Map<String, CameraHealthState>,
): String {
    // A blank RTSP URL always reads as untested, whatever the health entry says.
    if (camera.rtspUrl.isBlank()) return "未检测"
    val health = cameraHealthChecks[camera.id] ?: return "待检测"
    return when {
        camera.status == CameraStatus.IN_USE -> "直播中"
        camera.status == CameraStatus.STANDBY && health.streamChecked -> "可播放"
        health.streamChecked -> "可播放"
        health.rtspChecked -> "待播放检测"
        health.firmwareChecked -> "待检测"
        else -> "未检测"
    }
}

private fun cameraFooterText(cameraHealthChecks: Map<String, CameraHealthState>): String {
    return when {
        // An empty map, or any camera whose summary is still pending, makes the whole footer
        // pending. Otherwise the strongest check that every camera has passed wins. If none
        // applies, the first entry's detail is shown.
        cameraHealthChecks.isEmpty() || cameraHealthChecks.values.any { it.summary == "待检测" } -> "待检测"
        cameraHealthChecks.values.all { it.streamChecked } -> "已检测，可播放"
        cameraHealthChecks.values.all { it.rtspChecked } -> "已检测播放状态"
        cameraHealthChecks.values.all { it.firmwareChecked } -> "已查询电机固件"
        else -> cameraHealthChecks.values.firstOrNull()?.detail ?: "待检测"
    }
}

/**
 * "403" is matched first, so a message with both 403 and timeout text gets the rejection hint.
 * Timeout matching ignores case. A blank message gets a generic failure text, and any other
 * message is shown as-is.
 */
private fun homePlaybackErrorMessage(message: String): String {
    return when {
        message.contains("403") -> "当前 RTSP 连接被拒绝，可切换 UDP/TCP。"
        message.contains("timed out", ignoreCase = true) || message.contains("timeout", ignoreCase = true) -> "连接超时，可能需要切换到另一个连接方式。"
        message.isNotBlank() -> message
        else -> "播放器连接失败。"
    }
}
