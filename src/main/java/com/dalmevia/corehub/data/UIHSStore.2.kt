package com.dalmevia.corehub.data

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.dalmevia.corehub.model.ActivityItem
import com.dalmevia.corehub.model.CameraUnit
import com.dalmevia.corehub.model.ControllerScene
import com.dalmevia.corehub.model.ControllerUnit
import com.dalmevia.corehub.model.IrAcState
import com.dalmevia.corehub.model.IrLearningSession
import com.dalmevia.corehub.model.IrLibrarySnapshot
import com.dalmevia.corehub.model.PendingRfCapture
import com.dalmevia.corehub.model.SceneExecution
import com.dalmevia.corehub.model.Vehicle
import java.util.concurrent.Executors

class UIHSStore(context: Context) {
    private val localStateStore = LocalStateStore(context)
    /**
     * Each single-thread executor runs its own tasks in order. Control and learning work get
     * separate queues, so they do not wait behind general work.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val executor = Executors.newSingleThreadExecutor()
    private val controlExecutor = Executors.newSingleThreadExecutor()
    private val learningExecutor = Executors.newSingleThreadExecutor()
    private val centerRepository: CenterRepository = HttpCenterRepository(
        apiBaseUrl = localStateStore.getInitialCenterApiBaseUrl().ifBlank { "" },
        userToken = "".trim(),
        deviceId = "",
    )
    private val sceneRepository: SceneRepository = CenterSceneRepository(centerRepository)
    /**
     * centerRepository must also implement CenterVehicleDataSource, or this cast throws during
     * construction.
     */
    private val vehicleRepository: VehicleRepository = CenterVehicleRepository(
        centerRepository as CenterVehicleDataSource,
    )
    /**
     * The same applies to CenterCameraDataSource.
     */
    private val cameraRepository: CameraRepository = CenterCameraRepository(
        centerRepository as CenterCameraDataSource,
    )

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
    private var savedLocalCameras: Map<String, List<CameraUnit>> = emptyMap()
    var irLibrary by mutableStateOf(
        IrLibrarySnapshot(
            version = 0,
            writable = false,
            devices = emptyList(),
            buttons = emptyList(),
        ),
    )
        private set
    var irLibraryLoading by mutableStateOf(false)
        private set
    var irLibraryError by mutableStateOf<String?>(null)
        private set
    var irRemoteBusy by mutableStateOf(false)
        private set
    var irLearningSession by mutableStateOf<IrLearningSession?>(null)
        private set
    var irLearningCancelling by mutableStateOf(false)
        private set
    var pendingRfCapture by mutableStateOf<PendingRfCapture?>(null)
        private set
    var irRemoteError by mutableStateOf<String?>(null)
        private set
    var irAcOverrides by mutableStateOf<Map<String, IrAcState>>(emptyMap())
        private set
    var irAcSending by mutableStateOf(false)
        private set
    var activities by mutableStateOf<List<ActivityItem>>(emptyList())
        private set
    var activityHistory by mutableStateOf<List<ActivityItem>>(emptyList())
        private set
    var activityHistoryNextCursor by mutableStateOf<String?>(null)
        private set
    var activityHistoryLoading by mutableStateOf(false)
        private set
    var activityHistoryError by mutableStateOf<String?>(null)
        private set
    private var activityHistoryRequestGeneration = 0
    var executions by mutableStateOf<Map<String, SceneExecution>>(emptyMap())
        private set
    var toast by mutableStateOf<String?>(null)
        private set
    var localStorageError by mutableStateOf(false)
        private set

    var centerConnected by mutableStateOf(false)
        private set
    var centerReachable by mutableStateOf(false)
        private set
    var centerChecking by mutableStateOf(false)
        private set
    var centerAuthRequired by mutableStateOf(false)
        private set
    /**
     * Marked volatile because it is read from executor threads as well as the main thread.
     */
    @Volatile
    private var closed = false
    var centerApiBaseUrl by mutableStateOf(centerRepository.getApiBaseUrl())
        private set
    var centers by mutableStateOf<List<CenterProfile>>(emptyList())
        private set
    var activeCenterId by mutableStateOf("")
        private set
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
    private var passwordSalt = ""
    private var passwordHash = ""
    @Volatile
    private var centerConnectionGeneration = 0
    private var pendingAcSend: Pair<String, IrAcState>? = null

    init {
        restoreAccount()
        restore()
        // Reads the state loaded by the two restore calls above, so they must run first. Remote
        // projection is reset before connecting.
        if (isSignedIn && centerRepository.configured) {
            resetRemoteProjection()
            connectToCenter(false)
        }
    }

    val canUseRemotes: Boolean
        get() = isSignedIn && remoteReady && !centerAuthRequired && !closed

    val canEditRemotes: Boolean
        get() = canUseRemotes && irLibrary.writable && !irRemoteBusy && !irLibraryLoading

    val selectedController: ControllerUnit?
        get() = controllers.firstOrNull { it.id == selectedControllerId }
            ?: controllers.firstOrNull()
    val activeCenter: CenterProfile?
        get() = centers.firstOrNull { it.id == activeCenterId }
    val homeName: String
        get() = customHomeName.ifBlank { activeCenter?.siteName?.trim().orEmpty() }.ifBlank { "我的家" }
    val homeCenterLabel: String
        get() = activeCenter?.name?.trim().orEmpty().ifBlank {
            if (centerApiBaseUrl.isBlank()) "尚未连接" else "宅域中枢"
        }

    // Avoids repeating the home name when the center label already starts with it.
    val homeHeaderLabel: String
        get() {
            val homeName = homeName
            val centerLabel = homeCenterLabel
            // A center label equal to the home name, ignoring case, would repeat it, so only the
            // home name is shown.
            if (centerLabel.equals(homeName, ignoreCase = true)) return homeName
            val suffix = if (centerLabel.startsWith(homeName, ignoreCase = true)) {
                // Drops the repeated home name and the separators after it. For example, home
                // "Home" and center label "Home - Hub" give suffix "Hub", so the header reads
                // "Home · Hub".
                centerLabel.substring(homeName.length).trim(' ', '·', '-')
            } else {
                centerLabel
            }
            // A blank suffix falls back to the full center label. If that label is blank as well,
            // only the home name is returned.
            val centerLabelText = suffix.ifBlank { centerLabel }.ifBlank { return homeName }
            return "$homeName · $centerLabelText"
        }

}
