package com.dalmevia.corehub.data

import com.dalmevia.corehub.model.CameraStatus
import com.dalmevia.corehub.model.CameraUnit
import com.dalmevia.corehub.model.ExecutionStatus
import com.dalmevia.corehub.model.SceneExecution
import com.dalmevia.corehub.model.VehicleStatus
import com.dalmevia.corehub.model.VehicleType
import java.time.LocalDate

class UIHSStore(
    private val vehicleRepository: VehicleRepository,
    private val cameraRepository: CameraRepository,
) {

    // Applies the stop result reported for a manual override of a running scene.
    private fun onManualOverrideState(controllerId: String, execution: SceneExecution, state: String) {
        // Only "canceled" marks the run MANUAL; any other state leaves the execution as it is and
        // tells the user to wait.
        if (state == "canceled") {
            executions = executions + (controllerId to execution.copy(status = ExecutionStatus.MANUAL))
            controllers = controllers.map { if (it.id == controllerId) it.copy(statusText = "手动操作") else it }
            showToast("后续步骤已停止，已完成动作不会撤销")
        } else {
            showToast("正在等待停止结果，已完成动作不会撤销")
        }
    }

    fun clearExecution(controllerId: String) {
        // Removing an id that has no execution leaves the map unchanged.
        executions = executions - controllerId
    }

    fun reconnectCamera(id: String) {
        // This checks only the auth block, not the connection, so local cameras can still be
        // retried offline.
        if (centerAuthBlocked() != null) return
        val camera = cameras.firstOrNull { it.id == id } ?: return
        // A non-blank version marks a camera the center manages, so it is changed only through the
        // repository; a camera with a blank version stays local to this device.
        if (remoteReady && camera.version.isNotBlank()) {
            cameras = cameras.map { if (it.id == id) it.copy(status = CameraStatus.CONNECTING) else it }
            executeRemote(
                action = { cameraRepository.reconnect(camera) },
                onSuccess = { updated ->
                    cameras = cameras.map { if (it.id == id) updated else it }
                    persist()
                    showToast("正在重新连接…")
                },
            )
            return
        }
        // Center cameras are never changed locally while the remote is not ready.
        if (camera.version.isNotBlank()) {
            requireCenterConnection()
            return
        }
        showToast("正在重试视频连接")
    }

    fun updateCameraStream(id: String, rtspUrl: String, forceTcp: Boolean) {
        if (centerAuthBlocked() != null) return
        val camera = cameras.firstOrNull { it.id == id } ?: return
        val normalized = rtspUrl.trim()
        if (remoteReady && camera.version.isNotBlank()) {
            executeRemote(
                action = { cameraRepository.update(camera, normalized, forceTcp) },
                onSuccess = { updated ->
                    cameras = cameras.map { if (it.id == id) updated else it }
                    persist()
                },
            )
            return
        }
        if (camera.version.isNotBlank()) {
            requireCenterConnection()
            return
        }
        cameras = cameras.map {
            if (it.id == id) {
                it.copy(
                    status = if (normalized.isBlank()) CameraStatus.OFFLINE else CameraStatus.CONNECTING,
                    rtspUrl = normalized,
                    forceTcp = forceTcp,
                )
            } else {
                it
            }
        }
        persist()
    }

    fun addLocalCamera(address: String, forceTcp: Boolean): String {
        val normalized = address.trim()
        // Returns "" when no controller is selected, and nothing is added.
        val controller = selectedController ?: return ""
        val existingCount = cameras.count { it.controllerId == selectedControllerId }
        val sequence = existingCount + 1
        // Only the first camera of a controller has no number; with one camera already there the
        // new one is named "<controller>摄像头 2".
        val name = if (sequence == 1) "${controller.name}摄像头" else "${controller.name}摄像头 $sequence"
        val id = "cam-local-${System.currentTimeMillis()}"
        cameras = cameras + CameraUnit(
            id,
            name,
            controller.name,
            CameraStatus.CONNECTING,
            "1080p",
            selectedControllerId,
            normalized,
            forceTcp,
        )
        persist()
        return id
    }

    fun discoverCamera() {
        if (requireCenterConnection() != null) return
        if (remoteReady) {
            executeRemote(
                action = { cameraRepository.discover(selectedControllerId) },
                onSuccess = { discovered ->
                    if (discovered.isEmpty()) {
                        showToast("网关未发现新的摄像头")
                    } else {
                        val ids = discovered.map { it.id }.toSet()
                        // Discovered cameras replace entries with the same id and are appended at
                        // the end, so their order can change.
                        cameras = cameras.filter { it.id !in ids } + discovered
                        persist()
                        showToast("发现 ${discovered.size} 个摄像头")
                    }
                },
            )
        }
    }

    fun addVehicle(
        plate: String,
        name: String,
        type: VehicleType,
        validUntil: String?,
        onComplete: (String?) -> Unit = {},
    ) {
        val blocked = requireCenterConnection()
        if (blocked != null) {
            onComplete(blocked)
            return
        }
        // The first vehicle-access scene of the selected controller receives new vehicles.
        val accessScene = scenes.firstOrNull { it.controllerId == selectedControllerId && it.vehicleAccess }
        if (remoteReady) {
            if (accessScene == null) {
                val message = "请先在网关配置车辆通行场景"
                showToast(message)
                onComplete(message)
                return
            }
            executeRemote(
                action = { vehicleRepository.create(accessScene, plate, name, type, validUntil) },
                onSuccess = { result ->
                    syncGenerationVersion(result.sceneVersion)
                    vehicles = vehicles + result.vehicle
                    persist()
                    onComplete(null)
                },
                onError = { throwable ->
                    val message = centerErrorMessage(throwable)
                    showToast(message)
                    onComplete(message)
                },
            )
        }
    }

    fun updateVehicle(
        id: String,
        plate: String,
        name: String,
        type: VehicleType,
        validUntil: String?,
        onComplete: (String?) -> Unit = {},
    ) {
        val blocked = requireCenterConnection()
        if (blocked != null) {
            onComplete(blocked)
            return
        }
        val vehicle = vehicles.firstOrNull { it.id == id }
        if (vehicle == null) {
            onComplete("车辆不存在，请刷新后重试")
            return
        }
        if (remoteReady) {
            // A vehicle needs its scene id to be edited remotely; a blank id means local state is
            // stale.
            if (vehicle.sceneId.isBlank()) {
                val message = "车辆通行场景不可用，请刷新后重试"
                showToast(message)
                onComplete(message)
                return
            }
            executeRemote(
                action = { vehicleRepository.update(vehicle, plate, name, type, validUntil) },
                onSuccess = { result ->
                    syncGenerationVersion(result.sceneVersion)
                    vehicles = vehicles.map { if (it.id == id) result.vehicle else it }
                    persist()
                    onComplete(null)
                },
                onError = { throwable ->
                    val message = centerErrorMessage(throwable)
                    showToast(message)
                    onComplete(message)
                },
            )
        }
    }

    fun setVehicleStatus(id: String, status: VehicleStatus) {
        if (requireCenterConnection() != null) return
        val vehicle = vehicles.firstOrNull { it.id == id } ?: return
        if (remoteReady && vehicle.sceneId.isNotBlank()) {
            executeRemote(
                action = { vehicleRepository.setStatus(vehicle, status) },
                onSuccess = { result ->
                    syncGenerationVersion(result.sceneVersion)
                    vehicles = vehicles.map { if (it.id == id) result.vehicle else it }
                    persist()
                },
            )
            return
        }
        showToast("车辆通行场景不可用，请刷新后重试")
    }

    fun deleteVehicle(id: String) {
        if (requireCenterConnection() != null) return
        val vehicle = vehicles.firstOrNull { it.id == id } ?: return
        if (remoteReady && vehicle.sceneId.isNotBlank()) {
            executeRemote(
                action = { vehicleRepository.delete(vehicle) },
                onSuccess = {
                    vehicles = vehicles.filter { it.id != id }
                    persist()
                    refreshFromCenter(false)
                },
            )
            return
        }
        showToast("车辆通行场景不可用，请刷新后重试")
    }

    fun clearToast() {
        toast = null
    }

    /**
     * ISO date such as 2000-01-31, in the device's default time zone.
     */
    fun todayIso(): String = LocalDate.now().toString()
}
