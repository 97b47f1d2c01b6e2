package com.dalmevia.corehub.data

import android.os.Handler
import com.dalmevia.corehub.model.CameraUnit
import com.dalmevia.corehub.model.RemoteRules

class UIHSStore private constructor(
    private val handler: Handler,
    private val centerRepository: CenterRepository,
) {
    /**
     * Bumped when credentials change. Every async callback compares it with the value captured at
     * start and drops its result if it differs, so replies from earlier credentials never
     * overwrite state.
     */
    @Volatile
    private var centerConnectionGeneration = 0
    @Volatile
    private var closed = false

    /**
     * Keyed by center id, holding locally saved cameras that are merged behind the remote list on
     * each refresh.
     */
    private var savedLocalCameras: Map<String, List<CameraUnit>> = emptyMap()

    private val remoteReady: Boolean
        get() = isSignedIn &&
            centerRepository.configured &&
            centerConnected &&
            !closed

    fun connectToCenter(showSuccess: Boolean = true, onComplete: (Boolean) -> Unit = {}) {
        // Without a configured gateway, all connection flags are cleared and the callback runs at
        // once with false, with no toast.
        if (!centerRepository.configured) {
            centerChecking = false
            centerReachable = false
            centerConnected = false
            centerAuthRequired = false
            onComplete(false)
            return
        }
        // Captured before the request, and the follow-up refresh is checked against the same
        // value. A re-authentication during either step makes both results be ignored.
        val snapshot = centerConnectionGeneration
        centerChecking = true
        centerAuthRequired = false
        executeRemote(
            operation = centerRepository::checkReachable,
            onSuccess = { reachable ->
                if (snapshot != centerConnectionGeneration) return@executeRemote
                centerChecking = false
                centerReachable = reachable
                if (reachable) {
                    rememberActiveCenterEndpoint()
                    rememberActiveCenterCertificate()
                    // Endpoint and certificate are remembered only after the gateway answers,
                    // before the snapshot is fetched.
                    refreshFromCenter(showSuccess, snapshot, onComplete)
                } else {
                    centerConnected = false
                    if (showSuccess) showToast("网关当前不可达")
                    onComplete(false)
                }
            },
            onError = { error ->
                if (snapshot != centerConnectionGeneration) return@executeRemote
                centerChecking = false
                centerReachable = false
                centerConnected = false
                centerAuthRequired = false
                if (showSuccess) showToast(centerErrorMessage(error))
                onComplete(false)
            },
        )
    }

    fun authenticateCenter(
        username: String,
        password: String,
        onComplete: (String?) -> Unit = {},
    ) {
        val nextUsername = username.trim()
        if (nextUsername.isBlank() || password.isBlank()) {
            onComplete("请输入网关账号和密码")
            return
        }
        centerRepository.setCredentials(nextUsername, password)
        // Bumped before reconnecting so in-flight connects and refreshes from the old credentials
        // are discarded instead of completing over the new session.
        centerConnectionGeneration += 1
        resetIrState()
        centerConnected = false
        centerAuthRequired = false
        connectToCenter(showSuccess = false) { success ->
            onComplete(
                when {
                    success -> null
                    // Read after the attempt finishes: only a failed snapshot fetch sets this
                    // flag. A failed reachability check clears it, so that case reports the
                    // network message.
                    centerAuthRequired -> "网关账号或密码不正确"
                    else -> "网关暂时不可用，请检查网络"
                },
            )
        }
    }

    fun syncFromCenter(showSuccess: Boolean = false) {
        // A check or refresh is already running; starting another would race on the same flags.
        if (centerChecking) return
        if (centerConnected) {
            refreshFromCenter(showSuccess)
        } else {
            connectToCenter(showSuccess)
        }
    }

    fun refreshFromCenter(showSuccess: Boolean = true, onComplete: (Boolean) -> Unit = {}) {
        if (centerChecking) {
            onComplete(false)
            return
        }
        refreshFromCenter(showSuccess, centerConnectionGeneration, onComplete)
    }

    private fun refreshFromCenter(
        showSuccess: Boolean,
        expectedGeneration: Int,
        onComplete: (Boolean) -> Unit = {},
    ) {
        // A stale generation or unconfigured gateway completes with false without sending a
        // request.
        if (!centerRepository.configured || expectedGeneration != centerConnectionGeneration) {
            onComplete(false)
            return
        }
        centerChecking = true
        // Remote cameras win on a shared id. Saved local cameras are kept only while their
        // controller still exists in this snapshot. On error, a CenterApiException means the
        // gateway answered, so reachability is kept true rather than reset.
        executeRemote(
            operation = { centerRepository.fetchSnapshot() },
            onSuccess = { snapshot ->
                if (expectedGeneration != centerConnectionGeneration) return@executeRemote
                controllers = snapshot.controllers
                val keys = controllers.map { it.id }
                if (controllers.none { it.id == selectedControllerId }) {
                    // If the selected controller disappeared, fall back to the first one, or an
                    // empty id when there are none.
                    selectedControllerId = controllers.firstOrNull()?.id.orEmpty()
                }
                scenes = snapshot.scenes
                vehicles = snapshot.vehicles
                val savedForCenter = savedLocalCameras[activeCenterId].orEmpty()
                    .filter { it.controllerId in keys }
                val remoteCameras = snapshot.cameras
                val remoteIds = remoteCameras.mapTo(mutableSetOf()) { it.id }
                cameras = remoteCameras + savedForCenter.filterNot { it.id in remoteIds }
                activities = snapshot.activities
                activityHistory = snapshot.activities
                activityHistoryNextCursor = null
                activityHistoryError = null
                centerChecking = false
                centerReachable = true
                centerConnected = true
                centerAuthRequired = false
                persist()
                if (showSuccess) showToast("已同步 ${activeCenter?.displayName ?: "网关"} 实时状态")
                onComplete(true)
            },
            onError = { error ->
                if (expectedGeneration != centerConnectionGeneration) return@executeRemote
                val code = centerErrorCode(error)
                centerChecking = false
                centerConnected = false
                centerAuthRequired = (error as? CenterApiException)?.statusCode == 401 ||
                    code in setOf(
                        "center_credentials_missing", "invalid_credentials", "unauthorized", "http_401",
                    )
                centerReachable = centerReachable || error is CenterApiException
                if (showSuccess) showToast(centerErrorMessage(error))
                onComplete(false)
            },
        )
    }

    fun refreshIrLibrary(showSuccess: Boolean = false) {
        if (irLibraryLoading || irRemoteBusy) return
        if (!canUseRemotes) {
            irLibraryError = remoteConnectionMessage()
            return
        }
        irLibraryLoading = true
        irLibraryError = null
        executeRemote(
            operation = { centerRepository.fetchIrLibrary() },
            onSuccess = { snapshot ->
                irLibrary = snapshot
                irLibraryLoading = false
                irLibraryError = null
                if (showSuccess) showToast("遥控器库已刷新")
            },
            onError = { error ->
                irLibraryLoading = false
                irLibraryError = remoteErrorMessage(error)
            },
        )
    }

    private fun remoteOperationAllowed(requireWritable: Boolean): Boolean {
        // Busy states refuse silently, with no message or toast.
        if (irRemoteBusy || irLibraryLoading) return false
        val message = when {
            !canUseRemotes -> remoteConnectionMessage()
            requireWritable && !irLibrary.writable -> "遥控器库为只读"
            else -> null
        }
        if (message != null) {
            flashRemoteError(message)
            showToast(message)
            return false
        }
        irRemoteError = null
        return true
    }

    /**
     * Order matters: an in-progress check is reported before any stale failure flags.
     */
    private fun remoteConnectionMessage(): String = when {
        centerChecking -> "正在连接网关…"
        centerApiBaseUrl.isBlank() -> "尚未绑定网关，请到「我的 → Center 网关」绑定"
        centerAuthRequired -> "登录已失效，请到「我的 → Center 网关」重新认证"
        !centerReachable -> "无法连接网关，请检查网络"
        else -> "正在连接网关…"
    }

    private fun remoteOperationFailed(error: Throwable) {
        irRemoteBusy = false
        val message = remoteErrorMessage(error)
        flashRemoteError(message)
        showToast(message)
    }

    /**
     * The timer clears only its own message. If an identical message is flashed again within the
     * window, the earlier timer clears it early.
     */
    private fun flashRemoteError(message: String) {
        irRemoteError = message
        handler.postDelayed(
            { if (irRemoteError == message) irRemoteError = null },
            REMOTE_ERROR_TOAST_MS,
        )
    }

    fun createIrRemote(
        kind: String,
        name: String,
        brand: String,
        onComplete: (Boolean) -> Unit = {},
    ) {
        if (!remoteOperationAllowed(requireWritable = true)) {
            onComplete(false)
            return
        }
        // Checked after the permission gate, so this error is set without a toast and busy is
        // never raised.
        if (!RemoteRules.validKind(kind) || name.isBlank()) {
            irRemoteError = "请选择遥控类型并填写名称"
            onComplete(false)
            return
        }
        irRemoteBusy = true
        executeRemote(
            operation = { centerRepository.createIrRemote(kind, name.trim(), brand.trim()) },
            onSuccess = { snapshot ->
                irLibrary = snapshot
                irRemoteBusy = false
                showToast("${if (kind == "rf") "射频" else "红外"}遥控器已创建")
                onComplete(true)
            },
            onError = { error ->
                remoteOperationFailed(error)
                onComplete(false)
            },
        )
    }

    fun deleteIrRemote(remoteId: String, onComplete: (Boolean) -> Unit = {}) {
        // An id absent from the current library fails quietly with no message.
        if (!remoteOperationAllowed(requireWritable = true) ||
            irLibrary.remotes.none { it.id == remoteId }
        ) {
            onComplete(false)
            return
        }
        irRemoteBusy = true
        executeRemote(
            operation = { centerRepository.deleteIrRemote(remoteId) },
            onSuccess = { snapshot ->
                irLibrary = snapshot
                irRemoteBusy = false
                // 清除属于已删除遥控器的待处理射频采录
                if (pendingRfCapture?.session?.remoteId == remoteId) pendingRfCapture = null
                showToast("遥控器已删除")
                onComplete(true)
            },
            onError = { error ->
                remoteOperationFailed(error)
                onComplete(false)
            },
        )
    }

    companion object {
        private const val REMOTE_ERROR_TOAST_MS = 4_000L
    }
}
