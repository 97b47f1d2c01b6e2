/*
 * Builds the camera page and its add and edit dialogs on top of the store. CamerasScreen holds the
 * page state: the picked id, which dialog is open, and a ticking clock. It passes that state, with
 * the store, to the item wrappers the list invokes. CameraViewer keeps its own playback state per
 * camera and drives RtspVideoPlayer through a retry token and a transport override that lasts only
 * for the session. Both dialogs collect an address through a platform EditText and a TCP choice,
 * then hand them back through callbacks that call the store.
 */
package com.dalmevia.corehub.ui

import android.widget.EditText
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.dalmevia.corehub.data.UIHSStore
import com.dalmevia.corehub.model.CameraStatus
import com.dalmevia.corehub.model.CameraUnit
import com.dalmevia.corehub.ui.theme.danger
import com.dalmevia.corehub.ui.theme.gold
import com.dalmevia.corehub.ui.theme.goldBright
import com.dalmevia.corehub.ui.theme.hairline
import com.dalmevia.corehub.ui.theme.ink
import com.dalmevia.corehub.ui.theme.success
import com.dalmevia.corehub.ui.theme.textDim
import com.dalmevia.corehub.ui.theme.textMuted
import com.dalmevia.corehub.ui.theme.textPrimary
import kotlinx.coroutines.delay
import java.time.LocalTime

/**
 * The cameras page: the count and the add button, the selected camera live with a clock, then every
 * camera to choose from; with no camera at all, a card to add one. Adding takes an RTSP address for
 * a camera of this phone, or asks the center to discover its cameras. The store's messages show as
 * its toasts.
 */
@Composable
fun CamerasScreen(store: UIHSStore, navigate: (Screen) -> Unit) {
    // Empty until the user picks one: then the selected garage's first camera is shown.
    val selectedId = remember { mutableStateOf("") }
    // While true, AddCameraDialog is composed below. Cancel, discover and a successful add each
    // set it back to false.
    val addingCamera = remember { mutableStateOf(false) }
    // A non-null camera opens EditCameraDialog for that camera; dismiss and save both clear it.
    val editingCamera = remember { mutableStateOf<CameraUnit?>(null) }
    val clock = remember { mutableStateOf(LocalTime.now()) }
    // Keyed on Unit, the loop starts once and is cancelled when the screen leaves composition,
    // which is the only way the endless loop ends.
    LaunchedEffect(Unit) {
        while (true) {
            delay(1_000)
            clock.value = LocalTime.now()
        }
    }
    val cameras = store.cameras
    // Selection falls back in three steps: the id the user picked, then the first camera of the
    // selected controller, then the first camera of all. If the picked camera disappears from the
    // store, the fallback takes over while selectedId keeps the old value.
    val selected = cameras.firstOrNull { it.id == selectedId.value }
        ?: cameras.firstOrNull { it.controllerId == store.selectedControllerId }
        ?: cameras.firstOrNull()
    // This counts every camera in the store, not only those of the selected garage. Only ONLINE
    // counts; CONNECTING and OFFLINE cameras do not.
    val available = cameras.count { it.status == CameraStatus.ONLINE }

    LazyColumn(Modifier.uihsPagePadding(), contentPadding = PaddingValues(top = 14.dp, bottom = 126.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        item {
            // The back link always navigates to Screen.DEVICES.
            Text(
                "‹ 空间与设备",
                Modifier.clickable { navigate(Screen.DEVICES) }.padding(vertical = 4.dp),
                color = goldBright,
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium,
            )
        }
        item { with(CameraPageHeaderItem(available, store, addingCamera)) { invoke() } }
        // Because the last fallback takes any camera, selected is null only when the store has no
        // camera at all. So the empty card never shows while any camera exists.
        if (selected == null) {
            item { with(EmptyCameraStateItem(addingCamera)) { invoke() } }
        } else {
            item { with(CameraViewerItem(selected, store, clock, editingCamera)) { invoke() } }
            item { with(CameraCollectionItem(store, selected, selectedId)) { invoke() } }
        }
    }

    if (addingCamera.value) {
        AddCameraDialog(
            onDismiss = { addingCamera.value = false },
            onDiscover = {
                addingCamera.value = false
                store.discoverCamera()
            },
            onAdd = { address, forceTcp ->
                // The store adds to the selected garage and answers "" when there is none.
                val id = store.addLocalCamera(address, forceTcp)
                if (id.isEmpty()) {
                    "请先选择一个车库"
                } else {
                    // Setting the returned id makes the new camera the one in the viewer straight
                    // away, ahead of the controller fallback.
                    selectedId.value = id
                    addingCamera.value = false
                    null
                }
            },
        )
    }
    // The dialog closes before the store call. Once the store's camera carries the new address or
    // flag, the viewer's keyed state for that camera starts over.
    editingCamera.value?.let { camera ->
        EditCameraDialog(
            camera = camera,
            onDismiss = { editingCamera.value = null },
            onSave = { address, forceTcp ->
                editingCamera.value = null
                store.updateCameraStream(camera.id, address, forceTcp)
            },
        )
    }
}

/**
 * A title column takes the spare width, and the add chip sits against its bottom edge. Both counts
 * are shown exactly as passed.
 */
@Composable
fun CameraPageHeader(onlineCount: Int, cameraCount: Int, onAddCamera: () -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Bottom) {
        Column(Modifier.weight(1f)) {
            Eyebrow("CAMERAS")
            Spacer(Modifier.height(5.dp))
            Text("摄像头", color = textPrimary, fontSize = 28.sp, fontWeight = FontWeight.Medium)
            Spacer(Modifier.height(3.dp))
            Text("$cameraCount 路画面 · $onlineCount 路在线", color = textDim, fontSize = 13.sp)
        }
        Text(
            "+ 添加",
            Modifier
                .clip(RoundedCornerShape(15.dp))
                .background(Color(0xFF27231D))
                .border(1.dp, gold.copy(alpha = .4f), RoundedCornerShape(15.dp))
                .clickable(onClick = onAddCamera)
                .padding(horizontal = 14.dp, vertical = 9.dp),
            color = goldBright,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

/**
 * The selected camera live. Like the home preview: a 403 while TCP is in use offers to retry
 * without it, any other failure a plain retry; reconnect also restarts the player.
 */
@Composable
fun CameraViewer(camera: CameraUnit, now: String, onReconnect: () -> Unit, onEdit: () -> Unit) {
    // Playback state starts over at IDLE whenever the camera, its address or its TCP flag changes.
    // This keeps an error from the old stream off a new one.
    var playbackState by remember(camera.id, camera.rtspUrl, camera.forceTcp) { mutableStateOf(RtspPlaybackState.IDLE) }
    // forceTcp is not among this key list, so the error text survives a change of only the TCP
    // flag, while playbackState still resets.
    var playbackError by remember(camera.id, camera.rtspUrl) { mutableStateOf("") }
    // Keyed on the id alone, the count survives address edits. RtspVideoPlayer receives it, and
    // each increment is how a retry or a reconnect reaches the player.
    var retryToken by remember(camera.id) { mutableIntStateOf(0) }
    // Null follows the camera's own setting; a transport switch holds only for this session.
    var transportOverrideForceTcp by remember(camera.id, camera.rtspUrl, camera.forceTcp) { mutableStateOf<Boolean?>(null) }
    val effectiveForceTcp = transportOverrideForceTcp ?: camera.forceTcp
    // Only a camera with a non-blank version can count as offline. A camera with a blank version,
    // which the list marks as stored on this phone, never gets the offline visual from its status.
    val offline = camera.version.isNotBlank() && camera.status == CameraStatus.OFFLINE
    // This is a plain substring test, so any message containing 403 counts. Once the override
    // turns TCP off, the value becomes false, and a second failure offers only a plain retry.
    val switchTransport = playbackError.contains("403") && effectiveForceTcp

    UIHSCard(Modifier.fillMaxWidth()) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
            Column(Modifier.weight(1f)) {
                Eyebrow("LIVE VIEW")
                Spacer(Modifier.height(4.dp))
                Text(camera.name, color = textPrimary, fontSize = 20.sp, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text("${camera.location} · ${camera.quality}", color = textMuted, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            Text(now, color = textMuted, fontSize = 13.sp, fontWeight = FontWeight.Medium)
        }
        Spacer(Modifier.height(12.dp))
        // The fixed 206 dp frame is shared by the player, the offline visual, the scrims and the
        // status badge.
        Box(
            Modifier
                .fillMaxWidth()
                .height(206.dp)
                .clip(RoundedCornerShape(18.dp))
                .background(Color(0xFF090B0A)),
        ) {
            // A blank address never starts the player. It shows the same offline visual as an
            // offline camera, and the badge below tells the two cases apart.
            if (offline || camera.rtspUrl.isBlank()) {
                GarageCameraVisual(Modifier.fillMaxSize(), offline = true)
            } else {
                // Each report overwrites both state and message, so the error overlay always shows
                // the player's latest failure.
                RtspVideoPlayer(camera, true, effectiveForceTcp, retryToken, Modifier.fillMaxSize()) { state, message ->
                    playbackState = state
                    playbackError = message
                }
                // Composed after the player in the same Box, the scrim and its text draw over the
                // video.
                if (playbackState == RtspPlaybackState.ERROR) {
                    Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.72f)))
                    Column(
                        Modifier.align(Alignment.Center).padding(horizontal = 24.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text("视频连接失败", color = textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                        Spacer(Modifier.height(4.dp))
                        Text(
                            playbackError.ifBlank { "播放器连接失败。" },
                            color = textMuted,
                            fontSize = 10.sp,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                            textAlign = TextAlign.Center,
                        )
                        Spacer(Modifier.height(8.dp))
                        Text(
                            if (switchTransport) "切换连接方式重试" else "点击重试",
                            Modifier
                                .clip(RoundedCornerShape(12.dp))
                                .background(Color(0xD9101111))
                                .clickable {
                                    // The override is set to false before the token is bumped, so
                                    // the restarted player runs without forced TCP. The camera's
                                    // stored setting is left as it was.
                                    if (switchTransport) transportOverrideForceTcp = false
                                    retryToken += 1
                                }
                                .padding(horizontal = 13.dp, vertical = 7.dp),
                            color = goldBright,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                } else if (playbackState != RtspPlaybackState.PLAYING) {
                    // Any state other than PLAYING or ERROR, IDLE included, gets this lighter
                    // connecting scrim.
                    Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.38f)))
                    Text("正在连接视频…", Modifier.align(Alignment.Center), color = textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                }
            }
            // Order matters here: offline wins over a blank address, and both win over
            // playbackState, which is ignored when the player is not composed.
            val (statusText, statusColor) = when {
                offline -> "暂时离线" to danger
                camera.rtspUrl.isBlank() -> "视频未配置" to danger
                playbackState == RtspPlaybackState.PLAYING -> "实时" to success
                playbackState == RtspPlaybackState.ERROR -> "连接失败" to danger
                else -> "连接中" to gold
            }
            // Drawn last in the Box, the badge sits above the player and any scrim.
            Row(
                Modifier
                    .align(Alignment.TopStart)
                    .padding(10.dp)
                    .clip(RoundedCornerShape(13.dp))
                    .background(Color(0xD9101111))
                    .padding(horizontal = 10.dp, vertical = 7.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(Modifier.size(7.dp).clip(CircleShape).background(statusColor))
                Spacer(Modifier.width(7.dp))
                Text(statusText, color = textPrimary, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            }
        }
        Spacer(Modifier.height(10.dp))
        // The line shows the effective transport. After a switch it reads " · 自动" even though the
        // camera itself still has TCP set.
        Text(
            camera.rtspUrl.ifBlank { "未配置视频地址" } + if (effectiveForceTcp) " · TCP" else " · 自动",
            color = textDim,
            fontSize = 11.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        Spacer(Modifier.height(12.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Reconnect does two things: it bumps the local token, which restarts the player, and
            // it tells the page through onReconnect.
            SecondaryButton("重新连接", Modifier.weight(1f)) {
                retryToken += 1
                onReconnect()
            }
            SecondaryButton("编辑地址", Modifier.weight(1f), onClick = onEdit)
        }
    }
}

/**
 * Lists every camera it is given and marks the one whose id equals selectedId. A tap only reports
 * the row's id, and the caller decides the selection.
 */
@Composable
fun CameraCollectionPanel(cameras: List<CameraUnit>, selectedId: String, onSelect: (String) -> Unit) {
    UIHSCard(Modifier.fillMaxWidth()) {
        SectionLabel("全部摄像头", "${cameras.size} 路")
        Spacer(Modifier.height(6.dp))
        cameras.forEach { camera ->
            val chosen = camera.id == selectedId
            // This when is exhaustive over CameraStatus, so a new status fails to compile until it
            // gets a label and a colour here.
            val (stateText, stateColor) = when (camera.status) {
                CameraStatus.ONLINE -> "在线" to success
                CameraStatus.CONNECTING -> "连接中" to gold
                CameraStatus.OFFLINE -> "离线" to danger
            }
            // The chosen row gets a filled background and a gold border. Other rows are
            // transparent with a hairline. Both keep a 1 dp border, so rows don't shift when the
            // choice moves.
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(vertical = 4.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .background(if (chosen) Color(0xFF27231D) else Color.Transparent)
                    .border(1.dp, if (chosen) gold.copy(alpha = .55f) else hairline, RoundedCornerShape(16.dp))
                    .clickable { onSelect(camera.id) }
                    .padding(horizontal = 12.dp, vertical = 11.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    Text(camera.name, color = textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // A blank version marks the camera as stored on this phone, the same test the
                    // viewer uses to skip its offline state.
                    Text(
                        "${camera.location} · ${camera.quality}" + if (camera.version.isBlank()) " · 本机" else "",
                        color = textDim,
                        fontSize = 11.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                Box(Modifier.size(7.dp).clip(CircleShape).background(stateColor))
                Spacer(Modifier.width(6.dp))
                Text(stateText, color = textMuted, fontSize = 12.sp)
            }
        }
    }
}

/**
 * The offline camera visual serves as an illustration above the prompt and a full-width add
 * button.
 */
@Composable
fun EmptyCameraState(onAddCamera: () -> Unit) {
    UIHSCard(Modifier.fillMaxWidth()) {
        Box(Modifier.fillMaxWidth().height(150.dp).clip(RoundedCornerShape(18.dp)).background(Color(0xFF090B0A))) {
            GarageCameraVisual(Modifier.fillMaxSize(), offline = true)
        }
        Spacer(Modifier.height(14.dp))
        Text("还没有摄像头", color = textPrimary, fontSize = 18.sp, fontWeight = FontWeight.Medium)
        Spacer(Modifier.height(4.dp))
        Text("输入摄像头的 RTSP 地址，或让网关发现车库里的摄像头。", color = textMuted, fontSize = 13.sp, lineHeight = 19.sp)
        Spacer(Modifier.height(14.dp))
        PrimaryButton("添加摄像头", Modifier.fillMaxWidth(), onClick = onAddCamera)
    }
}

/** [onAdd] answers a message to show, or null once the camera is added. */
@Composable
private fun AddCameraDialog(onDismiss: () -> Unit, onDiscover: () -> Unit, onAdd: (String, Boolean) -> String?) {
    // This state lives in plain remember, and the dialog leaves composition when closed. So each
    // opening starts with an empty address, forced TCP and no error.
    var address by remember { mutableStateOf("") }
    var forceTcp by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    UIHSDialog(onDismiss = onDismiss) {
        Eyebrow("NEW CAMERA")
        Spacer(Modifier.height(8.dp))
        Text("添加摄像头", color = textPrimary, fontSize = 27.sp)
        Spacer(Modifier.height(6.dp))
        Text("本机摄像头加入当前车库，只保存在这台手机上。", color = textMuted, fontSize = 13.sp, lineHeight = 19.sp)
        Spacer(Modifier.height(16.dp))
        // The EditText keeps its own text, and address only mirrors it through the watcher
        // callback.
        CameraAddressField("") { address = it }
        Spacer(Modifier.height(11.dp))
        TransportChoice(forceTcp) { forceTcp = it }
        error?.let {
            Spacer(Modifier.height(10.dp))
            Text(it, color = danger, fontSize = 12.sp)
        }
        Spacer(Modifier.height(18.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            SecondaryButton("取消", Modifier.weight(1f), onClick = onDismiss)
            // The answer replaces error, so a successful add sets it back to null as the dialog
            // closes.
            PrimaryButton("添加", Modifier.weight(1f)) { error = onAdd(address, forceTcp) }
        }
        Spacer(Modifier.height(10.dp))
        // Discovery ignores the typed address and the TCP choice.
        SecondaryButton("从网关发现摄像头", Modifier.fillMaxWidth(), onClick = onDiscover)
    }
}

@Composable
private fun EditCameraDialog(camera: CameraUnit, onDismiss: () -> Unit, onSave: (String, Boolean) -> Unit) {
    // Seeded from the camera on each opening, since clearing editingCamera removes this state
    // along with the dialog.
    var address by remember { mutableStateOf(camera.rtspUrl) }
    var forceTcp by remember { mutableStateOf(camera.forceTcp) }
    UIHSDialog(onDismiss = onDismiss) {
        Eyebrow("STREAM")
        Spacer(Modifier.height(8.dp))
        Text("编辑视频地址", color = textPrimary, fontSize = 27.sp)
        Spacer(Modifier.height(6.dp))
        Text(camera.name, color = textMuted, fontSize = 13.sp)
        Spacer(Modifier.height(16.dp))
        CameraAddressField(camera.rtspUrl) { address = it }
        Spacer(Modifier.height(11.dp))
        TransportChoice(forceTcp) { forceTcp = it }
        Spacer(Modifier.height(18.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            SecondaryButton("取消", Modifier.weight(1f), onClick = onDismiss)
            // Save hands the mirrored address and the flag to onSave as they stand.
            PrimaryButton("保存", Modifier.weight(1f)) { onSave(address, forceTcp) }
        }
    }
}

/** The address is typed into a platform EditText; its watcher reports each edit. */
@Composable
private fun CameraAddressField(initial: String, onValueChange: (String) -> Unit) {
    // rememberUpdatedState lets the watcher, which the factory creates once, always call the
    // latest callback rather than the one from the first composition.
    val latestOnValueChange = rememberUpdatedState(onValueChange)
    // There is no update block, so the view reads initial only once, when the EditText is made;
    // later values never reach it.
    AndroidView(
        factory = { context ->
            EditText(context).apply {
                hint = "rtsp://用户名:密码@地址:554/stream"
                isSingleLine = true
                // Clearing the platform background drops the EditText's default underline, leaving
                // the fill and border drawn by the modifier below.
                background = null
                textSize = 15f
                setTextColor(textPrimary.toArgb())
                setHintTextColor(textDim.toArgb())
                // setText runs before the watcher is attached, so the seed text is not reported as
                // an edit. Each dialog seeds its own address state to match.
                setText(initial)
                addTextChangedListener(CameraAddressTextWatcher(latestOnValueChange))
            }
        },
        modifier = Modifier
            .fillMaxWidth()
            .background(ink, RoundedCornerShape(16.dp))
            .border(1.dp, hairline, RoundedCornerShape(16.dp))
            .padding(horizontal = 12.dp, vertical = 4.dp),
    )
}

@Composable
private fun TransportChoice(forceTcp: Boolean, onChange: (Boolean) -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // Two fixed options, forced TCP and automatic, share the row equally. The one equal to
        // forceTcp is highlighted, and a tap reports its value.
        listOf(true to "强制 TCP", false to "自动（UDP 优先）").forEach { (value, label) ->
            val chosen = forceTcp == value
            Text(
                label,
                Modifier
                    .weight(1f)
                    .background(if (chosen) Color(0xFF27231D) else ink, RoundedCornerShape(14.dp))
                    .border(1.dp, if (chosen) gold else hairline, RoundedCornerShape(14.dp))
                    .clickable { onChange(value) }
                    .padding(vertical = 12.dp),
                color = if (chosen) goldBright else textMuted,
                fontSize = 13.sp,
                fontWeight = if (chosen) FontWeight.Medium else FontWeight.Normal,
                textAlign = TextAlign.Center,
            )
        }
    }
}
