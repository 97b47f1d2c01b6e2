package com.dalmevia.corehub.data

import com.dalmevia.corehub.model.IrAcState
import com.dalmevia.corehub.model.IrLearningSession
import com.dalmevia.corehub.model.IrLibrarySnapshot
import com.dalmevia.corehub.model.IrRemote
import com.dalmevia.corehub.model.PendingRfCapture
import com.dalmevia.corehub.model.RemoteRules
import java.util.concurrent.Executors

class UIHSStore(private val centerRepository: CenterRepository) {
    // AC state requested while another AC send is still in flight
    private var pendingAcSend: Pair<String, IrAcState>? = null

    private val learningExecutor = Executors.newSingleThreadExecutor()
    /**
     * Separate single-thread executors keep learning and cancel requests from waiting on each
     * other while still running each kind in order.
     */
    private val controlExecutor = Executors.newSingleThreadExecutor()

    fun transmitIrRemote(remoteId: String, key: String) {
        if (!remoteOperationAllowed(write = false)) return
        val remote = irLibrary.remotes.firstOrNull { it.id == remoteId } ?: return
        val button = remote.buttons?.firstOrNull { it.key == key } ?: return
        // AC-state buttons must go through controlIrAc.
        if (!button.hasSignal || button.usesAcState) return
        irRemoteBusy = true
        executeRemote(
            block = { centerRepository.transmitIrRemote(remoteId, key) },
            onSuccess = { irRemoteBusy = false },
            onError = ::remoteOperationFailed,
        )
    }

    fun controlIrAc(remoteId: String, state: IrAcState) {
        // Errors here are shown both as a flash and a toast rather than returning silently.
        val connectionError = if (!canUseRemotes) remoteConnectionMessage() else if (!irLibrary.writable) "遥控器库为只读" else null
        if (connectionError != null) {
            flashRemoteError(connectionError)
            showToast(connectionError)
            return
        }
        val remote = irLibrary.remotes.firstOrNull { it.id == remoteId && it.acState != null } ?: return
        // The override is recorded before the in-flight check, so the requested state is applied
        // at once even when its send is only queued.
        irAcOverrides = irAcOverrides + (remoteId to state)
        if (irAcSending) {
            // This replaces any earlier queued request, even for a different remote.
            pendingAcSend = remoteId to state
            return
        }
        sendIrAcState(remote.id, state)
    }

    /**
     * Only one AC send is in flight at a time; later requests collapse into pendingAcSend, so only
     * the newest queued state is sent. On success the override is dropped only if it still equals
     * the state just sent, and a queued state identical to it is not resent. On error the queued
     * send is discarded and both overrides are cleared.
     */
    private fun sendIrAcState(remoteId: String, state: IrAcState) {
        irAcSending = true
        executeRemote(
            block = { centerRepository.controlIrAc(remoteId, state) },
            onSuccess = { updated ->
            replaceIrRemote(updated)
            irAcSending = false
            val next = pendingAcSend
            pendingAcSend = null
            if (irAcOverrides[remoteId] == state) irAcOverrides -= remoteId
            if (next != null && (next.first != remoteId || next.second != state)) sendIrAcState(next.first, next.second)
            },
            onError = {
            irAcSending = false
            val next = pendingAcSend
            pendingAcSend = null
            irAcOverrides -= remoteId
            if (next != null) irAcOverrides -= next.first
            remoteOperationFailed(it)
            },
        )
    }

    fun captureIrRemote(remoteId: String, key: String, label: String, kind: String) {
        // Only one RF capture may wait for parameters; a new capture is refused until it is saved
        // or discarded.
        if (!remoteOperationAllowed(write = true) || pendingRfCapture != null) return
        val remote = irLibrary.remotes.firstOrNull { it.id == remoteId } ?: return
        if (remote.catalogBound) { flashRemoteError("码库遥控器不支持学习"); return }
        // The key is normalized before validation, so " Power " becomes "power".
        val safeKey = key.trim().lowercase()
        if (!RemoteRules.validKind(kind) || !RemoteRules.validKey(safeKey)) { irRemoteError = "内部名称须为 1–32 位小写字母、数字或下划线"; return }
        val session = IrLearningSession(remoteId = remoteId, remoteName = remote.name, key = safeKey, label = label.trim(), kind = kind)
        irLearningSession = session
        irRemoteBusy = true
        irLearningCancelling = false
        executeRemote(
            block = { centerRepository.captureIrRemote(remoteId, safeKey, session.label, kind) },
            onSuccess = { result ->
            irRemoteBusy = false
            irLearningSession = null
            irLearningCancelling = false
            when {
                result.outcome == "success" && result.remote != null -> { replaceIrRemote(result.remote); showToast("学习成功") }
                // An RF result without an updated remote still needs modulation and data rate, so
                // it is held until saveRfCapture.
                result.outcome == "success" && result.rf != null && kind == "rf" -> {
                    pendingRfCapture = PendingRfCapture(session, result.rf, "entry-${java.util.UUID.randomUUID()}")
                    showToast("信号已捕获，请补全参数")
                }
                result.outcome == "cancelled" -> showToast("学习已取消")
                else -> {
                    val message = if (result.outcome == "timeout") "未检测到信号，请重试" else "学习未完成，请重试"
                    flashRemoteError(message)
                    showToast(message)
                }
            }
            },
            onError = {
            irLearningSession = null
            irLearningCancelling = false
            remoteOperationFailed(it)
            },
            workExecutor = learningExecutor,
        )
    }

    /**
     * Both callbacks compare against the captured session, so a late reply cannot change or report
     * on a newer learning session.
     */
    fun cancelIrLearning() {
        val session = irLearningSession ?: return
        if (irLearningCancelling) return
        irLearningCancelling = true
        executeRemote(
            block = { centerRepository.cancelIrLearning(session.kind) },
            onSuccess = { if (irLearningSession == session) showToast("正在取消学习…") },
            onError = {
                if (irLearningSession == session) {
                    irLearningCancelling = false
                    val message = remoteErrorMessage(it)
                    flashRemoteError(message)
                    showToast(message)
                }
            },
            workExecutor = controlExecutor,
        )
    }

    fun saveRfCapture(modulation: Int, dataRate: Int) {
        val pending = pendingRfCapture ?: return
        if (!remoteOperationAllowed(write = true)) return
        // The parameters are validated on a copy, so pendingRfCapture stays unchanged until the
        // save succeeds.
        val error = pending.signal.copy(modulation = modulation, dataRate = dataRate).validationError()
        if (error != null) { irRemoteError = error; return }
        irRemoteBusy = true
        executeRemote(
            block = { centerRepository.saveRfCapture(pending, modulation, dataRate) },
            onSuccess = {
            replaceIrRemote(it)
            pendingRfCapture = null
            irRemoteBusy = false
            showToast("射频按键已保存")
            },
            onError = ::remoteOperationFailed,
        )
    }

    fun discardRfCapture() {
        // While busy, a save may still be using the pending capture, so the discard is ignored.
        if (!irRemoteBusy) pendingRfCapture = null
    }

    private fun replaceIrRemote(remote: IrRemote) {
        val current = irLibrary
        // A remote whose id is not already in the library is not added.
        irLibrary = current.copy(remotes = current.remotes.map { if (it.id == remote.id) remote else it })
    }

    private fun resetIrState() {
        irLibrary = IrLibrarySnapshot(); irLibraryLoading = false; irLibraryError = null
        irRemoteBusy = false; irLearningSession = null; irLearningCancelling = false
        pendingRfCapture = null; irRemoteError = null; irAcOverrides = emptyMap()
        irAcSending = false; pendingAcSend = null
    }

    private fun remoteErrorMessage(error: Throwable): String = when (centerErrorCode(error)) {
        "ir_learn_failed", "ir_gateway_transmit_failed", "ir_control_failed" -> "信号操作失败，请检查模块连接"
        "ir_busy" -> "遥控模块正忙，请等待当前学习或发射结束"
        "ir_not_configured" -> "网关尚未配置红外 / 射频模块"
        "invalid_capture_kind" -> "遥控器或按键参数无效，请刷新后重试"
        "invalid_capture_request" -> "遥控器或按键参数无效，请刷新后重试"
        "ir_remote_create_failed" -> "遥控器创建失败，请重试"
        "ir_library_read_only" -> "遥控器库为只读"
        "ir_remote_not_found" -> "遥控器或按键已被修改，请刷新后重试"
        "invalid_remote_button" -> "遥控器或按键参数无效，请刷新后重试"
        "ir_ac_control_required" -> "码库空调需要使用空调状态控制面板"
        "ir_button_not_found" -> "遥控器或按键已被修改，请刷新后重试"
        "invalid_catalog_remote" -> "码库型号数据无效，请刷新后重试"
        "irext_unavailable" -> "Center 码库暂不可用，请检查码库配置"
        "rfcatalog_unavailable" -> "Center 码库暂不可用，请检查码库配置"
        "irext_no_supported_keys" -> "该型号没有可用按键"
        "rfcatalog_no_supported_keys" -> "该型号没有可用按键"
        "irext_catalog_version_mismatch", "rfcatalog_catalog_version_mismatch" -> "码库版本已变化，请在网关重新绑定遥控器"
        "ir_ac_state_persist_failed" -> "空调指令可能已发送，但状态保存失败；请确认设备实际状态"
        "invalid_credentials", "unauthorized", "center_credentials_missing", "http_401" -> "请先完成 Center 认证"
        "forbidden" -> "当前 Center 账号没有此操作权限"
        "not_found", "unknown_ir_library_route", "http_404" -> "当前 Center 未提供遥控器接口，请检查网关版本"
        "gateway_unavailable" -> "信号操作失败，请检查模块连接"
        else -> when (error) {
            is java.net.SocketTimeoutException -> "网关响应超时，请确认设备状态后重试"
            // Messages that already contain CJK text are shown unchanged
            is IllegalArgumentException -> error.message?.takeIf { message -> message.any { it.code in 0x4E00..0x9FFF } } ?: "遥控操作失败：${centerErrorCode(error).ifBlank { "请检查网络后重试" }}"
            else -> "遥控操作失败：${centerErrorCode(error).ifBlank { "请检查网络后重试" }}"
        }
    }
}
