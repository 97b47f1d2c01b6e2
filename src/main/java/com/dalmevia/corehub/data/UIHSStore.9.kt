package com.dalmevia.corehub.data

import android.os.Handler
import com.dalmevia.corehub.model.CameraUnit
import java.util.concurrent.ExecutorService
import java.util.concurrent.RejectedExecutionException
import org.json.JSONArray
import org.json.JSONObject

class UIHSStore(private val localStateStore: LocalStateStore, private val handler: Handler, private val executor: ExecutorService, private val centerRepository: CenterRepository) {
    private var savedLocalCameras: Map<String, List<CameraUnit>> = emptyMap()
    private var passwordSalt = ""
    private var passwordHash = ""
    @Volatile private var closed = false
    @Volatile private var realControlGeneration = 0

    private fun validatePasswordChange(currentPassword: String, newPassword: String, confirmation: String): String? {
        val valid = isSignedIn && userAccount.isNotBlank() && passwordHash.isNotBlank()
        // Checks run in this order, so only the first failing rule's message is returned.
        return if (!valid) "请先登录后修改密码" else if (currentPassword.isBlank()) {
            "请输入当前密码"
        } else if (newPassword.length < 8) {
            "新密码至少需要 8 位"
        } else if (!newPassword.any { it.isLetter() } || !newPassword.any { it.isDigit() }) {
            "新密码需要同时包含字母和数字"
        } else if (newPassword == currentPassword) {
            "新密码不能与当前密码相同"
        } else {
            // The confirmation is compared last, after the new password has passed all other
            // rules.
            if (newPassword == confirmation) null else "两次输入的新密码不一致"
        }
    }

    private fun applyRegistration(name: String, account: String, passwordRecord: PasswordRecord) {
        passwordSalt = passwordRecord.salt
        passwordHash = passwordRecord.hash
        userName = name
        userAccount = account
        isSignedIn = true
        setupCompleted = false
        wifiName = ""
        gatewayName = ""
        gatewaySerial = ""
        gatewayAddress = ""
        centers = emptyList()
        activeCenterId = ""
        // Bumping the generation makes executeRemote drop results from requests started before
        // this registration.
        realControlGeneration += 1
        resetIrState()
        centerConnected = false
        centerReachable = false
        centerChecking = false
        centerAuthRequired = false
        centerApiBaseUrl = centerRepository.configure("")
        persistAccount()
    }

    private fun submitLocalWork(workExecutor: ExecutorService = executor, block: () -> Unit) {
        // After close, submitted work is dropped without notice.
        if (closed) return
        try {
            workExecutor.execute(block)
        } catch (_: RejectedExecutionException) {
            // The executor no longer accepts work; the block is dropped.
        }
    }

    private fun postToMain(block: () -> Unit) {
        if (closed) return
        handler.post {
            // Check again when the posted block runs, because the store may close after posting
            // but before the main thread gets to it.
            if (closed) return@post
            block()
        }
    }

    private fun requireCenterConnection(): String? {
        val reason = if (closed) {
            "当前会话已结束，请重新打开应用"
        } else {
            realControlUnavailableReason(
                isSignedIn,
                centerRepository.configured,
                centerConnected,
                centerAuthRequired,
            )
        }
        // The reason is also shown as a toast; null means control is available.
        if (reason != null) showToast(reason)
        return reason
    }

    private fun centerAuthBlocked(): String? {
        if (centerRepository.configured && centerAuthRequired) {
            val reason = "网关会话已失效，请重新认证"
            showToast(reason)
            return reason
        }
        return null
    }

    private fun noteCenterAuthError(error: Throwable) {
        val code = centerErrorCode(error)
        // Only a CenterApiException counts as unauthorized, even though centerErrorCode also reads
        // the message of other errors.
        val unauthorized = error is CenterApiException && (error.statusCode == 401 ||
            code in setOf("unauthorized", "invalid_credentials", "center_credentials_missing", "http_401"))
        if (unauthorized) {
            centerAuthRequired = true
            centerConnected = false
            // A 401 response means the gateway answered, so it is reachable but needs new
            // authentication.
            centerReachable = true
            centerChecking = false
        }
    }

    private fun <T> executeRemote(block: () -> T, onSuccess: (T) -> Unit, onError: (Throwable) -> Unit = { showToast(centerErrorMessage(it)) }, workExecutor: ExecutorService = executor) {
        // Results of a request started before the center connection changed are dropped.
        val requestGeneration = realControlGeneration
        submitLocalWork(workExecutor) {
            // Skip the work entirely if the center connection changed or the store closed while
            // the task was queued.
            if (requestGeneration != realControlGeneration || closed) return@submitLocalWork
            try {
                val value = block()
                // Check the generation again on the main thread, because the connection may have
                // changed while block() was running.
                postToMain { if (requestGeneration == realControlGeneration) onSuccess(value) }
            } catch (error: Throwable) {
                postToMain {
                    if (requestGeneration == realControlGeneration) {
                        noteCenterAuthError(error)
                        onError(error)
                    }
                }
            }
        }
    }

    private fun centerErrorCode(error: Throwable): String = (error as? CenterApiException)?.errorCode ?: error.message.orEmpty()

    @Suppress("CyclomaticComplexMethod")
    private fun centerErrorMessage(error: Throwable): String = when (val code = centerErrorCode(error)) {
        "forbidden" -> "当前账号没有执行此操作的权限"
        "center_credentials_missing" -> "网关未提供登录账号"
        "invalid_credentials", "unauthorized", "http_401" -> "网关登录失败，请检查账号"
        "camera_version_conflict" -> "摄像头设置已更新，请刷新后重试"
        "scene_version_conflict" -> "配置已被其他终端更新，请刷新后重试"
        "vehicle_access_scene_required" -> "请先配置车辆通行场景"
        "vehicle_plate_conflict" -> "该车牌已在通行场景中登记"
        "not_cancelable" -> "当前门控动作已不能安全停止"
        "ir_button_not_found" -> "该按键尚未学习"
        "ir_busy" -> "遥控模块忙，请稍后重试"
        "ir_control_failed", "ir_learn_failed" -> "遥控信号操作失败，请检查模块连接"
        "ir_library_read_only" -> "当前账号没有修改遥控器库的权限"
        else -> "网关暂时不可用：${code.ifBlank { "网络错误" }}"
    }

    private fun showToast(message: String) {
        toast = message
        // Clear only if the same message is still showing, so a newer toast keeps its own 2800 ms.
        handler.postDelayed({ if (toast == message) toast = null }, 2800)
    }

    private fun persist() {
        // Once local storage has failed, nothing more is written.
        if (localStorageError) return
        // A LocalStorageException marks storage as failed; any other error is thrown again.
        runCatching {
            // Cameras with a blank version are kept per center, so a center's unversioned cameras
            // survive switching to another center.
            val nonDocumented = cameras.filter { it.version.isBlank() }
            val currentIds = cameras.map { it.id }.toSet()
            if (activeCenterId.isNotBlank()) {
                // Remove ids that are currently loaded from the saved list, so the unversioned
                // ones added below are not stored twice.
                val preserved = savedLocalCameras[activeCenterId].orEmpty()
                    .filterNot { it.id in currentIds }
                savedLocalCameras = (savedLocalCameras + (activeCenterId to preserved + nonDocumented))
            }
            val documented = cameras.filterNot { it.version.isBlank() }
                .map { activeCenterId to it }
            // Versioned cameras are saved under the active center, then the kept unversioned
            // cameras for every center are added.
            val storedCameras = documented + savedLocalCameras.flatMap { (centerId, values) -> values.map { centerId to it } }
            val root = JSONObject()
                .put("selectedControllerId", selectedControllerId)
            root.put("scenes", JSONArray().also { values -> scenes.forEach { scene -> values.put(JSONObject().put("controllerId", scene.controllerId).put("id", scene.id.name).put("enabled", scene.enabled).put("lastRun", scene.lastRun).put("parameters", JSONObject(scene.parameters)).put("apiId", scene.apiId).put("version", scene.version).put("vehicleAccess", scene.vehicleAccess)) } })
            root.put("cameras", JSONArray().also { values -> storedCameras.forEach { (centerId, unit) -> values.put(JSONObject().put("centerId", centerId).put("id", unit.id).put("name", unit.name).put("location", unit.location).put("status", unit.status.name).put("quality", unit.quality).put("controllerId", unit.controllerId).put("rtspUrl", unit.rtspUrl).put("forceTcp", unit.forceTcp).put("version", unit.version)) } })
            root.put("vehicles", JSONArray().also { values -> vehicles.forEach { vehicle -> values.put(JSONObject().put("id", vehicle.id).put("controllerId", vehicle.controllerId).put("plateNumber", vehicle.plateNumber).put("name", vehicle.name).put("type", vehicle.type.name).put("status", vehicle.status.name).put("validUntil", vehicle.validUntil).put("sceneId", vehicle.sceneId).put("sceneVersion", vehicle.sceneVersion)) } })
            localStateStore.writeState(root)
        }.onFailure { error ->
            if (error is LocalStorageException) markLocalStorageFailure() else throw error
        }
    }
}
