package com.dalmevia.corehub.ui

// TEMP placeholders so that ui/ compiles on branch uicore before the branches that own these
// pieces land (setup, screens, vehcam, remotes, cameras). The lead drops this file.

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.dalmevia.corehub.data.CenterEndpoint
import com.dalmevia.corehub.data.CenterProfile
import com.dalmevia.corehub.data.UIHSStore
import com.dalmevia.corehub.model.CameraUnit
import com.dalmevia.corehub.model.ControllerStatus
import com.dalmevia.corehub.model.ControllerUnit
import com.dalmevia.corehub.model.IrRemote
import com.dalmevia.corehub.model.IrRemoteButton
import com.dalmevia.corehub.model.RemoteCatalogCategory
import com.dalmevia.corehub.model.RemoteCatalogPage
import com.dalmevia.corehub.model.RemoteCatalogRemote
import com.dalmevia.corehub.ui.theme.textPrimary

@Composable
private fun TempScreen(title: String, onBack: (() -> Unit)? = null) {
    Column(Modifier.uihsPagePadding().padding(top = 24.dp)) {
        onBack?.let { Text("返回", color = textPrimary, modifier = Modifier.clickable(onClick = it)) }
        Text(title, color = textPrimary)
    }
}

@Composable fun WifiSetupScreen(store: UIHSStore, onBack: () -> Unit, onOpenDiscovery: () -> Unit) = TempScreen("连接家庭 Wi-Fi", onBack)
@Composable fun GatewayDiscoveryScreen(store: UIHSStore, onBack: () -> Unit, onDeviceReady: () -> Unit) = TempScreen("发现网关", onBack)
@Composable fun CenterManagementScreen(store: UIHSStore, onBack: () -> Unit) = TempScreen("网关管理", onBack)
@Composable fun DevicesScreen(store: UIHSStore, navigate: (Screen) -> Unit) = TempScreen("空间")
@Composable fun RemoteControlScreen(store: UIHSStore, onBack: () -> Unit) = TempScreen("遥控", onBack)
@Composable fun CamerasScreen(store: UIHSStore, navigate: (Screen) -> Unit) = TempScreen("摄像头")
@Composable fun MeScreen(store: UIHSStore, navigate: (Screen) -> Unit) = TempScreen("我的")
@Composable fun ScenesScreen(store: UIHSStore) = TempScreen("生活模式")
@Composable fun VehiclesScreen(store: UIHSStore, onBack: () -> Unit) = TempScreen("车辆通行", onBack)
@Composable fun ActivityLogScreen(store: UIHSStore, onBack: () -> Unit) = TempScreen("空间日志", onBack)

@Composable fun RtspVideoPlayer(camera: CameraUnit, playing: Boolean, forceTcp: Boolean, retryToken: Int, modifier: Modifier, onState: (RtspPlaybackState, String) -> Unit) = GarageCameraVisual(modifier, offline = false)
@Composable fun CameraCollectionPanel(cameras: List<CameraUnit>, selectedId: String, onSelect: (String) -> Unit) = Unit
@Composable fun CameraPageHeader(isCameraAvailable: Int, cameraCount: Int, onAddCamera: () -> Unit) = Unit
@Composable fun CameraViewer(camera: CameraUnit, now: String, onReconnect: () -> Unit, onEdit: () -> Unit) = Unit
@Composable fun EmptyCameraState(onAddCamera: () -> Unit) = Unit

@Composable fun CenterAction(text: String, color: Color, onClick: () -> Unit) = Unit
@Composable fun EmptyCenterCard(text: String) = Unit
@Composable fun DiscoveredCenterCard(endpoint: CenterEndpoint, known: CenterProfile?, active: Boolean, onBind: () -> Unit) = Unit

@Composable internal fun AccessOverviewCard(name: String, location: String, status: ControllerStatus, total: Int, available: Int, residents: Int, visitors: Int, attention: Int) = Unit
@Composable internal fun EmptyVehicleState(hasVehicles: Boolean, filter: String, onAdd: () -> Unit, onClearFilter: () -> Unit) = Unit
@Composable internal fun GarageSwitcher(controllers: List<ControllerUnit>, selectedId: String, onSelect: (String) -> Unit) = Unit
@Composable internal fun VehicleAccessHeader(onBack: () -> Unit, onAdd: () -> Unit) = Unit
@Composable internal fun VehicleFilterBar(selected: String, total: Int, available: Int, residents: Int, visitors: Int, attention: Int, onSelect: (String) -> Unit) = Unit

@Composable fun RemotePanel(remote: IrRemote, store: UIHSStore, onLearn: (IrRemoteButton) -> Unit, onDelete: () -> Unit) = Unit
@Composable internal fun RemoteField(value: String, onValueChange: (String) -> Unit, label: String, hint: String, enabled: Boolean = true, modifier: Modifier = Modifier) = Unit
@Composable internal fun RemoteAction(text: String, enabled: Boolean, modifier: Modifier = Modifier, primary: Boolean = false, danger: Boolean = false, onClick: () -> Unit) = Unit
@Composable internal fun CatalogRow(title: String, subtitle: String, isSelected: Boolean, enabled: Boolean, onClick: () -> Unit) = Unit
@Composable internal fun CatalogRemoteDialogDetail(remote: RemoteCatalogRemote, store: UIHSStore, kind: String, testingRemoteId: MutableState<String?>, step: MutableState<Int>) = Unit
internal fun UIHSStore.loadRemoteCatalog(kind: String, categoryId: Int, brandId: Int, search: String, onComplete: (RemoteCatalogPage?, String?) -> Unit) =
    loadRemoteCatalog(kind, categoryId, brandId, search, onComplete)
internal val RemoteCatalogPage.categoryId: Int? get() = null
internal val RemoteCatalogPage.brandId: Int? get() = null
internal fun remoteCatalogCategories(kind: String, categories: List<RemoteCatalogCategory>): List<RemoteCatalogCategory> = categories

