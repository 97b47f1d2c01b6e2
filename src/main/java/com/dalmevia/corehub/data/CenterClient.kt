/*
 * Turns each gateway operation into one HTTP exchange: a public method builds its path from
 * Routes, call checks setup and credentials, send performs the request, and the private parsers
 * map the JSON reply into model types. Base URL, pin, last seen fingerprint and credentials sit in
 * volatile fields, so configure or setCredentials on one thread is seen by requests on others.
 * Without a base URL, every signed method throws center_not_configured and health returns false.
 * Over https, send builds a fresh trust manager per request that compares the leaf fingerprint
 * with the pin and records it.
 */
package com.dalmevia.corehub.data

import com.dalmevia.corehub.model.ActivityItem
import com.dalmevia.corehub.model.CameraStatus
import com.dalmevia.corehub.model.CameraUnit
import com.dalmevia.corehub.model.ControllerScene
import com.dalmevia.corehub.model.ControllerStatus
import com.dalmevia.corehub.model.ControllerUnit
import com.dalmevia.corehub.model.Direction
import com.dalmevia.corehub.model.IrAcState
import com.dalmevia.corehub.model.IrCaptureResult
import com.dalmevia.corehub.model.IrLibraryEntry
import com.dalmevia.corehub.model.IrLibrarySnapshot
import com.dalmevia.corehub.model.IrRemote
import com.dalmevia.corehub.model.IrRemoteButton
import com.dalmevia.corehub.model.PendingRfCapture
import com.dalmevia.corehub.model.Port
import com.dalmevia.corehub.model.PortStatus
import com.dalmevia.corehub.model.RemoteCatalogBrand
import com.dalmevia.corehub.model.RemoteCatalogCategory
import com.dalmevia.corehub.model.RemoteCatalogKey
import com.dalmevia.corehub.model.RemoteCatalogPage
import com.dalmevia.corehub.model.RemoteCatalogRemote
import com.dalmevia.corehub.model.RfSignal
import com.dalmevia.corehub.model.SceneId
import com.dalmevia.corehub.model.SceneStep
import com.dalmevia.corehub.model.Vehicle
import com.dalmevia.corehub.model.VehicleStatus
import com.dalmevia.corehub.model.VehicleType
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.util.Base64
import java.util.Locale
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLException
import javax.net.ssl.X509TrustManager

/**
 * HTTP + JSON client of one center gateway. Every route lives under the configured api base URL
 * (e.g. `http://192.168.1.20:8081/api`) and is listed once in [Routes]; field names on the wire
 * are snake_case. Requests sign in with HTTP Basic from the username and password given to the
 * constructor or [setCredentials]; they are kept in memory only. A reply outside 2xx throws
 * [CenterApiException] with the reply's JSON `error` field, or `http_<status>` without one.
 */
class CenterClient(baseUrl: String, username: String, password: String) {
    /**
     * Written only by configure, always already normalized; an empty value is what makes
     * configured false and stops every signed call before any network use.
     */
    @Volatile var apiBaseUrl: String = ""
        private set

    val configured: Boolean get() = apiBaseUrl.isNotBlank()

    /**
     * The pinned fingerprint when one was configured, else the one the last https reply showed
     * (lower-case hex SHA-256 of the server's leaf certificate), for the caller to remember.
     */
    val certificateSha256: String get() = pinnedCertificate.ifBlank { seenCertificate }

    /**
     * Trimmed and lower-cased in configure so it compares directly with the lower-case hex
     * fingerprint computed in checkServerTrusted; blank means no pin.
     */
    @Volatile private var pinnedCertificate = ""
    /**
     * Written from the TLS handshake by the trust manager and reset by configure, so a fingerprint
     * from the previous base URL is not carried over to a new one.
     */
    @Volatile private var seenCertificate = ""
    /**
     * Kept as one pair so a single read gives a username and password set by the same
     * setCredentials call.
     */
    @Volatile private var credentials: Pair<String, String> = "" to ""

    /**
     * Starts with no pin, so a client built here accepts the first leaf it sees until configure is
     * called again with a fingerprint.
     */
    init {
        configure(baseUrl, "", "")
        setCredentials(username, password)
    }

    /**
     * Returns the normalized base URL, "" when blank or invalid. centerId is accepted for the
     * repository's signature; the pinned certificate is what ties requests to one center.
     */
    @Suppress("UNUSED_PARAMETER")
    fun configure(baseUrl: String, certificateSha256: String, centerId: String): String {
        apiBaseUrl = normalizeCenterApiBaseUrl(baseUrl)
        pinnedCertificate = certificateSha256.trim().lowercase(Locale.ROOT)
        // A new target clears the fingerprint learned from the previous one.
        seenCertificate = ""
        return apiBaseUrl
    }

    fun setCredentials(username: String, password: String) {
        // Only the username is trimmed; the password is kept verbatim, so leading or trailing
        // spaces reach the server as typed.
        credentials = username.trim() to password
    }

    fun clearCredentials() {
        credentials = "" to ""
    }

    /**
     * True when the server root answers `/healthz` with "ok" (the probe CenterLanScanner makes);
     * false when it cannot be reached or answers otherwise. Needs no sign-in.
     */
    fun health(): Boolean {
        if (!configured) return false
        return try {
            val (status, body) = send("GET", URL(URL(apiBaseUrl), Routes.HEALTH), null, false, DEFAULT_READ_TIMEOUT_MS)
            status == 200 && body.trim().equals("ok", ignoreCase = true)
        } catch (_: IOException) {
            false
        }
    }

    fun bootstrap(): CenterSnapshot {
        // One request fills the whole initial snapshot; a missing array becomes an empty list
        // through objects, and scenes with unknown ids are dropped by scene.
        val root = call("GET", Routes.BOOTSTRAP)
        return CenterSnapshot(
            controllers = root.objects("garages").map(::garage),
            scenes = root.objects("scenes").mapNotNull(::scene),
            vehicles = root.objects("vehicles").map(::vehicle),
            cameras = root.objects("cameras").map(::camera),
            activities = root.objects("activities").map(::activity),
        )
    }

    fun activities(garageId: String?, cursor: String?, limit: Int): CenterActivityPage {
        // A null garageId or cursor is left out of the query, so a first page across all garages
        // asks only ?limit=50 when limit is 50.
        val root = call(
            "GET",
            Routes.ACTIVITIES + query("garage_id" to garageId, "cursor" to cursor, "limit" to limit.toString()),
        )
        // next_cursor is null both when the reply omits it and when it is a JSON null.
        return CenterActivityPage(root.objects("activities").map(::activity), root.stringOrNull("next_cursor"))
    }

    fun patchScene(scene: ControllerScene, parameters: Map<String, String>): ControllerScene {
        // The scene's version is sent alongside the new parameters; the reply is parsed back into
        // a scene.
        val body = JSONObject()
            .put("version", scene.version)
            .put("parameters", JSONObject(parameters))
        // A reply scene whose id maps to no SceneId gives null here, which becomes invalid_reply
        // with status 200.
        return scene(call("PUT", Routes.scene(scene.controllerId, scene.apiId), body))
            ?: throw CenterApiException("invalid_reply", 200)
    }

    /** Returns the id of the run the center started. */
    fun executeScene(scene: ControllerScene): String =
        call("POST", Routes.sceneRuns(scene.controllerId, scene.apiId), JSONObject()).getString("run_id")

    /**
     * Looks up a run by the id executeScene returned; errorCode stays null unless the reply
     * carries a non-null error_code.
     */
    fun sceneRun(runId: String): CenterRun = run(call("GET", Routes.run(runId)))

    /** Returns the run's state after the request, "canceled" once its later steps are stopped. */
    fun cancelRun(runId: String): String = call("POST", Routes.runCancel(runId), JSONObject()).getString("state")

    /**
     * Creating and deleting remotes below also return the whole library, so callers can replace
     * their copy rather than patch it.
     */
    fun irLibrary(): IrLibrarySnapshot = library(call("GET", Routes.IR_LIBRARY))

    fun createIrRemote(kind: String, name: String, brand: String): IrLibrarySnapshot =
        library(call("POST", Routes.IR_REMOTES, JSONObject().put("kind", kind).put("name", name).put("brand", brand)))

    fun deleteIrRemote(remoteId: String): IrLibrarySnapshot = library(call("DELETE", Routes.irRemote(remoteId)))

    fun transmitIrRemote(remoteId: String, key: String) {
        // The reply is parsed only so an error reply throws; a successful body is ignored.
        call("POST", Routes.irTransmit(remoteId), JSONObject().put("key", key))
    }

    /**
     * Waits while the center listens for the signal. An IR key comes back learned in `remote`; an
     * RF capture comes back as `rf` only, to be saved with [saveRfCapture].
     */
    fun captureIrRemote(remoteId: String, key: String, label: String, kind: String): IrCaptureResult {
        val root = call(
            "POST",
            Routes.irCapture(remoteId),
            JSONObject().put("key", key).put("label", label).put("kind", kind),
            CAPTURE_READ_TIMEOUT_MS,
        )
        // outcome is "" when missing, and remote and rf are each null unless the reply holds that
        // object.
        return IrCaptureResult(
            outcome = root.optString("outcome"),
            remote = root.optJSONObject("remote")?.let(::remote),
            rf = root.optJSONObject("rf")?.let(::rfSignal),
        )
    }

    fun cancelIrLearning(kind: String) {
        call("POST", Routes.IR_LEARNING_CANCEL, JSONObject().put("kind", kind))
    }

    fun saveRfCapture(capture: PendingRfCapture, modulation: Int, dataRate: Int): IrRemote {
        // Key, label and target remote come from the capture session and frequency and payload
        // from the captured signal, while modulation and data rate come from the arguments, so the
        // caller may send values other than those the capture reported.
        val body = JSONObject()
            .put("key", capture.session.key)
            .put("label", capture.session.label)
            .put("entry_id", capture.entryId)
            .put("freq_hz", capture.signal.freqHz)
            .put("modulation", modulation)
            .put("data_rate", dataRate)
            .put("payload_hex", capture.signal.payloadHex)
        return remote(call("POST", Routes.irRfKeys(capture.session.remoteId), body))
    }

    fun controlIrAc(remoteId: String, state: IrAcState): IrRemote {
        // The whole AC state is sent on every change, not just the field that changed; the reply
        // is parsed as the remote.
        val body = JSONObject()
            .put("power", state.power)
            .put("temperature", state.temperature)
            .put("mode", state.mode)
            .put("fan_speed", state.fanSpeed)
            .put("swing", state.swing)
        return remote(call("PUT", Routes.irAc(remoteId), body))
    }

    fun remoteCatalog(kind: String, categoryId: Int, brandId: Int, query: String, offset: Int, limit: Int): RemoteCatalogPage {
        // Unlike activities, every parameter is always sent: an empty search gives q= and zero ids
        // give category_id=0 and brand_id=0.
        val root = call(
            "GET",
            Routes.catalog(kind) + query(
                "category_id" to categoryId.toString(),
                "brand_id" to brandId.toString(),
                "q" to query,
                "offset" to offset.toString(),
                "limit" to limit.toString(),
            ),
        )
        return RemoteCatalogPage(
            catalogVersion = root.optString("catalog_version"),
            categories = root.objects("categories").map {
                RemoteCatalogCategory(it.getInt("id"), it.optString("name"), it.optInt("brand_count"), it.optInt("remote_count"))
            },
            brands = root.objects("brands").map {
                RemoteCatalogBrand(it.getInt("id"), it.optString("name"), it.optInt("category_id"), it.optInt("remote_count"))
            },
            remotes = root.objects("remotes").map(::catalogRemote),
            total = root.optInt("total"),
            offset = root.optInt("offset", offset),
            limit = root.optInt("limit", limit),
            categoryId = if (root.isNull("category_id")) null else root.getInt("category_id"),
            brandId = if (root.isNull("brand_id")) null else root.getInt("brand_id"),
        )
    }

    fun remoteCatalogDetail(kind: String, remoteId: String): RemoteCatalogRemote =
        catalogRemote(call("GET", Routes.catalogRemote(kind, remoteId)))

    /** Returns the library after the add and the id of the remote it made. */
    fun addCatalogRemote(kind: String, name: String, brand: String, catalog: RemoteCatalogRemote): Pair<IrLibrarySnapshot, String> {
        val body = JSONObject()
            .put("kind", kind)
            .put("name", name)
            .put("brand", brand)
            .put("catalog_remote_id", catalog.id)
        // This reply nests the library under library next to remote_id, unlike createIrRemote,
        // whose reply is the library itself.
        val root = call("POST", Routes.IR_CATALOG_REMOTES, body)
        return library(root.getJSONObject("library")) to root.getString("remote_id")
    }

    /** Returns the vehicle made and the scene version the change produced. */
    fun createVehicle(scene: ControllerScene, plate: String, name: String, type: VehicleType, validUntil: String?): Pair<Vehicle, String> {
        val root = call(
            "POST",
            Routes.sceneVehicles(scene.controllerId, scene.apiId),
            JSONObject(vehicleCreationFields(scene, plate, name, type, validUntil)),
        )
        // scene_version is required here: a reply without it throws JSONException from getString,
        // unlike patchVehicle, where it may be absent.
        return vehicle(root.getJSONObject("vehicle")) to root.getString("scene_version")
    }

    /** The scene version is null when the reply carries none. */
    fun patchVehicle(vehicle: Vehicle, patch: VehiclePatch): Pair<Vehicle, String?> {
        val root = call("PUT", Routes.vehicle(vehicle.id), JSONObject(vehiclePatchFields(vehicle, patch)))
        return vehicle(root.getJSONObject("vehicle")) to root.stringOrNull("scene_version")
    }

    fun deleteVehicle(vehicle: Vehicle) {
        // The scene version goes in the query string because this call sends no body; only a null
        // value would be dropped by query, so an empty version still appears as scene_version=.
        call("DELETE", Routes.vehicle(vehicle.id) + query("scene_version" to vehicle.sceneVersion))
    }

    fun updateCamera(camera: CameraUnit, rtspUrl: String, forceTcp: Boolean): CameraUnit =
        camera(call("PUT", Routes.camera(camera.id), JSONObject(cameraUpdateFields(camera, rtspUrl, forceTcp))))

    fun reconnectCamera(camera: CameraUnit): CameraUnit =
        camera(call("POST", Routes.cameraReconnect(camera.id), JSONObject()))

    /** Returns only the cameras the center found and added by this discovery. */
    fun discoverCameras(garageId: String): List<CameraUnit> =
        call("POST", Routes.cameraDiscovery(garageId), JSONObject()).objects("cameras").map(::camera)

    // ---- transport ----

    private fun call(method: String, route: String, body: JSONObject? = null, readTimeoutMs: Int = DEFAULT_READ_TIMEOUT_MS): JSONObject {
        // Status 0 marks failures found before any request is sent: here a missing base URL, next
        // missing credentials.
        if (!configured) throw CenterApiException("center_not_configured", 0)
        val (username, password) = credentials
        if (username.isBlank() || password.isEmpty()) throw CenterApiException("center_credentials_missing", 0)
        // Plain concatenation, not URL resolution, keeps the api path: a base of .../api/ with
        // /bootstrap gives .../api/bootstrap.
        val (status, text) = send(method, URL(apiBaseUrl.trimEnd('/') + route), body, true, readTimeoutMs)
        val json = try {
            // An empty body becomes an empty object, so a 2xx reply without content still
            // succeeds; text that is not JSON becomes null and is handled below.
            if (text.isBlank()) JSONObject() else JSONObject(text)
        } catch (_: JSONException) {
            null
        }
        if (status !in 200..299) {
            // The error field names the failure when the body is JSON: a 409 with {"error":"busy"}
            // throws busy, while a 502 with an HTML page, or a JSON error body without an error
            // field, throws http_502.
            val code = json?.optString("error").orEmpty().ifBlank { "http_$status" }
            throw CenterApiException(code, status)
        }
        // A 2xx reply whose body is not JSON throws invalid_reply with that status.
        return json ?: throw CenterApiException("invalid_reply", status)
    }

    /**
     * Returns the status and body for any HTTP status; only transport failures throw. A pin
     * mismatch raised inside the handshake arrives wrapped in an SSLException, so the cause chain
     * is searched for the marker message and rethrown as CenterApiException certificate_mismatch
     * with status 0; other TLS errors pass through unchanged.
     */
    private fun send(method: String, url: URL, body: JSONObject?, signIn: Boolean, readTimeoutMs: Int): Pair<Int, String> {
        val connection = url.openConnection() as HttpURLConnection
        try {
            if (connection is HttpsURLConnection) {
                // A new SSLContext per connection lets the trust manager read the pin current at
                // handshake time.
                connection.sslSocketFactory = pinningContext().socketFactory
                // The certificate pin, not the host name, identifies a center on the LAN.
                connection.hostnameVerifier = HostnameVerifier { _, _ -> true }
            }
            connection.requestMethod = method
            connection.connectTimeout = CONNECT_TIMEOUT_MS
            connection.readTimeout = readTimeoutMs
            connection.useCaches = false
            connection.setRequestProperty("Accept", "application/json")
            if (signIn) {
                val (username, password) = credentials
                // Basic scheme: the UTF-8 bytes of username:password, Base64-encoded; admin and
                // secret give YWRtaW46c2VjcmV0.
                val token = Base64.getEncoder().encodeToString("$username:$password".toByteArray(Charsets.UTF_8))
                connection.setRequestProperty("Authorization", "Basic $token")
            }
            if (body != null) {
                val bytes = body.toString().toByteArray(Charsets.UTF_8)
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                // The exact byte count is known, so the body goes out with a Content-Length rather
                // than in chunks.
                connection.setFixedLengthStreamingMode(bytes.size)
                connection.outputStream.use { it.write(bytes) }
            }
            val status = connection.responseCode
            // For a failure status the body comes from errorStream, which may be null; that gives
            // "", and call then falls back to http_<status>.
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            return status to text
        } catch (error: SSLException) {
            if (generateSequence<Throwable>(error) { it.cause }.any { it.message == CERTIFICATE_MISMATCH }) {
                throw CenterApiException(CERTIFICATE_MISMATCH, 0)
            }
            throw error
        } finally {
            // Runs after success and after every exception, including the rethrown ones.
            connection.disconnect()
        }
    }

    /**
     * Trusts the server's leaf certificate when it matches the pin, or, with no pin, trusts it and
     * records its fingerprint in seenCertificate.
     */
    private fun pinningContext(): SSLContext {
        val trustManager = object : X509TrustManager {
            override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {
                throw CertificateException("client certificates are not used")
            }

            override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {
                // A missing or empty chain is handled like a wrong certificate, so it reaches
                // callers through the same certificate_mismatch path.
                val leaf = chain?.firstOrNull() ?: throw CertificateException(CERTIFICATE_MISMATCH)
                // SHA-256 of the leaf's DER encoding as 64 lower-case hex characters, the same
                // form configure gives the pin.
                val fingerprint = MessageDigest.getInstance("SHA-256").digest(leaf.encoded)
                    .joinToString("") { "%02x".format(it) }
                // Read once into a local so the check and the comparison use one value of the
                // volatile field.
                val pinned = pinnedCertificate
                if (pinned.isNotBlank() && pinned != fingerprint) throw CertificateException(CERTIFICATE_MISMATCH)
                // Recorded on every accepted handshake, whether or not a pin was set.
                seenCertificate = fingerprint
            }

            override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
        }
        return SSLContext.getInstance("TLS").apply { init(null, arrayOf(trustManager), SecureRandom()) }
    }

    // ---- replies into the model ----

    private fun garage(json: JSONObject) = ControllerUnit(
        id = json.getString("id"),
        name = json.optString("name"),
        location = json.optString("location"),
        serial = json.optString("serial"),
        status = enumOf(json.optString("status"), ControllerStatus.OFFLINE),
        temperature = json.optDouble("temperature", 0.0),
        humidity = json.optInt("humidity"),
        doorState = json.optString("door_state"),
        lightLevel = json.optInt("light_level"),
        activeScene = json.stringOrNull("active_scene"),
        runtime = json.optString("runtime"),
        ports = json.objects("ports").map {
            // A port without an id throws JSONException from getString and fails the whole reply;
            // a status or direction no enum entry matches, or a missing one, falls back to NORMAL
            // or INPUT.
            Port(
                id = it.getString("id"),
                code = it.optString("code"),
                name = it.optString("name"),
                direction = enumOf(it.optString("direction"), Direction.INPUT),
                interfaceType = it.optString("interface_type"),
                protocol = it.optString("protocol"),
                device = it.optString("device"),
                status = enumOf(it.optString("status"), PortStatus.NORMAL),
                value = it.optString("value"),
            )
        },
    )

    /** Scenes whose id names no [SceneId] are left out. */
    private fun scene(json: JSONObject): ControllerScene? {
        val apiId = json.getString("id")
        // Matching ignores case against the SceneId entry names; apiId keeps the server's own
        // spelling, which the route builders put into URLs.
        val id = SceneId.entries.firstOrNull { it.name.equals(apiId, ignoreCase = true) } ?: return null
        return ControllerScene(
            controllerId = json.getString("garage_id"),
            id = id,
            name = json.optString("name"),
            subtitle = json.optString("subtitle"),
            symbol = json.optString("symbol"),
            enabled = json.optBoolean("enabled", true),
            lastRun = json.optString("last_run"),
            parameters = json.optJSONObject("parameters")?.let { parameters ->
                parameters.keys().asSequence().associateWith { parameters.optString(it) }
            }.orEmpty(),
            steps = json.objects("steps").map { SceneStep(it.optString("title"), it.optString("detail")) },
            apiId = apiId,
            version = json.optString("version"),
            vehicleAccess = json.optBoolean("vehicle_access"),
        )
    }

    /**
     * A blank valid_until is treated like a missing one, leaving validUntil null.
     */
    private fun vehicle(json: JSONObject) = Vehicle(
        id = json.getString("id"),
        controllerId = json.optString("garage_id"),
        plateNumber = json.optString("plate_number"),
        name = json.optString("name"),
        type = enumOf(json.optString("type"), VehicleType.RESIDENT),
        status = enumOf(json.optString("status"), VehicleStatus.ENABLED),
        validUntil = json.stringOrNull("valid_until")?.takeIf { it.isNotBlank() },
        sceneId = json.optString("scene_id"),
        sceneVersion = json.optString("scene_version"),
    )

    /**
     * The wire field is rtsp_uri, and transport is reduced to a flag: any value but "tcp",
     * including a missing one, gives false.
     */
    private fun camera(json: JSONObject) = CameraUnit(
        id = json.getString("id"),
        name = json.optString("name"),
        location = json.optString("location"),
        status = enumOf(json.optString("status"), CameraStatus.OFFLINE),
        quality = json.optString("quality"),
        controllerId = json.optString("garage_id"),
        rtspUrl = json.optString("rtsp_uri"),
        forceTcp = json.optString("transport") == "tcp",
        version = json.optString("version"),
    )

    private fun activity(json: JSONObject) = ActivityItem(
        id = json.getString("id"),
        controllerId = json.optString("garage_id"),
        time = json.optString("time"),
        title = json.optString("title"),
        detail = json.optString("detail"),
        tone = json.optString("tone"),
        type = json.optString("type"),
    )

    /**
     * run_id and state are required; a reply missing either throws JSONException rather than
     * giving a partial run.
     */
    private fun run(json: JSONObject) = CenterRun(
        runId = json.getString("run_id"),
        state = json.getString("state"),
        currentStep = json.optInt("current_step"),
        errorCode = json.stringOrNull("error_code"),
    )

    private fun library(json: JSONObject) = IrLibrarySnapshot(
        version = json.optInt("version"),
        writable = json.optBoolean("writable"),
        remotes = json.objects("remotes").map(::remote),
        entries = json.objects("entries").map {
            // A missing or null freq_hz stays null instead of becoming 0, and a missing key_names
            // array gives an empty list.
            IrLibraryEntry(
                id = it.getString("id"),
                brand = it.optString("brand"),
                model = it.optString("model"),
                category = it.optString("category"),
                protocol = it.optString("protocol"),
                freqHz = if (it.isNull("freq_hz")) null else it.getLong("freq_hz"),
                keyNames = it.optJSONArray("key_names").strings(),
            )
        },
    )

    /**
     * acState is null for remotes whose reply has no ac_state object, and each button needs a key
     * or the whole reply fails.
     */
    private fun remote(json: JSONObject) = IrRemote(
        id = json.getString("id"),
        name = json.optString("name"),
        brand = json.optString("brand"),
        category = json.optString("category"),
        buttons = json.objects("buttons").map {
            IrRemoteButton(
                key = it.getString("key"),
                label = it.optString("label"),
                kind = it.optString("kind"),
                hasSignal = it.optBoolean("has_signal"),
                source = it.optString("source"),
                usesAcState = it.optBoolean("uses_ac_state"),
            )
        },
        acState = json.optJSONObject("ac_state")?.let {
            IrAcState(
                power = it.optBoolean("power"),
                temperature = it.optInt("temperature"),
                mode = it.optString("mode"),
                fanSpeed = it.optString("fan_speed"),
                swing = it.optString("swing"),
            )
        },
        catalogBound = json.optBoolean("catalog_bound"),
    )

    /**
     * freq_hz is required here, unlike in library entries, where it may be null.
     */
    private fun rfSignal(json: JSONObject) = RfSignal(
        freqHz = json.getLong("freq_hz"),
        modulation = json.optInt("modulation"),
        dataRate = json.optInt("data_rate"),
        payloadHex = json.optString("payload_hex"),
    )

    /**
     * A missing or null frequency_hz or key code stays null, while a key without supported counts
     * as supported.
     */
    private fun catalogRemote(json: JSONObject) = RemoteCatalogRemote(
        id = json.getString("id"),
        name = json.optString("name"),
        model = json.optString("model"),
        brand = json.optString("brand"),
        categoryId = json.optInt("category_id"),
        category = json.optString("category"),
        brandId = json.optInt("brand_id"),
        frequencyHz = if (json.isNull("frequency_hz")) null else json.getLong("frequency_hz"),
        keys = json.objects("keys").map {
            RemoteCatalogKey(
                code = if (it.isNull("code")) null else it.getInt("code"),
                name = it.optString("name"),
                label = it.optString("label"),
                kind = it.optString("kind"),
                supported = it.optBoolean("supported", true),
            )
        },
    )

    /**
     * Every route, relative to the api base URL, except [HEALTH], which sits at the server root.
     */
    private object Routes {
        // The leading slash matters: health resolves this against the base URL, which drops the
        // api path.
        const val HEALTH = "/healthz"
        const val BOOTSTRAP = "/bootstrap"
        const val ACTIVITIES = "/activities"
        const val IR_LIBRARY = "/ir/library"
        const val IR_REMOTES = "/ir/remotes"
        const val IR_LEARNING_CANCEL = "/ir/learning/cancel"
        const val IR_CATALOG_REMOTES = "/ir/catalog-remotes"

        // Each id is percent-encoded as one path segment, so a slash in an id cannot add segments:
        // a/b becomes a%2Fb.
        fun scene(garageId: String, sceneId: String) = "/garages/${seg(garageId)}/scenes/${seg(sceneId)}"
        fun sceneRuns(garageId: String, sceneId: String) = scene(garageId, sceneId) + "/runs"
        fun sceneVehicles(garageId: String, sceneId: String) = scene(garageId, sceneId) + "/vehicles"
        fun cameraDiscovery(garageId: String) = "/garages/${seg(garageId)}/cameras/discover"
        fun run(runId: String) = "/runs/${seg(runId)}"
        fun runCancel(runId: String) = run(runId) + "/cancel"
        fun irRemote(remoteId: String) = "$IR_REMOTES/${seg(remoteId)}"
        fun irTransmit(remoteId: String) = irRemote(remoteId) + "/transmit"
        fun irCapture(remoteId: String) = irRemote(remoteId) + "/capture"
        fun irRfKeys(remoteId: String) = irRemote(remoteId) + "/rf-keys"
        fun irAc(remoteId: String) = irRemote(remoteId) + "/ac"
        fun catalog(kind: String) = "/catalog/${seg(kind)}"
        fun catalogRemote(kind: String, remoteId: String) = catalog(kind) + "/remotes/${seg(remoteId)}"
        fun vehicle(vehicleId: String) = "/vehicles/${seg(vehicleId)}"
        fun camera(cameraId: String) = "/cameras/${seg(cameraId)}"
        fun cameraReconnect(cameraId: String) = camera(cameraId) + "/reconnect"

        private fun seg(value: String) = encode(value)
    }

    private companion object {
        const val CONNECT_TIMEOUT_MS = 5_000
        const val DEFAULT_READ_TIMEOUT_MS = 15_000
        /** Learning waits for someone to press the physical remote. */
        const val CAPTURE_READ_TIMEOUT_MS = 60_000
        const val CERTIFICATE_MISMATCH = "certificate_mismatch"

        /**
         * URLEncoder does form encoding, turning spaces into +; replacing those with %20 suits
         * paths and queries alike, so "living room" gives living%20room. A literal plus was
         * already encoded as %2B, so the replace leaves it alone.
         */
        fun encode(value: String): String = URLEncoder.encode(value, "UTF-8").replace("+", "%20")

        /** A query string of the pairs whose value is not null, or "" when none is. */
        fun query(vararg pairs: Pair<String, String?>): String =
            pairs.filter { it.second != null }
                .joinToString("&") { (name, value) -> "$name=${encode(value.orEmpty())}" }
                .let { if (it.isEmpty()) "" else "?$it" }

        /**
         * Name match ignoring case; an empty or unknown value returns fallback.
         */
        inline fun <reified E : Enum<E>> enumOf(value: String, fallback: E): E =
            enumValues<E>().firstOrNull { it.name.equals(value, ignoreCase = true) } ?: fallback

        /**
         * A missing array gives an empty list, and elements that are not objects are skipped.
         */
        fun JSONObject.objects(name: String): List<JSONObject> {
            val array = optJSONArray(name) ?: return emptyList()
            return (0 until array.length()).mapNotNull { array.optJSONObject(it) }
        }

        /**
         * A JSON null element becomes the text "null" through optString, not an empty string.
         */
        fun JSONArray?.strings(): List<String> =
            if (this == null) emptyList() else (0 until length()).map { optString(it) }

        /** optString gives "null" for a JSON null; this gives null for it and for a missing field. */
        fun JSONObject.stringOrNull(name: String): String? = if (isNull(name)) null else optString(name)
    }
}
