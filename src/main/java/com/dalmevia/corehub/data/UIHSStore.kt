/*
 * Holds the app's UI-facing state as Compose snapshot state and keeps it in step with the active
 * center gateway and with local storage. Public actions check their preconditions on the calling
 * thread. They then run network or password-hashing work on one of three single-thread executors
 * and apply the results in callbacks posted to the main looper. Generation counters captured when
 * a request starts let callbacks from an older session, center or history request be dropped.
 * Account and bound-center data are written by persistAccount and device data by persist; a
 * storage failure stops both and closes the store.
 */
package com.dalmevia.corehub.data

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.dalmevia.corehub.model.ActivityItem
import com.dalmevia.corehub.model.CameraStatus
import com.dalmevia.corehub.model.CameraUnit
import com.dalmevia.corehub.model.ControllerScene
import com.dalmevia.corehub.model.ControllerUnit
import com.dalmevia.corehub.model.ExecutionStatus
import com.dalmevia.corehub.model.IrAcState
import com.dalmevia.corehub.model.IrLearningSession
import com.dalmevia.corehub.model.IrLibrarySnapshot
import com.dalmevia.corehub.model.IrRemote
import com.dalmevia.corehub.model.PendingRfCapture
import com.dalmevia.corehub.model.RemoteCatalogPage
import com.dalmevia.corehub.model.RemoteCatalogRemote
import com.dalmevia.corehub.model.RemoteRules
import com.dalmevia.corehub.model.SceneExecution
import com.dalmevia.corehub.model.SceneId
import com.dalmevia.corehub.model.Vehicle
import com.dalmevia.corehub.model.VehicleStatus
import com.dalmevia.corehub.model.VehicleType
import java.net.URL
import java.security.NoSuchAlgorithmException
import java.security.spec.InvalidKeySpecException
import java.time.LocalDate
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import org.json.JSONArray
import org.json.JSONObject

/**
 * The init block reads local storage during construction, and UIHSStoreViewModel catches a
 * LocalStorageException thrown from this constructor.
 */
class UIHSStore(context: Context) {
    private val localStateStore = LocalStateStore(context)
    /**
     * Main-looper handler used by postToMain, the toast and error timers and scene polling;
     * close() removes everything queued on it.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * General executor for remote requests and password hashing; one thread keeps those requests
     * in submission order.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Separate thread for cancelIrLearning, so a cancel is not queued behind the capture running
     * on learningExecutor or behind requests waiting on executor.
     */
    private val controlExecutor = Executors.newSingleThreadExecutor()
    /**
     * Runs only captureIrRemote, whose request lasts until a signal, timeout or cancel comes back.
     */
    private val learningExecutor = Executors.newSingleThreadExecutor()
    /**
     * Starts from the stored base URL with empty credentials; authenticateCenter sets credentials
     * and applyActiveCenter repoints it, and the scene, vehicle and camera repositories wrap this
     * same instance, so they share its endpoint and credentials.
     */
    private val centerRepository: CenterRepository = HttpCenterRepository(
        baseUrl = localStateStore.getInitialCenterApiBaseUrl().ifBlank { "" },
        username = "",
        password = "",
    )
    private val sceneRepository: SceneRepository = CenterSceneRepository(centerRepository)
    private val vehicleRepository: VehicleRepository = CenterVehicleRepository(
        centerRepository,
    )
    private val cameraRepository: CameraRepository = CenterCameraRepository(
        centerRepository,
    )

    /**
     * Each public var below is snapshot state with a private setter, so Compose recomposes on
     * change and only this class writes it.
     */
    var controllers by mutableStateOf<List<ControllerUnit>>(emptyList())
        private set
    var selectedControllerId by mutableStateOf("")
        private set
    var scenes by mutableStateOf<List<ControllerScene>>(emptyList())
        private set
    var vehicles by mutableStateOf<List<Vehicle>>(emptyList())
        private set
    var cameras by mutableStateOf<List<CameraUnit>>(emptyList())
        private set
    /**
     * Starts read-only and empty, so canEditRemotes stays false until refreshIrLibrary loads a
     * real snapshot.
     */
    var irLibrary by mutableStateOf(
        IrLibrarySnapshot(
            version = 0,
            writable = false,
            remotes = emptyList(),
            entries = emptyList(),
        ),
    )
        private set
    var irLibraryLoading by mutableStateOf(false)
        private set
    var irLibraryError by mutableStateOf<String?>(null)
        private set
    /**
     * Single in-flight flag for create, delete, transmit, capture, RF save and catalog add;
     * remoteOperationAllowed refuses new work while it is set.
     */
    var irRemoteBusy by mutableStateOf(false)
        private set
    /**
     * Set for the duration of a capture; cancelIrLearning compares against it to tell whether its
     * result still belongs to the current session.
     */
    var irLearningSession by mutableStateOf<IrLearningSession?>(null)
        private set
    var irLearningCancelling by mutableStateOf(false)
        private set
    /**
     * An RF signal captured but not yet saved; while present, captureIrRemote refuses to start
     * another capture.
     */
    var pendingRfCapture by mutableStateOf<PendingRfCapture?>(null)
        private set
    var irRemoteError by mutableStateOf<String?>(null)
        private set
    /**
     * Requested AC state per remote id, shown in place of the library state while sends are
     * pending; sendIrAcState removes an entry once the server confirms that exact state or the
     * send fails.
     */
    var irAcOverrides by mutableStateOf<Map<String, IrAcState>>(emptyMap())
        private set
    var irAcSending by mutableStateOf(false)
        private set
    var activities by mutableStateOf<List<ActivityItem>>(emptyList())
        private set
    var activityHistory by mutableStateOf<List<ActivityItem>>(emptyList())
        private set
    /**
     * Null means there is no further page, which makes loadMoreActivityHistory return without a
     * request.
     */
    var activityHistoryNextCursor by mutableStateOf<String?>(null)
        private set
    var activityHistoryLoading by mutableStateOf(false)
        private set
    var activityHistoryError by mutableStateOf<String?>(null)
        private set
    /**
     * Keyed by controller id, so each controller tracks at most one scene run and a new run
     * replaces the old entry.
     */
    var executions by mutableStateOf<Map<String, SceneExecution>>(emptyMap())
        private set
    var toast by mutableStateOf<String?>(null)
        private set
    /**
     * Once true, persist and persistAccount stop writing and the store has been closed by
     * markLocalStorageFailure.
     */
    var localStorageError by mutableStateOf(false)
        private set

    /**
     * centerConnected means the last bootstrap succeeded; health alone only sets centerReachable.
     */
    var centerConnected by mutableStateOf(false)
        private set
    var centerReachable by mutableStateOf(false)
        private set
    /**
     * True while connectToCenter or refreshFromCenter has a request in flight; syncFromCenter and
     * the public refreshFromCenter do nothing while it is set.
     */
    var centerChecking by mutableStateOf(false)
        private set
    /**
     * Set when the center rejected the credentials, by the refresh error handler or
     * noteCenterAuthError; canUseRemotes and remoteConnectionMessage read it.
     */
    var centerAuthRequired by mutableStateOf(false)
        private set
    /**
     * Volatile because submitLocalWork and executeRemote read it on executor threads.
     */
    @Volatile
    private var closed = false
    /**
     * Mirrors the URL the repository reports; every reconfiguration assigns the value returned by
     * configure.
     */
    var centerApiBaseUrl by mutableStateOf(centerRepository.apiBaseUrl)
        private set
    var centers by mutableStateOf<List<CenterProfile>>(emptyList())
        private set
    /**
     * Empty when no center is bound; persist files local cameras under this id only when it is
     * non-blank.
     */
    var activeCenterId by mutableStateOf("")
        private set
    /**
     * Blank means homeName is derived from the active center.
     */
    var customHomeName by mutableStateOf("")
        private set
    var isSignedIn by mutableStateOf(false)
        private set
    var userName by mutableStateOf("")
        private set
    var userAccount by mutableStateOf("")
        private set
    var setupCompleted by mutableStateOf(false)
        private set
    var wifiName by mutableStateOf("")
        private set
    var gatewayName by mutableStateOf("")
        private set
    var gatewaySerial by mutableStateOf("")
        private set
    var gatewayAddress by mutableStateOf("")
        private set
    /**
     * Never exposed; changed only by registration, login re-hashing and password change, and saved
     * through persistAccount.
     */
    private var passwordSalt = ""
    private var passwordHash = ""

    /**
     * remoteReady already requires sign-in, a configured repository and a successful bootstrap;
     * this adds the requirement that the center has not rejected the credentials.
     */
    val canUseRemotes: Boolean
        get() = isSignedIn && remoteReady && !centerAuthRequired && !closed

    /**
     * Editing additionally needs a writable library and no remote operation or library load in
     * flight.
     */
    val canEditRemotes: Boolean
        get() = canUseRemotes && irLibrary.writable && !irRemoteBusy && !irLibraryLoading

    /**
     * Falls back to the first controller when the stored id is missing, so it is null only when
     * the list is empty.
     */
    val selectedController: ControllerUnit?
        get() = controllers.firstOrNull { it.id == selectedControllerId }
            ?: controllers.firstOrNull()
    val activeCenter: CenterProfile?
        get() = centers.firstOrNull { it.id == activeCenterId }
    /**
     * Custom name first, then the active center's trimmed site name, then a fixed default, so the
     * result is never blank.
     */
    val homeName: String
        get() = customHomeName.ifBlank { activeCenter?.siteName?.trim().orEmpty() }.ifBlank { "我的家" }
    /**
     * Uses the active center's name; with no name the fallback depends on whether any base URL is
     * configured.
     */
    val homeCenterLabel: String
        get() = activeCenter?.name?.trim().orEmpty().ifBlank {
            if (centerApiBaseUrl.isBlank()) "尚未连接" else "宅域中枢"
        }

    // Avoids repeating the home name when the center label already starts with it.
    val homeHeaderLabel: String
        get() {
            val homeName = homeName
            val centerLabel = homeCenterLabel
            if (centerLabel.equals(homeName, ignoreCase = true)) return homeName
            // Example: home "Lakeside" and label "Lakeside · Hub" gives suffix "Hub" after
            // trimming spaces, dots and dashes, so the header reads "Lakeside · Hub" rather than
            // repeating the home name.
            val suffix = if (centerLabel.startsWith(homeName, ignoreCase = true)) {
                centerLabel.substring(homeName.length).trim(' ', '·', '-')
            } else {
                centerLabel
            }
            val centerLabelText = suffix.ifBlank { centerLabel }.ifBlank { return homeName }
            return "$homeName · $centerLabelText"
        }

    /**
     * Bumped on credential change, center activation or clearing, endpoint change and close;
     * connect and refresh callbacks compare it with the value captured at start and ignore results
     * from before the bump.
     */
    @Volatile
    private var centerConnectionGeneration = 0

    /**
     * Locally added (unversioned) cameras per center id, kept so that they reappear after
     * switching centers; persist updates it and refreshFromCenter merges it into cameras.
     */
    private var savedLocalCameras: Map<String, List<CameraUnit>> = emptyMap()

    private val remoteReady: Boolean
        get() = isSignedIn &&
            centerRepository.configured &&
            centerConnected &&
            !closed

    /**
     * Without a configured repository the flags are reset and onComplete(false) runs at once.
     * Otherwise a health check runs in the background; a reachable result leads into a bootstrap
     * under the same generation, so a switch in between discards both steps.
     */
    fun connectToCenter(showSuccess: Boolean = true, onComplete: (Boolean) -> Unit = {}) {
        if (!centerRepository.configured) {
            centerChecking = false
            centerReachable = false
            centerConnected = false
            centerAuthRequired = false
            onComplete(false)
            return
        }
        // Captured before any request so that callbacks arriving after authenticateCenter or a
        // center switch are ignored.
        val expectedGeneration = centerConnectionGeneration
        centerChecking = true
        centerAuthRequired = false
        executeRemote(
            block = centerRepository::health,
            onSuccess = { reachable ->
                if (expectedGeneration != centerConnectionGeneration) return@executeRemote
                centerChecking = false
                centerReachable = reachable
                if (reachable) {
                    // If the health check left the repository on a different base URL, or with a
                    // certificate fingerprint, than the active profile holds, the profile is
                    // updated and saved before bootstrapping.
                    rememberActiveCenterEndpoint()
                    rememberActiveCenterCertificate()
                    refreshFromCenter(showSuccess, expectedGeneration, onComplete)
                } else {
                    centerConnected = false
                    if (showSuccess) showToast("网关当前不可达")
                    onComplete(false)
                }
            },
            onError = { error ->
                if (expectedGeneration != centerConnectionGeneration) return@executeRemote
                centerChecking = false
                centerReachable = false
                centerConnected = false
                centerAuthRequired = false
                if (showSuccess) showToast(centerErrorMessage(error))
                onComplete(false)
            },
        )
    }

    /**
     * Only the username is trimmed; the password is passed exactly as typed.
     */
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
        // New credentials go in before the generation bump, so every request started after the
        // bump uses them and any connect or refresh started before it is ignored.
        centerRepository.setCredentials(nextUsername, password)
        centerConnectionGeneration += 1
        // The remote library belonged to the previous session, so IR state is cleared before
        // reconnecting.
        resetIrState()
        centerConnected = false
        centerAuthRequired = false
        // The health error path clears centerAuthRequired, so the wrong-credentials message can
        // only come from a bootstrap that the center rejected.
        connectToCenter(showSuccess = false) { success ->
            onComplete(
                when {
                    success -> null
                    centerAuthRequired -> "网关账号或密码不正确"
                    else -> "网关暂时不可用，请检查网络"
                },
            )
        }
    }

    /**
     * A no-op while a check is in flight; refreshes when already connected, otherwise runs the
     * full health-then-bootstrap path.
     */
    fun syncFromCenter(showSuccess: Boolean = false) {
        if (centerChecking) return
        if (centerConnected) {
            refreshFromCenter(showSuccess)
        } else {
            connectToCenter(showSuccess)
        }
    }

    /**
     * Reports false immediately while another check runs rather than queueing a second one.
     */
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
        // Also guards the chained call from connectToCenter, whose captured generation may be
        // stale by the time health returns.
        if (!centerRepository.configured || expectedGeneration != centerConnectionGeneration) {
            onComplete(false)
            return
        }
        centerChecking = true
        executeRemote(
            block = { centerRepository.bootstrap() },
            onSuccess = { snapshot ->
                if (expectedGeneration != centerConnectionGeneration) return@executeRemote
                controllers = snapshot.controllers
                val keys = controllers.map { it.id }
                if (controllers.none { it.id == selectedControllerId }) {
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

    /**
     * Returns silently while a load or remote operation is in flight; when remotes are unusable it
     * only records the connection message and sends no request.
     */
    fun refreshIrLibrary(showSuccess: Boolean = false) {
        if (irLibraryLoading || irRemoteBusy) return
        if (!canUseRemotes) {
            irLibraryError = remoteConnectionMessage()
            return
        }
        irLibraryLoading = true
        irLibraryError = null
        executeRemote(
            block = { centerRepository.irLibrary() },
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

    /**
     * Busy or loading refuses without any message; a connection or read-only problem is flashed
     * inline and toasted; on success any earlier inline error is cleared.
     */
    private fun remoteOperationAllowed(requireWritable: Boolean): Boolean {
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
     * Checked in this order, so an in-flight check wins over every other reason; the final branch
     * covers a reachable center whose bootstrap has not succeeded.
     */
    private fun remoteConnectionMessage(): String = when {
        centerChecking -> "正在连接网关…"
        centerApiBaseUrl.isBlank() -> "尚未绑定网关，请到「我的 → Center 网关」绑定"
        centerAuthRequired -> "登录已失效，请到「我的 → Center 网关」重新认证"
        !centerReachable -> "无法连接网关，请检查网络"
        else -> "正在连接网关…"
    }

    /**
     * Clears irRemoteBusy first so that the user can retry as soon as the message appears.
     */
    private fun remoteOperationFailed(error: Throwable) {
        irRemoteBusy = false
        val message = remoteErrorMessage(error)
        flashRemoteError(message)
        showToast(message)
    }

    /**
     * The timer clears the error only if the same text is still shown, so a newer message is not
     * wiped by an older timer. Two identical messages at 0 s and 3 s both clear at 4 s.
     */
    private fun flashRemoteError(message: String) {
        irRemoteError = message
        handler.postDelayed(
            { if (irRemoteError == message) irRemoteError = null },
            REMOTE_ERROR_TOAST_MS,
        )
    }

    /**
     * Connection and writability are checked before the kind and name, so a bad form on a
     * read-only library reports read-only. Name and brand are trimmed before sending, and the
     * toast wording depends on whether the kind is "rf".
     */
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
        if (!RemoteRules.validKind(kind) || name.isBlank()) {
            irRemoteError = "请选择遥控类型并填写名称"
            onComplete(false)
            return
        }
        irRemoteBusy = true
        executeRemote(
            block = { centerRepository.createIrRemote(kind, name.trim(), brand.trim()) },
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

    /**
     * An id not in the current library returns false with no message and no request.
     */
    fun deleteIrRemote(remoteId: String, onComplete: (Boolean) -> Unit = {}) {
        if (!remoteOperationAllowed(requireWritable = true) ||
            irLibrary.remotes.none { it.id == remoteId }
        ) {
            onComplete(false)
            return
        }
        irRemoteBusy = true
        executeRemote(
            block = { centerRepository.deleteIrRemote(remoteId) },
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
        /**
         * Inline remote errors stay 4 s, longer than the 2.8 s toast that usually accompanies
         * them.
         */
        private const val REMOTE_ERROR_TOAST_MS = 4_000L
    }

    // AC state requested while another AC send is still in flight
    private var pendingAcSend: Pair<String, IrAcState>? = null


    /**
     * Unknown remotes or keys, buttons without a learned signal and buttons that use AC state are
     * ignored; AC buttons go through controlIrAc instead. Needs a usable center but not a writable
     * library.
     */
    fun transmitIrRemote(remoteId: String, key: String) {
        if (!remoteOperationAllowed(requireWritable = false)) return
        val remote = irLibrary.remotes.firstOrNull { it.id == remoteId } ?: return
        val button = remote.buttons?.firstOrNull { it.key == key } ?: return
        if (!button.hasSignal || button.usesAcState) return
        irRemoteBusy = true
        executeRemote(
            block = { centerRepository.transmitIrRemote(remoteId, key) },
            onSuccess = { irRemoteBusy = false },
            onError = ::remoteOperationFailed,
        )
    }

    /**
     * Unlike other remote operations this does not check irRemoteBusy; AC sends are serialised
     * separately through irAcSending and pendingAcSend.
     */
    fun controlIrAc(remoteId: String, state: IrAcState) {
        val connectionError = if (!canUseRemotes) remoteConnectionMessage() else if (!irLibrary.writable) "遥控器库为只读" else null
        if (connectionError != null) {
            flashRemoteError(connectionError)
            showToast(connectionError)
            return
        }
        // Only remotes that carry an AC state are accepted.
        val remote = irLibrary.remotes.firstOrNull { it.id == remoteId && it.acState != null } ?: return
        // The override is recorded before sending so that the UI shows the requested state at
        // once.
        irAcOverrides = irAcOverrides + (remoteId to state)
        // While a send is in flight only the newest request is queued, so intermediate states are
        // skipped.
        if (irAcSending) {
            pendingAcSend = remoteId to state
            return
        }
        sendIrAcState(remote.id, state)
    }

    /**
     * On success the server's remote replaces the library copy, and the override is dropped only
     * if it still equals this state; a queued request identical to the one just sent is skipped.
     * Example: S1 is in flight and the user picks S2 then S3, so the queue holds S3; when S1
     * completes the override S3 stays and S3 is sent. On failure the overrides for this remote and
     * for the queued remote are removed and the queue is emptied.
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

    /**
     * Refuses while an RF capture awaits saving and for catalog-bound remotes. The key is trimmed
     * and lowercased before validation, so " Power " becomes "power". Runs on learningExecutor so
     * that cancelIrLearning can be sent while it waits.
     */
    fun captureIrRemote(remoteId: String, key: String, label: String, kind: String) {
        if (!remoteOperationAllowed(requireWritable = true) || pendingRfCapture != null) return
        val remote = irLibrary.remotes.firstOrNull { it.id == remoteId } ?: return
        if (remote.catalogBound) { flashRemoteError("码库遥控器不支持学习"); return }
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
                // A capture that returned an updated remote is stored directly; an RF capture that
                // returned only signal data becomes a pending capture that saveRfCapture
                // completes.
                result.outcome == "success" && result.remote != null -> { replaceIrRemote(result.remote); showToast("学习成功") }
                result.outcome == "success" && result.rf != null && kind == "rf" -> {
                    // The entry id is generated here, before saving, so the pending capture
                    // carries its id into the save request.
                    pendingRfCapture = PendingRfCapture(session, result.rf, "entry-${java.util.UUID.randomUUID()}")
                    showToast("信号已捕获，请补全参数")
                }
                result.outcome == "cancelled" -> showToast("学习已取消")
                else -> {
                    // A "success" outcome with neither a remote nor RF data also ends here, with
                    // the generic retry message.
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
     * Does not clear the session itself; the capture's own callback does that once the center
     * reports the outcome. The captured session lets late callbacks that belong to a finished
     * capture stay silent, and an error resets irLearningCancelling so that a retry is possible.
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

    /**
     * The pending capture is checked first, so nothing is shown when nothing is pending. The
     * signal is validated with the chosen modulation and data rate before sending, and a problem
     * is shown inline without a request.
     */
    fun saveRfCapture(modulation: Int, dataRate: Int) {
        val pending = pendingRfCapture ?: return
        if (!remoteOperationAllowed(requireWritable = true)) return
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

    /**
     * Ignored while a remote operation is in flight, so a save in progress keeps its pending
     * capture until it finishes.
     */
    fun discardRfCapture() {
        if (!irRemoteBusy) pendingRfCapture = null
    }

    /**
     * An id not in the library leaves the library content unchanged.
     */
    private fun replaceIrRemote(remote: IrRemote) {
        val current = irLibrary
        irLibrary = current.copy(remotes = current.remotes.map { if (it.id == remote.id) remote else it })
    }

    /**
     * Clears the library, every IR flag, the pending RF capture and the AC overrides and queue; it
     * does not bump any generation counter.
     */
    private fun resetIrState() {
        irLibrary = IrLibrarySnapshot(); irLibraryLoading = false; irLibraryError = null
        irRemoteBusy = false; irLearningSession = null; irLearningCancelling = false
        pendingRfCapture = null; irRemoteError = null; irAcOverrides = emptyMap()
        irAcSending = false; pendingAcSend = null
    }

    /**
     * Known codes map to fixed messages. For other failures, a timeout gets its own text, an
     * IllegalArgumentException whose message has a character in the CJK Unified Ideographs range
     * is shown as it is, and anything else shows the code or a network hint.
     */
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

    /**
     * Bumped by each reset load, by resetRemoteProjection and by close; a load-more reuses the
     * current value, so a reset started in between makes the load-more response stale.
     */
    private var activityHistoryRequestGeneration = 0

    /**
     * Does not set irRemoteBusy, so it can overlap other remote operations; errors are flashed
     * inline and passed to the callback instead of toasted.
     */
    fun loadRemoteCatalog(
        kind: String,
        categoryId: Int = 0,
        brandId: Int = 0,
        query: String = "",
        onComplete: (RemoteCatalogPage?, String?) -> Unit,
    ) {
        if (!canUseRemotes) { onComplete(null, remoteConnectionMessage()); return }
        executeRemote(
            block = { centerRepository.remoteCatalog(kind, categoryId, brandId, query, 0, 30) },
            onSuccess = { onComplete(it, null) },
            onError = { error ->
                val message = remoteErrorMessage(error)
                flashRemoteError(message)
                onComplete(null, message)
            },
        )
    }

    fun loadRemoteCatalogDetail(
        kind: String,
        remoteId: String,
        onComplete: (RemoteCatalogRemote?, String?) -> Unit,
    ) {
        if (!canUseRemotes) { onComplete(null, remoteConnectionMessage()); return }
        executeRemote(
            block = { centerRepository.remoteCatalogDetail(kind, remoteId) },
            onSuccess = { onComplete(it, null) },
            onError = { error ->
                val message = remoteErrorMessage(error)
                flashRemoteError(message)
                onComplete(null, message)
            },
        )
    }

    /**
     * The result is destructured into the new library snapshot and the id of the added remote,
     * which is passed to the callback.
     */
    fun addCatalogRemote(
        kind: String,
        name: String,
        brand: String,
        catalog: RemoteCatalogRemote,
        onComplete: (Boolean, String?) -> Unit = { _, _ -> },
    ) {
        if (!remoteOperationAllowed(requireWritable = true)) { onComplete(false, null); return }
        irRemoteBusy = true
        executeRemote(
            block = { centerRepository.addCatalogRemote(kind, name, brand, catalog) },
            onSuccess = { (snapshot, remoteId) ->
                irLibrary = snapshot
                irRemoteBusy = false
                onComplete(true, remoteId)
            },
            onError = { error ->
                remoteOperationFailed(error)
                onComplete(false, null)
            },
        )
    }

    fun refreshActivityHistory() = loadActivityHistory(reset = true)

    fun loadMoreActivityHistory() = loadActivityHistory(reset = false)

    private fun loadActivityHistory(reset: Boolean) {
        // A load-more is refused while any load runs, but a reset may start anyway and supersedes
        // the older request through the generation bump.
        if (activityHistoryLoading && !reset) return
        // Without a live center the history simply mirrors the bootstrap activities and paging
        // stops.
        if (!remoteReady) {
            activityHistory = activities
            activityHistoryNextCursor = null
            activityHistoryError = null
            return
        }
        // A load-more without a cursor returns here, before the loading flag is set.
        val cursor = if (reset) null else activityHistoryNextCursor ?: return
        val requestGeneration = if (reset) {
            activityHistoryRequestGeneration += 1
            activityHistoryRequestGeneration
        } else {
            activityHistoryRequestGeneration
        }
        // Captured so that a page arriving after a center switch is ignored even if no reset
        // happened.
        val requestedCenterId = activeCenterId
        activityHistoryLoading = true
        if (reset) activityHistoryError = null
        executeRemote(
            block = { centerRepository.activities(cursor = cursor, limit = 50) },
            onSuccess = { page ->
                // Ignore responses superseded by a newer reset or a center switch.
                if (
                    requestGeneration == activityHistoryRequestGeneration &&
                    requestedCenterId == activeCenterId
                ) {
                    val incoming = page.activities
                    activityHistory = if (reset) {
                        // An empty first page falls back to the bootstrap activities.
                        incoming.ifEmpty { activities }
                    } else {
                        // Appends only unseen ids: with history [a, b] and page [b, c] the result
                        // is [a, b, c].
                        val existing = activityHistory.map { it.id }.toHashSet()
                        activityHistory + incoming.filterNot { it.id in existing }
                    }
                    activityHistoryNextCursor = page.nextCursor
                    activityHistoryLoading = false
                    activityHistoryError = null
                }
            },
            onError = { error ->
                if (
                    requestGeneration == activityHistoryRequestGeneration &&
                    requestedCenterId == activeCenterId
                ) {
                    // A failed reset falls back to the bootstrap list; clearing the cursor stops
                    // further paging after any failure.
                    if (reset) activityHistory = activities
                    activityHistoryNextCursor = null
                    activityHistoryLoading = false
                    activityHistoryError = when (centerErrorCode(error)) {
                        "forbidden" -> "没有查看完整日志的权限"
                        "not_found", "http_404" -> "当前网关不支持完整日志"
                        else -> "日志加载失败"
                    }
                }
            },
        )
    }

    /**
     * Unknown ids are ignored; the choice is saved through persist.
     */
    fun selectController(id: String) {
        if (controllers.none { it.id == id }) return
        selectedControllerId = id
        persist()
    }

    fun updateScene(controllerId: String, sceneId: SceneId, parameters: Map<String, String>) {
        if (requireCenterConnection() != null) return
        val scene = scenes.firstOrNull { it.controllerId == controllerId && it.id == sceneId }
            ?: return
        // A blank version means the scene has not come from the center yet, so no update is sent.
        if (scene.version.isBlank()) {
            showToast("模式配置尚未同步，请刷新后重试")
            return
        }
        executeRemote(
            block = { sceneRepository.update(scene, parameters) },
            onSuccess = { updated ->
                syncGenerationVersion(updated.version)
                scenes = scenes.map {
                    if (it.controllerId == controllerId && it.id == sceneId) updated else it
                }
                persist()
            },
        )
    }

    fun runScene(controllerId: String, sceneId: SceneId) {
        if (requireCenterConnection() != null) return
        val scene = scenes.firstOrNull { it.controllerId == controllerId && it.id == sceneId }
            ?: return
        if (!scene.enabled || scene.apiId.isBlank()) {
            showToast("当前模式不可用，请刷新后重试")
            return
        }
        // The run is shown as RUNNING at step 0 and the controller's active scene is changed
        // before the request, then overwritten with the run id once the center accepts it.
        executions = executions + (controllerId to SceneExecution(controllerId, scene.id, 0, ExecutionStatus.RUNNING))
        controllers = controllers.map {
            if (it.id == controllerId) it.copy(activeScene = scene.name) else it
        }
        executeRemote(
            block = { sceneRepository.execute(scene) },
            onSuccess = { runId ->
                executions = executions + (controllerId to SceneExecution(controllerId, scene.id, 0, ExecutionStatus.RUNNING, runId))
                pollSceneRun(controllerId, scene, runId)
            },
            onError = { error ->
                executions = executions + (controllerId to SceneExecution(controllerId, scene.id, 0, ExecutionStatus.FAILED))
                showToast(centerErrorMessage(error))
            },
        )
    }

    /**
     * Each poll clamps the reported step to the scene's range: with 5 steps, step 7 becomes 4;
     * with no steps the bound is 0. Queued, running and cancel_pending poll again after 1 s
     * through the handler, so close() stops the loop; any other state ends polling.
     */
    private fun pollSceneRun(controllerId: String, scene: ControllerScene, runId: String) {
        executeRemote(
            block = { sceneRepository.runStatus(runId) },
            onSuccess = { run ->
                val current = run.currentStep.coerceIn(0, scene.steps.lastIndex.coerceAtLeast(0))
                when (run.state) {
                    "success" -> {
                        // On success the last step is shown as done, the scene's last run is
                        // marked and a quiet refresh reloads center state.
                        executions = executions + (controllerId to SceneExecution(
                            controllerId,
                            scene.id,
                            scene.steps.lastIndex.coerceAtLeast(0),
                            ExecutionStatus.COMPLETED,
                            runId,
                        ))
                        scenes = scenes.map {
                            if (it.controllerId == controllerId && it.id == scene.id) {
                                it.copy(lastRun = "刚刚")
                            } else it
                        }
                        refreshFromCenter(false)
                    }
                    "queued", "running", "cancel_pending" -> {
                        executions = executions + (controllerId to SceneExecution(controllerId, scene.id, current, ExecutionStatus.RUNNING, runId))
                        handler.postDelayed({ pollSceneRun(controllerId, scene, runId) }, 1_000)
                    }
                    "canceled" -> {
                        executions = executions + (controllerId to SceneExecution(controllerId, scene.id, current, ExecutionStatus.MANUAL, runId))
                        showToast("已切换为手动操作")
                    }
                    else -> {
                        executions = executions + (controllerId to SceneExecution(controllerId, scene.id, current, ExecutionStatus.FAILED, runId))
                        // Unknown states are treated as failure and show the run's error code when
                        // one exists.
                        showToast(run.errorCode?.let { "场景执行失败：$it" } ?: "场景执行失败")
                    }
                }
            },
            onError = { error ->
                executions = executions + (controllerId to SceneExecution(controllerId, scene.id, 0, ExecutionStatus.FAILED, runId))
                showToast(centerErrorMessage(error))
            },
        )
    }

    /**
     * Needs the run id returned by execute; before it arrives the override is refused with a
     * message.
     */
    fun manualOverride(controllerId: String) {
        if (requireCenterConnection() != null) return
        val execution = executions[controllerId] ?: return
        val runId = execution.runId
        if (runId.isNullOrBlank()) {
            showToast("执行请求尚未确认，请稍后重试")
            return
        }
        executeRemote(
            block = { sceneRepository.cancel(runId) },
            onSuccess = { state -> onManualOverrideState(controllerId, execution, state) },
        )
    }

    // Applies the stop result reported for a manual override of a running scene.
    private fun onManualOverrideState(controllerId: String, execution: SceneExecution, state: String) {
        if (state == "canceled") {
            executions = executions + (controllerId to execution.copy(status = ExecutionStatus.MANUAL))
            controllers = controllers.map { if (it.id == controllerId) it.copy(activeScene = "手动操作") else it }
            showToast("后续步骤已停止，已完成动作不会撤销")
        } else {
            showToast("正在等待停止结果，已完成动作不会撤销")
        }
    }

    fun clearExecution(controllerId: String) {
        executions = executions - controllerId
    }

    /**
     * Cameras with a version belong to the center, those without are local. Only an auth failure
     * blocks here, so local cameras can be handled offline. A center camera is shown as CONNECTING
     * before the request; a local camera gets only a toast.
     */
    fun reconnectCamera(id: String) {
        if (centerAuthBlocked() != null) return
        val camera = cameras.firstOrNull { it.id == id } ?: return
        if (remoteReady && camera.version.isNotBlank()) {
            cameras = cameras.map { if (it.id == id) it.copy(status = CameraStatus.CONNECTING) else it }
            executeRemote(
                block = { cameraRepository.reconnect(camera) },
                onSuccess = { updated ->
                    cameras = cameras.map { if (it.id == id) updated else it }
                    persist()
                    showToast("正在重新连接…")
                },
            )
            return
        }
        // A center camera while the center is not ready only gets the connection-reason toast.
        if (camera.version.isNotBlank()) {
            requireCenterConnection()
            return
        }
        showToast("正在重试视频连接")
    }

    /**
     * Center cameras are updated remotely with the trimmed URL. Local cameras are edited in place,
     * going OFFLINE when the URL is blank and CONNECTING otherwise, then saved.
     */
    fun updateCameraStream(id: String, rtspUrl: String, forceTcp: Boolean) {
        if (centerAuthBlocked() != null) return
        val camera = cameras.firstOrNull { it.id == id } ?: return
        val normalized = rtspUrl.trim()
        if (remoteReady && camera.version.isNotBlank()) {
            executeRemote(
                block = { cameraRepository.update(camera, normalized, forceTcp) },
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

    /**
     * Returns an empty id when there is no controller. Names are numbered from the count of
     * cameras on the selected controller, so a third camera gets the suffix 3. The id comes from
     * the current time in milliseconds, and a blank version keeps the camera local, so persist
     * files it under the active center.
     */
    fun addLocalCamera(address: String, forceTcp: Boolean): String {
        val normalized = address.trim()
        val controller = selectedController ?: return ""
        val existingCount = cameras.count { it.controllerId == selectedControllerId }
        val sequence = existingCount + 1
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

    /**
     * Discovered cameras replace entries with the same id and are appended at the end of the list.
     */
    fun discoverCamera() {
        if (requireCenterConnection() != null) return
        if (remoteReady) {
            executeRemote(
                block = { cameraRepository.discover(selectedControllerId) },
                onSuccess = { discovered ->
                    if (discovered.isEmpty()) {
                        showToast("网关未发现新的摄像头")
                    } else {
                        val ids = discovered.map { it.id }.toSet()
                        cameras = cameras.filter { it.id !in ids } + discovered
                        persist()
                        showToast("发现 ${discovered.size} 个摄像头")
                    }
                },
            )
        }
    }

    /**
     * The access scene is the first scene of the selected controller flagged for vehicle access. A
     * blocked connection reason is passed to the callback as well as toasted.
     */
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
        val accessScene = scenes.firstOrNull { it.controllerId == selectedControllerId && it.vehicleAccess }
        if (remoteReady) {
            if (accessScene == null) {
                val message = "请先在网关配置车辆通行场景"
                showToast(message)
                onComplete(message)
                return
            }
            executeRemote(
                block = { vehicleRepository.create(accessScene, plate, name, type, validUntil) },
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

    /**
     * An unknown id or a vehicle without a scene id is reported to the callback without sending a
     * request.
     */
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
            if (vehicle.sceneId.isBlank()) {
                val message = "车辆通行场景不可用，请刷新后重试"
                showToast(message)
                onComplete(message)
                return
            }
            executeRemote(
                block = { vehicleRepository.update(vehicle, plate, name, type, validUntil) },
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

    /**
     * Needs a live center and a scene id on the vehicle; otherwise only a toast is shown.
     */
    fun setVehicleStatus(id: String, status: VehicleStatus) {
        if (requireCenterConnection() != null) return
        val vehicle = vehicles.firstOrNull { it.id == id } ?: return
        if (remoteReady && vehicle.sceneId.isNotBlank()) {
            executeRemote(
                block = { vehicleRepository.setStatus(vehicle, status) },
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

    /**
     * After a successful delete the vehicle is removed locally, then a quiet refresh reloads
     * center state.
     */
    fun deleteVehicle(id: String) {
        if (requireCenterConnection() != null) return
        val vehicle = vehicles.firstOrNull { it.id == id } ?: return
        if (remoteReady && vehicle.sceneId.isNotBlank()) {
            executeRemote(
                block = { vehicleRepository.delete(vehicle) },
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
     * Uses the device's default time zone and the ISO yyyy-MM-dd form.
     */
    fun todayIso(): String = LocalDate.now().toString()

    /**
     * Validation runs on the calling thread, hashing on executor and the result is applied on the
     * main looper. The account is trimmed and lowercased with Locale.ROOT. A hashing failure is
     * reported without changing any state.
     */
    fun registerUserAsync(
        name: String,
        account: String,
        password: String,
        confirmation: String,
        onComplete: (String?) -> Unit
    ) {
        val normalizedName = name.trim()
        val normalizedAccount = account.trim().lowercase(Locale.ROOT)
        val error = registrationError(normalizedName, normalizedAccount, password, confirmation)
        if (error != null) {
            onComplete(error)
            return
        }

        submitLocalWork {
            val passwordRecord = runCatching { PasswordHasher.create(password) }
            postToMain {
                if (passwordRecord.isSuccess) {
                    applyRegistration(normalizedName, normalizedAccount, passwordRecord.getOrThrow())
                    onComplete(null)
                } else {
                    onComplete("本地密码处理失败，请稍后重试")
                }
            }
        }
    }

    fun loginUserAsync(account: String, password: String, onComplete: (String?) -> Unit) {
        val normalizedAccount = account.trim().lowercase(Locale.ROOT)
        if (normalizedAccount.isBlank() || password.isBlank()) {
            onComplete("请输入账号和密码")
            return
        }
        // Only one local account exists, and an account mismatch returns the same text as a wrong
        // password.
        val registeredAccount = userAccount
        if (registeredAccount.isBlank() || passwordHash.isBlank()) {
            onComplete("本机还没有账户，请先完成注册")
            return
        }
        if (normalizedAccount != registeredAccount) {
            onComplete("账号或密码不正确")
            return
        }

        // The stored record is captured before handing off, so the background check uses the
        // values current at this call.
        val record = PasswordRecord(passwordSalt, passwordHash)
        submitLocalWork {
            val verified = runCatching { PasswordHasher.verify(password, record) }
            // Legacy records are re-hashed once the password has been verified.
            val upgrade = if (verified.getOrDefault(false) && PasswordHasher.isLegacy(record)) {
                runCatching { PasswordHasher.create(password) }
            } else {
                Result.success(null)
            }
            postToMain {
                when {
                    !verified.getOrDefault(false) ->
                        onComplete("账号或密码不正确")
                    upgrade.isFailure ->
                        onComplete("本地密码处理失败，请稍后重试")
                    else -> {
                        upgrade.getOrNull()?.let { migratedRecord ->
                            passwordSalt = migratedRecord.salt
                            passwordHash = migratedRecord.hash
                        }
                        isSignedIn = true
                        persistAccount()
                        onComplete(null)
                    }
                }
            }
        }
    }

    fun changePasswordAsync(
        currentPassword: String,
        newPassword: String,
        confirmation: String,
        onComplete: (String?) -> Unit
    ) {
        val validationError = validatePasswordChange(currentPassword, newPassword, confirmation)
        if (validationError != null) {
            onComplete(validationError)
            return
        }

        // A verification failure short-circuits hashing, which leaves newRecord holding null in
        // that case.
        val record = PasswordRecord(passwordSalt, passwordHash)
        submitLocalWork {
            val verifyResult = runCatching { PasswordHasher.verify(currentPassword, record) }
            val newRecord = if (verifyResult.getOrDefault(false)) {
                runCatching { PasswordHasher.create(newPassword) }
            } else {
                Result.success(null)
            }
            postToMain {
                when {
                    !verifyResult.getOrDefault(false) -> {
                        onComplete("当前密码不正确")
                    }
                    newRecord.isFailure -> {
                        onComplete("本地密码处理失败，请稍后重试")
                    }
                    else -> {
                        // Non-null here, because a false verification is handled by the first
                        // branch.
                        val updatedRecord = newRecord.getOrNull() ?: return@postToMain
                        passwordSalt = updatedRecord.salt
                        passwordHash = updatedRecord.hash
                        persistAccount()
                        onComplete(null)
                    }
                }
            }
        }
    }

    /**
     * Synchronous variant that hashes on the calling thread and lets hashing exceptions reach the
     * caller instead of turning them into a message.
     */
    @Throws(NoSuchAlgorithmException::class, InvalidKeySpecException::class)
    fun registerUser(name: String, account: String, password: String, confirmation: String): String? {
        val normalizedName = name.trim()
        val normalizedAccount = account.trim().lowercase(Locale.ROOT)
        registrationError(normalizedName, normalizedAccount, password, confirmation)?.let { return it }
        applyRegistration(normalizedName, normalizedAccount, PasswordHasher.create(password))
        return null
    }

    @Throws(NoSuchAlgorithmException::class, InvalidKeySpecException::class)
    fun loginUser(account: String, password: String): String? {
        val normalizedAccount = account.trim().lowercase(Locale.ROOT)
        if (normalizedAccount.isBlank() || password.isBlank()) {
            return "请输入账号和密码"
        }

        val registeredAccount = userAccount
        if (registeredAccount.isBlank() || passwordHash.isBlank()) {
            return "本机还没有账户，请先完成注册"
        }

        if (normalizedAccount != registeredAccount) {
            return "账号或密码不正确"
        }

        val record = PasswordRecord(passwordSalt, passwordHash)
        if (!PasswordHasher.verify(password, record)) {
            return "账号或密码不正确"
        }

        // Same upgrade rule as the async login: a legacy record is re-hashed only after the
        // password has verified.
        if (PasswordHasher.isLegacy(record)) {
            val migratedRecord = PasswordHasher.create(password)
            passwordSalt = migratedRecord.salt
            passwordHash = migratedRecord.hash
        }
        isSignedIn = true
        persistAccount()
        return null
    }

    /**
     * Synchronous variant; validation messages match changePasswordAsync.
     */
    @Throws(NoSuchAlgorithmException::class, InvalidKeySpecException::class)
    fun changePassword(currentPassword: String, newPassword: String, confirmation: String): String? {
        validatePasswordChange(currentPassword, newPassword, confirmation)?.let { return it }

        val currentRecord = PasswordRecord(passwordSalt, passwordHash)
        if (!PasswordHasher.verify(currentPassword, currentRecord)) {
            return "当前密码不正确"
        }

        val updatedRecord = PasswordHasher.create(newPassword)
        passwordSalt = updatedRecord.salt
        passwordHash = updatedRecord.hash
        persistAccount()
        return null
    }

    /**
     * Only the signed-in flag changes; account data, centers and device data stay, while
     * canUseRemotes and remoteReady turn false because they require sign-in.
     */
    fun logout() {
        isSignedIn = false
        persistAccount()
    }

    fun saveWifi(ssid: String) {
        wifiName = ssid.trim()
        persistAccount()
    }

    /**
     * A blank id is derived from the given URL, the name and API version get defaults, and
     * bindCenter normalises the URL and activates the profile.
     */
    fun completeGatewaySetup(
        id: String,
        name: String,
        siteName: String,
        serial: String,
        address: String,
        apiBaseUrl: String,
        apiVersion: String,
        identityStable: Boolean
    ): Boolean = bindCenter(
        profile = CenterProfile(
            id = id.ifBlank { endpointCenterId(apiBaseUrl) },
            name = name.trim().ifBlank { "UIHS Home Center" },
            siteName = siteName.trim(),
            serial = serial.trim(),
            address = address.trim(),
            apiBaseUrl = apiBaseUrl,
            apiVersion = apiVersion.ifBlank { "1" },
            identityStable = identityStable
        ),
        activate = true
    )

    fun completeGatewaySetup(profiles: List<CenterProfile>): Boolean {
        if (profiles.isEmpty()) {
            showToast("请至少选择一台网关")
            return false
        }

        // Built on a local copy so that the stored list is assigned only after every profile has
        // passed.
        var centers = this.centers
        var firstCenter: CenterProfile? = null
        profiles.forEach { scanned ->
            val base = normalizeCenterApiBaseUrl(scanned.apiBaseUrl)
            // Returning here skips storing centers, so one invalid address discards the whole batch and
            // leaves stored centers untouched.
            if (base.isBlank()) {
                showToast("网关地址无效，请重新扫描或手动添加")
                return false
            }
            val incoming = scanned.copy(
                id = scanned.id.ifBlank { endpointCenterId(base) },
                name = scanned.name.trim().ifBlank { "UIHS Home Center" },
                siteName = scanned.siteName.trim(),
                serial = scanned.serial.trim(),
                address = scanned.address.trim().ifBlank { centerAddress(base) },
                apiBaseUrl = base,
                apiVersion = scanned.apiVersion.trim().ifBlank { "1" }
            )
            // Merge rules: the incoming id wins unless only the existing entry is identity-stable;
            // a custom name is kept; blank site name, serial and certificate fall back to the
            // stored ones; the result is stable if either side was.
            val existing = centers.firstOrNull { it.sameCenter(incoming) }
            val merged = if (existing == null) {
                incoming
            } else {
                incoming.copy(
                    id = if (incoming.identityStable || !existing.identityStable) incoming.id else existing.id,
                    name = if (existing.customName) existing.name else incoming.name,
                    siteName = incoming.siteName.ifBlank { existing.siteName },
                    serial = incoming.serial.ifBlank { existing.serial },
                    identityStable = incoming.identityStable || existing.identityStable,
                    customName = existing.customName,
                    certificateSha256 = incoming.certificateSha256.ifBlank { existing.certificateSha256 }
                )
            }
            // Removes both the matched entry and any entry already holding the merged id, so an id
            // change cannot leave duplicates.
            centers = centers.filterNot { it.id == existing?.id || it.id == merged.id } + merged
            if (firstCenter == null) {
                firstCenter = merged
            }
        }

        // Sorted by lowercase display name, then by address.
        this.centers = centers.sortedWith(compareBy({ it.displayName.lowercase(Locale.ROOT) }, { it.address }))
        setupCompleted = true
        // Never null here, because the list is non-empty and each pass either sets firstCenter or
        // has already returned.
        val activeCenter = firstCenter ?: return false
        activateCenter(activeCenter, announce = false)
        // The count is the number of submitted profiles, including any that merged into the same
        // center.
        showToast("已绑定 ${profiles.size} 台网关")
        return true
    }

    /**
     * Applies the same normalisation and merge rules as the batch setup to a single profile.
     */
    fun bindCenter(profile: CenterProfile, activate: Boolean): Boolean {
        val normalizedApiBaseUrl = normalizeCenterApiBaseUrl(profile.apiBaseUrl)
        if (normalizedApiBaseUrl.isBlank()) {
            showToast("网关地址无效，请重新扫描或手动添加")
            return false
        }
        val requested = profile.copy(
            id = profile.id.ifBlank { endpointCenterId(normalizedApiBaseUrl) },
            name = profile.name.trim().ifBlank { "UIHS Home Center" },
            siteName = profile.siteName.trim(),
            serial = profile.serial.trim(),
            address = profile.address.trim().ifBlank { centerAddress(normalizedApiBaseUrl) },
            apiBaseUrl = normalizedApiBaseUrl,
            apiVersion = profile.apiVersion.trim().ifBlank { "1" },
        )
        val existing = centers.firstOrNull { it.sameCenter(requested) }
        val merged = if (existing == null) {
            requested
        } else {
            requested.copy(
                id = if (requested.identityStable || !existing.identityStable) requested.id else existing.id,
                name = if (existing.customName) existing.name else requested.name,
                siteName = requested.siteName.ifBlank { existing.siteName },
                serial = requested.serial.ifBlank { existing.serial },
                identityStable = existing.identityStable || requested.identityStable,
                customName = existing.customName,
                certificateSha256 = requested.certificateSha256.ifBlank { existing.certificateSha256 },
            )
        }
        // If the matched profile was the active one, the active id follows the merged id, which
        // may have changed.
        val wasActive = existing?.id == activeCenterId
        centers = (centers.filterNot { it.id == existing?.id || it.id == merged.id } + merged)
            .sortedWith(compareBy<CenterProfile> { it.displayName.lowercase(Locale.ROOT) }.thenBy { it.address })
        if (wasActive) activeCenterId = merged.id
        setupCompleted = true
        // A full activation happens when requested or when nothing is active; otherwise a changed
        // active profile is only pushed to the repository and the list is saved.
        if (activate || activeCenterId.isBlank()) {
            activateCenter(merged, announce = true)
        } else {
            if (wasActive) applyActiveCenter(merged)
            persistAccount()
            showToast("已保存 ${merged.displayName}")
        }
        return true
    }

    /**
     * Returns false when no bound center matches the endpoint and true when one does, whether or
     * not anything changed.
     */
    internal fun updateBoundCenter(endpoint: CenterEndpoint): Boolean {
        val existing = centers.firstOrNull { it.matches(endpoint) } ?: return false
        val updated = mergeCenterProfile(existing, endpoint)
        if (updated == existing) return true
        val wasActive = existing.id == activeCenterId
        val endpointChanged =
            normalizeCenterApiBaseUrl(existing.apiBaseUrl) != normalizeCenterApiBaseUrl(updated.apiBaseUrl)
        centers = (centers.filterNot { it.id == existing.id || it.id == updated.id } + updated)
            .sortedWith(compareBy<CenterProfile> { it.displayName.lowercase(Locale.ROOT) }.thenBy { it.address })
        if (wasActive) {
            activeCenterId = updated.id
            applyActiveCenter(updated)
            // A moved endpoint invalidates the session: the generation is bumped, IR state is
            // reset and a reconnect follows after the account is saved.
            if (endpointChanged) {
                centerConnectionGeneration += 1
                resetIrState()
                centerConnected = false
                centerReachable = false
                centerChecking = true
                centerAuthRequired = false
            }
        }
        persistAccount()
        if (wasActive && endpointChanged) connectToCenter(showSuccess = false)
        return true
    }

    /**
     * Selecting the active center re-runs the connection with toasts; any other center is
     * activated.
     */
    fun switchCenter(centerId: String): Boolean {
        val center = centers.firstOrNull { it.id == centerId } ?: return false
        if (center.id == activeCenterId) {
            connectToCenter(showSuccess = true)
        } else {
            activateCenter(center, announce = true)
        }
        return true
    }

    /**
     * Longer than 20 characters after trimming is rejected; a blank name restores the automatic
     * name.
     */
    fun updateHomeName(name: String): String? {
        val clean = name.trim()
        if (clean.length > 20) return "住宅名称不能超过 20 个字符"
        customHomeName = clean
        persistAccount()
        showToast(if (clean.isBlank()) "已恢复自动名称" else "住宅名称已更新")
        return null
    }

    fun renameCenter(centerId: String, name: String): String? {
        val clean = name.trim()
        if (clean.length < 2) return "名称至少需要 2 个字符"
        val target = centers.firstOrNull { it.id == centerId } ?: return "网关不存在"
        // customName makes later rebinding keep this name, per the merge rules in bindCenter and
        // completeGatewaySetup.
        val updated = target.copy(name = clean, customName = true)
        centers = centers.map { if (it.id == centerId) updated else it }
        if (activeCenterId == centerId) applyActiveCenter(updated)
        persistAccount()
        return null
    }

    /**
     * Removing the active center activates the first remaining one, which is first in the sorted
     * order, or clears the binding when none is left.
     */
    fun removeCenter(centerId: String): Boolean {
        val removed = centers.firstOrNull { it.id == centerId } ?: return false
        val removedActive = centerId == activeCenterId
        centers = centers.filterNot { it.id == centerId }
        if (removedActive) {
            val fallback = centers.firstOrNull()
            if (fallback == null) {
                clearActiveCenter()
                persistAccount()
                showToast("已移除最后一台网关，请重新连接网关")
            } else {
                activateCenter(fallback, announce = false)
                showToast("已移除 ${removed.displayName}，并切换到 ${fallback.displayName}")
            }
        } else {
            persistAccount()
        }
        return true
    }

    /**
     * The generation is bumped first so that callbacks for the previous center are ignored. The
     * repository is then repointed, device data is cleared, and checking is marked before
     * connectToCenter starts.
     */
    private fun activateCenter(center: CenterProfile, announce: Boolean) {
        centerConnectionGeneration += 1
        resetIrState()
        activeCenterId = center.id
        applyActiveCenter(center)
        centerConnected = false
        centerReachable = false
        centerChecking = true
        centerAuthRequired = false
        resetRemoteProjection()
        persistAccount()
        if (announce) showToast("正在连接 ${center.displayName}")
        connectToCenter(showSuccess = false)
    }

    private fun applyActiveCenter(center: CenterProfile) {
        gatewayName = center.displayName
        // Without a serial the label shows the API version instead.
        gatewaySerial = center.serial.ifBlank { "Center API v${center.apiVersion}" }
        gatewayAddress = center.address
        centerApiBaseUrl = centerRepository.configure(
            baseUrl = center.apiBaseUrl,
            certificateSha256 = center.certificateSha256,
            centerId = center.id.takeIf { center.identityStable }.orEmpty(),
        )
    }

    /**
     * Copies the repository's current base URL, and the address derived from it, into the active
     * profile when the two differ.
     */
    private fun rememberActiveCenterEndpoint() {
        val active = activeCenter ?: return
        val configuredBaseUrl = normalizeCenterApiBaseUrl(centerRepository.apiBaseUrl)
        if (configuredBaseUrl.isBlank() || configuredBaseUrl == normalizeCenterApiBaseUrl(active.apiBaseUrl)) return
        val updated = active.copy(address = centerAddress(configuredBaseUrl), apiBaseUrl = configuredBaseUrl)
        centers = centers.map { if (it.id == active.id) updated else it }
        applyActiveCenter(updated)
        persistAccount()
    }

    /**
     * Stores a newly reported certificate fingerprint in the active profile so that later
     * reconfigurations pass it along.
     */
    private fun rememberActiveCenterCertificate() {
        val active = activeCenter ?: return
        val fingerprint = centerRepository.certificateSha256
        if (fingerprint.isBlank() || fingerprint == active.certificateSha256) return
        val updated = active.copy(certificateSha256 = fingerprint)
        centers = centers.map { if (it.id == active.id) updated else it }
        applyActiveCenter(updated)
        persistAccount()
    }

    /**
     * Persists device state through resetRemoteProjection but not the account; callers call
     * persistAccount themselves.
     */
    private fun clearActiveCenter() {
        centerConnectionGeneration += 1
        resetIrState()
        activeCenterId = ""
        gatewayName = ""
        gatewaySerial = ""
        gatewayAddress = ""
        centerApiBaseUrl = centerRepository.configure("")
        centerConnected = false
        centerReachable = false
        centerChecking = false
        centerAuthRequired = false
        resetRemoteProjection()
    }

    /**
     * Bumps the history generation so that outstanding page responses are dropped; the persist at
     * the end keeps savedLocalCameras.
     */
    private fun resetRemoteProjection() {
        resetIrState()
        controllers = emptyList()
        scenes = emptyList()
        vehicles = emptyList()
        cameras = emptyList()
        activities = emptyList()
        activityHistory = emptyList()
        activityHistoryNextCursor = null
        activityHistoryError = null
        activityHistoryLoading = false
        activityHistoryRequestGeneration += 1
        executions = emptyMap()
        selectedControllerId = ""
        persist()
    }

    /**
     * A blank version is ignored, so a response without one leaves the stored versions as they
     * were.
     */
    private fun syncGenerationVersion(version: String) {
        if (version.isBlank()) return
        scenes = scenes.map { it.copy(version = version) }
        vehicles = vehicles.map { it.copy(sceneVersion = version) }
    }

    /**
     * Idempotent. The generations are bumped so that queued callbacks fail their checks, pending
     * handler work such as toasts and polling is removed, and shutdownNow interrupts running work.
     */
    fun close() {
        if (closed) return
        closed = true
        centerConnectionGeneration += 1
        resetIrState()
        activityHistoryRequestGeneration += 1
        handler.removeCallbacksAndMessages(null)
        executor.shutdownNow()
        controlExecutor.shutdownNow()
        learningExecutor.shutdownNow()
    }

    /**
     * Checked in this order; registration needs 6 characters, while a password change needs 8 with
     * both a letter and a digit.
     */
    private fun registrationError(name: String, account: String, password: String, confirm: String): String? = when {
        name.length < 2 -> "请输入至少 2 个字符的称呼"
        !isValidAccount(account) -> "请输入有效的手机号或邮箱"
        password.length < 6 -> "密码至少需要 6 位"
        password != confirm -> "两次输入的密码不一致"
        else -> null
    }

    /**
     * Bumped only by applyRegistration; executeRemote compares it before the block runs and again
     * before each callback.
     */
    @Volatile private var realControlGeneration = 0

    /**
     * Requires a signed-in local account; then checks, in order, a non-blank current password,
     * length, letters and digits, difference from the current password and the confirmation.
     */
    private fun validatePasswordChange(currentPassword: String, newPassword: String, confirmation: String): String? {
        val valid = isSignedIn && userAccount.isNotBlank() && passwordHash.isNotBlank()
        return if (!valid) "请先登录后修改密码" else if (currentPassword.isBlank()) {
            "请输入当前密码"
        } else if (newPassword.length < 8) {
            "新密码至少需要 8 位"
        } else if (!newPassword.any { it.isLetter() } || !newPassword.any { it.isDigit() }) {
            "新密码需要同时包含字母和数字"
        } else if (newPassword == currentPassword) {
            "新密码不能与当前密码相同"
        } else {
            if (newPassword == confirmation) null else "两次输入的新密码不一致"
        }
    }

    /**
     * Registering replaces any previous account and clears the gateway binding; the
     * realControlGeneration bump drops results of remote requests still in flight.
     */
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
        realControlGeneration += 1
        resetIrState()
        centerConnected = false
        centerReachable = false
        centerChecking = false
        centerAuthRequired = false
        centerApiBaseUrl = centerRepository.configure("")
        persistAccount()
    }

    /**
     * Does nothing once closed; work rejected by a shut-down executor is dropped without error.
     */
    private fun submitLocalWork(workExecutor: ExecutorService = executor, block: () -> Unit) {
        if (closed) return
        try {
            workExecutor.execute(block)
        } catch (_: RejectedExecutionException) {
            // The executor no longer accepts work; the block is dropped.
        }
    }

    /**
     * Checks closed both when posting and when running, since close() can happen in between.
     */
    private fun postToMain(block: () -> Unit) {
        if (closed) return
        handler.post {
            if (closed) return@post
            block()
        }
    }

    /**
     * Returns null when control is possible; otherwise the reason is toasted and returned for
     * callers that report it.
     */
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
        if (reason != null) showToast(reason)
        return reason
    }

    /**
     * Blocks only a rejected session, not an offline center, so local camera edits still work
     * offline.
     */
    private fun centerAuthBlocked(): String? {
        if (centerRepository.configured && centerAuthRequired) {
            val reason = "网关会话已失效，请重新认证"
            showToast(reason)
            return reason
        }
        return null
    }

    /**
     * Runs for every failed executeRemote before the caller's handler; the center counts as
     * reachable because it answered.
     */
    private fun noteCenterAuthError(error: Throwable) {
        val code = centerErrorCode(error)
        val unauthorized = error is CenterApiException && (error.statusCode == 401 ||
            code in setOf("unauthorized", "invalid_credentials", "center_credentials_missing", "http_401"))
        if (unauthorized) {
            centerAuthRequired = true
            centerConnected = false
            centerReachable = true
            centerChecking = false
        }
    }

    /**
     * The generation is captured on the calling thread. Failures of any kind, including those
     * caused by shutdownNow, go through noteCenterAuthError and then onError, and the default
     * onError toasts the mapped message.
     */
    private fun <T> executeRemote(block: () -> T, onSuccess: (T) -> Unit, onError: (Throwable) -> Unit = { showToast(centerErrorMessage(it)) }, workExecutor: ExecutorService = executor) {
        // Results of a request started before the center connection changed are dropped.
        val requestGeneration = realControlGeneration
        submitLocalWork(workExecutor) {
            if (requestGeneration != realControlGeneration || closed) return@submitLocalWork
            try {
                val value = block()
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

    /**
     * Falls back to the exception message, or an empty string when that is null.
     */
    private fun centerErrorCode(error: Throwable): String = (error as? CenterApiException)?.errorCode ?: error.message.orEmpty()

    /**
     * Unmapped codes are shown after a fixed prefix, with a network-error text when the code is
     * blank.
     */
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

    /**
     * The message clears after 2.8 s unless another toast has replaced it.
     */
    private fun showToast(message: String) {
        toast = message
        handler.postDelayed({ if (toast == message) toast = null }, 2800)
    }

    /**
     * Unversioned cameras now shown are filed under the active center, and saved ones not
     * currently shown are kept. A saved entry whose id now belongs to a center camera is dropped.
     * With no active center, local cameras are not tracked. Only LocalStorageException is
     * absorbed; other errors are rethrown.
     */
    private fun persist() {
        if (localStorageError) return
        runCatching {
            val unversioned = cameras.filter { it.version.isBlank() }
            val currentIds = cameras.map { it.id }.toSet()
            if (activeCenterId.isNotBlank()) {
                val preserved = savedLocalCameras[activeCenterId].orEmpty()
                    .filterNot { it.id in currentIds }
                savedLocalCameras = (savedLocalCameras + (activeCenterId to preserved + unversioned))
            }
            val versioned = cameras.filterNot { it.version.isBlank() }
                .map { activeCenterId to it }
            // Center cameras are written under the active center id, followed by every center's
            // saved local cameras.
            val storedCameras = versioned + savedLocalCameras.flatMap { (centerId, values) -> values.map { centerId to it } }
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

    /**
     * Only the selected controller id and the cameras are read back. Parse errors are swallowed,
     * so fields set before the failure keep their values.
     */
    private fun restore() {
        val root = localStateStore.readState() ?: return
        runCatching {
            selectedControllerId = root.optString("selectedControllerId", selectedControllerId)
            val cameraArray = root.optJSONArray("cameras")
            if (cameraArray != null) {
                cameras = buildList {
                    for (index in 0 until cameraArray.length()) {
                        val item = cameraArray.optJSONObject(index) ?: continue
                        add(
                            CameraUnit(
                                id = item.optString("id", "camera-$index"),
                                name = item.optString("name", "摄像头"),
                                location = item.optString("location", ""),
                                status = runCatching {
                                    CameraStatus.valueOf(item.optString("status"))
                                }.getOrDefault(CameraStatus.OFFLINE),
                                quality = item.optString("quality", "H.264"),
                                controllerId = item.optString("controllerId", ""),
                                rtspUrl = item.optString("rtspUrl", ""),
                                forceTcp = item.optBoolean("forceTcp", true),
                                version = item.optString("version"),
                            ),
                        )
                    }
                }
                // Unversioned entries matched by id and RTSP URL become saved local cameras
                // grouped by center; entries without a center, even after falling back to the
                // active one, are dropped.
                savedLocalCameras = cameraArray
                    .let { buildList {
                        for (index in 0 until it.length()) {
                            val item = it.optJSONObject(index) ?: continue
                            if (item.optString("version").isNotBlank()) continue
                            val centerId = item.optString("centerId").ifBlank { activeCenterId }
                            cameras.find { camera -> camera.id == item.optString("id") && camera.rtspUrl == item.optString("rtspUrl") }
                                ?.takeIf { centerId.isNotBlank() }
                                ?.let { add(centerId to it) }
                        }
                    } }
                    .groupBy({ it.first }, { it.second })
                // The display list is left empty so that the next bootstrap rebuilds it from the
                // center plus the saved local cameras.
                cameras = emptyList()
            }
            // Keeps the selection only if it names a loaded controller.
            if (!controllers.any { it.id == selectedControllerId }) {
                selectedControllerId = controllers.firstOrNull()?.id.orEmpty()
            }
        }
    }

    private fun persistAccount() {
        if (localStorageError) return
        runCatching {
            localStateStore.writeAccount(StoredAccount(
                schemaVersion = LocalStateStore.ACCOUNT_SCHEMA_VERSION,
                signedIn = isSignedIn,
                userName = userName,
                userAccount = userAccount,
                passwordSalt = passwordSalt,
                passwordHash = passwordHash,
                setupCompleted = setupCompleted,
                wifiName = wifiName,
                gatewayName = gatewayName,
                gatewaySerial = gatewaySerial,
                gatewayAddress = gatewayAddress,
                centerApiBaseUrl = centerApiBaseUrl,
                boundCenters = encodeCenters(),
                activeCenterId = activeCenterId,
                homeName = customHomeName,
            ))
        }.onFailure {
            // Non-storage errors propagate; a storage error disables further writes and closes the
            // store.
            if (it !is LocalStorageException) throw it
            markLocalStorageFailure()
        }
    }

    /**
     * Idempotent; after the first call the store stops writing and all background work is shut
     * down.
     */
    private fun markLocalStorageFailure() {
        if (localStorageError) return
        localStorageError = true
        close()
    }

    private fun restoreAccount() {
        val account = localStateStore.readAccount()
        isSignedIn = account.signedIn
        userName = account.userName
        userAccount = account.userAccount
        passwordSalt = account.passwordSalt
        passwordHash = account.passwordHash
        setupCompleted = account.setupCompleted
        wifiName = account.wifiName
        customHomeName = account.homeName.trim()
        val legacyName = account.gatewayName
        val legacySerial = account.gatewaySerial
        val legacyAddress = account.gatewayAddress
        // Falls back to the repository's current URL when the account stored none.
        val legacyApiBaseUrl = normalizeCenterApiBaseUrl(
            account.centerApiBaseUrl.ifBlank { centerRepository.apiBaseUrl },
        )
        val storedCenters = account.boundCenters
        val decodedCenters = decodeCenters(storedCenters)
        centers = decodedCenters
        // Decoding normalises and drops entries, so a re-encoded value that differs from the
        // stored text means the stored data should be rewritten.
        val centersChanged = storedCenters.isNotBlank() && storedCenters != encodeCenters()
        var migrated = account.schemaVersion < LocalStateStore.ACCOUNT_SCHEMA_VERSION
        // An older account with only single-gateway fields gets one synthesized profile with an
        // identity that is not stable.
        if (centers.isEmpty() && legacyApiBaseUrl.isNotBlank()) {
            centers = listOf(
                CenterProfile(
                    id = endpointCenterId(legacyApiBaseUrl),
                    name = legacyName.ifBlank { "UIHS Home Center" },
                    serial = legacySerial,
                    address = legacyAddress.ifBlank { centerAddress(legacyApiBaseUrl) },
                    apiBaseUrl = legacyApiBaseUrl,
                    identityStable = false,
                ),
            )
            migrated = true
        }
        val storedActiveCenterId = account.activeCenterId
        // The active center is resolved by stored id, then by the legacy URL, then as the first
        // profile.
        val active = centers.firstOrNull { it.id == storedActiveCenterId }
            ?: centers.firstOrNull { normalizeCenterApiBaseUrl(it.apiBaseUrl) == legacyApiBaseUrl }
            ?: centers.firstOrNull()
        if (active != null) {
            activeCenterId = active.id
            applyActiveCenter(active)
        } else {
            activeCenterId = ""
            gatewayName = ""
            gatewaySerial = ""
            gatewayAddress = ""
            centerApiBaseUrl = centerRepository.configure("")
        }
        // Writes back only when migration, normalisation or active-center resolution changed
        // something.
        if (migrated || centersChanged || storedActiveCenterId != activeCenterId) persistAccount()
    }

    private fun encodeCenters(): String {
        val array = JSONArray()
        centers.forEach { center ->
            array.put(
                JSONObject()
                    .put("id", center.id)
                    .put("name", center.name)
                    .put("siteName", center.siteName)
                    .put("serial", center.serial)
                    .put("address", center.address)
                    .put("apiBaseUrl", center.apiBaseUrl)
                    .put("apiVersion", center.apiVersion)
                    .put("identityStable", center.identityStable)
                    .put("customName", center.customName)
                    .put("certificateSha256", center.certificateSha256),
            )
        }
        return array.toString()
    }

    /**
     * Malformed JSON yields an empty list. Entries without a valid URL are skipped, serials
     * starting with "tls-" are cleared and, for duplicate ids, the first entry is kept.
     */
    private fun decodeCenters(raw: String): List<CenterProfile> = runCatching {
        val array = if (raw.isBlank()) JSONArray() else JSONArray(raw)
        buildList {
            for (index in 0 until array.length()) {
                val item = array.optJSONObject(index) ?: continue
                val apiBaseUrl = normalizeCenterApiBaseUrl(item.optString("apiBaseUrl"))
                if (apiBaseUrl.isBlank()) continue
                val storedSerial = item.optString("serial")
                add(CenterProfile(
                    id = item.optString("id").ifBlank { endpointCenterId(apiBaseUrl) },
                    name = item.optString("name").ifBlank { "UIHS Home Center" },
                    siteName = item.optString("siteName"),
                    serial = storedSerial.takeUnless { it.startsWith("tls-", ignoreCase = true) }.orEmpty(),
                    address = item.optString("address").ifBlank { centerAddress(apiBaseUrl) },
                    apiBaseUrl = apiBaseUrl,
                    apiVersion = item.optString("apiVersion", "1"),
                    identityStable = item.optBoolean("identityStable", false),
                    customName = item.optBoolean("customName", false),
                    certificateSha256 = item.optString("certificateSha256"),
                ))
            }
        }.distinctBy { it.id }
    }.getOrDefault(emptyList())

    /**
     * Accepts a simple email shape, or a phone-like value of 6 to 15 digits that uses only digits,
     * '+', '-' and spaces; "+1 555-0100-22" has 10 digits and passes.
     */
    private fun isValidAccount(account: String): Boolean {
        val emailRule = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")
        if (emailRule.matches(account)) return true
        val digits = account.filter { it.isDigit() }
        return digits.length in 6..15 && account.all { it.isDigit() || it == '+' || it == '-' || it == ' ' }
    }

    // Runs after every property initializer above, which the restore calls read and write.
    init {
        // The account is restored first because restore falls back to activeCenterId for cameras
        // stored without a center.
        restoreAccount()
        restore()
        if (isSignedIn && centerRepository.configured) {
            // Device data is cleared before connecting, so the UI shows nothing from the center
            // until the bootstrap fills it in.
            resetRemoteProjection()
            connectToCenter(false)
        }
    }
}

/**
 * Matches on id, on normalised base URL, or on a case-insensitive serial when both serials are
 * non-blank.
 */
private fun CenterProfile.sameCenter(
    other: CenterProfile
): Boolean =
    id == other.id ||
        normalizeCenterApiBaseUrl(apiBaseUrl) == normalizeCenterApiBaseUrl(other.apiBaseUrl) ||
        (serial.isNotBlank() && other.serial.isNotBlank() && serial.equals(other.serial, ignoreCase = true))

/**
 * Returns host:port or only the host when the URL has no explicit port (port -1), strips IPv6
 * brackets, and returns "" when parsing fails; host [fe80::1] with port 8443 gives fe80::1:8443.
 */
private fun centerAddress(
    apiBaseUrl: String
): String =
    runCatching {
        val url = URL(normalizeCenterApiBaseUrl(apiBaseUrl))
        val host = url.host.removePrefix("[").removeSuffix("]")
        if (url.port > 0) "$host:${url.port}" else host
    }.getOrDefault("")
