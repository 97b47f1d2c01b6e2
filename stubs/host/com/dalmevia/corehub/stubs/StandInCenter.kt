/*
 * Stand-in for the center gateway ("UIHS Home Center") that the app reaches over HTTP + JSON
 * through data/CenterClient. The real center sits on the home LAN and commands garage doors,
 * lights, cameras and IR/RF transmitters; this one is a plain in-process HTTP server on a loopback
 * port that holds a home in memory, read from a seed file (stubs/host/center-seed.json), and
 * answers every CenterClient route from that state, changing it as requests ask: vehicles, scene
 * parameters, scene runs that advance one step per status poll, camera settings and discovery,
 * remotes (create, delete, learn, transmit, AC state) and a small remote catalog. Every /api route
 * needs HTTP Basic sign-in; `/healthz` at the root answers as CenterLanScanner.probe expects.
 */
package com.dalmevia.corehub.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.security.MessageDigest
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

class StandInCenter private constructor(
    seed: JSONObject,
    private val username: String,
    private val password: String,
    port: Int,
    rtspBase: String?,
) {
    private val lock = Any()
    private val center: JSONObject = seed.getJSONObject("center")
    /** The home's configuration version: scenes and vehicles carry it, every change of them bumps it. */
    private var generation: Int = seed.optInt("generation", 1)
    private val viewers: Map<String, String> = seed.objects("accounts")
        .filter { it.optString("role") == "viewer" }
        .associate { it.getString("username") to it.getString("password") }
    private val garages = seed.objects("garages")
    private val scenes = seed.objects("scenes")
    private val vehicles = seed.objects("vehicles")
    private val cameras = seed.objects("cameras")
    private val discoverableCameras = seed.objects("discoverable_cameras")
    /** Newest first. */
    private val activities = seed.objects("activities")
    private val library = seed.getJSONObject("ir_library")
    private val remotes = library.objects("remotes")
    private val entries = library.objects("entries")
    private val catalogs: JSONObject = seed.getJSONObject("catalog")
    private val runList = mutableListOf<JSONObject>()
    private val transmitLog = mutableListOf<String>()
    private var learning: Learning? = null
    private var counter = 0

    /** How long a learn request waits before the signal it listens for "arrives". */
    @Volatile var learnDelayMs: Long = 800

    private val executor: ExecutorService = Executors.newCachedThreadPool { runnable ->
        Thread(runnable, "stand-in-center").apply { isDaemon = true }
    }
    private val server: HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)

    val port: Int
    /** The api base URL to configure the app with, e.g. `http://127.0.0.1:40123/api`. */
    val baseUrl: String

    fun stop() {
        server.stop(0)
        executor.shutdownNow()
    }

    // ---- accessors for tests ----

    val sceneVersion: String get() = synchronized(lock) { generation.toString() }

    var libraryWritable: Boolean
        get() = synchronized(lock) { library.optBoolean("writable") }
        set(value) = synchronized(lock) { library.put("writable", value); Unit }

    /** A copy of the vehicle holding this plate, or null. */
    fun findVehicle(plate: String): JSONObject? = synchronized(lock) {
        vehicles.firstOrNull { samePlate(it.optString("plate_number"), plate) }?.let(::vehicleJson)
    }

    fun sceneParameters(garageId: String, sceneId: String): Map<String, String> = synchronized(lock) {
        val parameters = scenes.firstOrNull { it.optString("garage_id") == garageId && it.optString("id") == sceneId }
            ?.optJSONObject("parameters") ?: return emptyMap()
        parameters.keys().asSequence().associateWith { parameters.optString(it) }
    }

    /** Copies of every run started, oldest first (state read without advancing it). */
    val runs: List<JSONObject> get() = synchronized(lock) { runList.map(::copy) }

    /** "remoteId:key" per transmission, oldest first; AC state sends are "remoteId:ac". */
    val transmits: List<String> get() = synchronized(lock) { transmitLog.toList() }

    fun findCamera(id: String): JSONObject? = synchronized(lock) { cameras.firstOrNull { it.optString("id") == id }?.let(::copy) }

    fun findRemote(id: String): JSONObject? = synchronized(lock) { remotes.firstOrNull { it.optString("id") == id }?.let(::copy) }

    fun findGarage(id: String): JSONObject? = synchronized(lock) { garages.firstOrNull { it.optString("id") == id }?.let(::copy) }

    // ---- HTTP ----

    private class ApiError(val status: Int, val code: String) : Exception(code)

    private class Call(val method: String, val query: Map<String, String>, val body: JSONObject)

    /** write: refused to viewers; waits: answered outside the lock (it waits for a signal). */
    private class Route(
        val method: String,
        val pattern: Regex,
        val write: Boolean,
        val waits: Boolean = false,
        val answer: (Call, List<String>) -> Pair<Int, JSONObject>,
    )

    private class Learning(val kind: String, val remoteId: String) {
        val cancelled = CountDownLatch(1)
    }

    private val routes = listOf(
        Route("GET", Regex("/bootstrap"), false) { _, _ -> 200 to bootstrap() },
        Route("GET", Regex("/activities"), false) { call, _ -> 200 to activityPage(call) },
        Route("PUT", Regex("/garages/([^/]+)/scenes/([^/]+)"), true) { call, p -> 200 to patchScene(p[0], p[1], call.body) },
        Route("POST", Regex("/garages/([^/]+)/scenes/([^/]+)/runs"), true) { _, p -> 202 to startRun(p[0], p[1]) },
        Route("POST", Regex("/garages/([^/]+)/scenes/([^/]+)/vehicles"), true) { call, p -> 201 to createVehicle(p[0], p[1], call.body) },
        Route("POST", Regex("/garages/([^/]+)/cameras/discover"), true) { _, p -> 200 to discoverCameras(p[0]) },
        Route("GET", Regex("/runs/([^/]+)"), false) { _, p -> 200 to pollRun(p[0]) },
        Route("POST", Regex("/runs/([^/]+)/cancel"), true) { _, p -> 200 to cancelRun(p[0]) },
        Route("PUT", Regex("/vehicles/([^/]+)"), true) { call, p -> 200 to patchVehicle(p[0], call.body) },
        Route("DELETE", Regex("/vehicles/([^/]+)"), true) { call, p -> 200 to deleteVehicle(p[0], call.query["scene_version"].orEmpty()) },
        Route("PUT", Regex("/cameras/([^/]+)"), true) { call, p -> 200 to updateCamera(p[0], call.body) },
        Route("POST", Regex("/cameras/([^/]+)/reconnect"), true) { _, p -> 200 to reconnectCamera(p[0]) },
        Route("GET", Regex("/ir/library"), false) { _, _ -> 200 to libraryJson() },
        Route("POST", Regex("/ir/remotes"), true) { call, _ -> 201 to createRemote(call.body) },
        Route("DELETE", Regex("/ir/remotes/([^/]+)"), true) { _, p -> 200 to deleteRemote(p[0]) },
        Route("POST", Regex("/ir/remotes/([^/]+)/transmit"), true) { call, p -> 200 to transmit(p[0], call.body.optString("key")) },
        Route("POST", Regex("/ir/remotes/([^/]+)/capture"), true, waits = true) { call, p -> 200 to capture(p[0], call.body) },
        Route("POST", Regex("/ir/remotes/([^/]+)/rf-keys"), true) { call, p -> 201 to saveRfKey(p[0], call.body) },
        Route("PUT", Regex("/ir/remotes/([^/]+)/ac"), true) { call, p -> 200 to controlAc(p[0], call.body) },
        Route("POST", Regex("/ir/learning/cancel"), true) { call, _ -> 200 to cancelLearning(call.body.optString("kind")) },
        Route("POST", Regex("/ir/catalog-remotes"), true) { call, _ -> 201 to addCatalogRemote(call.body) },
        Route("GET", Regex("/catalog/([^/]+)"), false) { call, p -> 200 to catalogPage(p[0], call.query) },
        Route("GET", Regex("/catalog/([^/]+)/remotes/([^/]+)"), false) { _, p -> 200 to catalogRemoteJson(p[0], p[1]) },
    )

    init {
        if (rtspBase != null) {
            (cameras + discoverableCameras).forEach { camera ->
                val path = URI(camera.optString("rtsp_uri")).rawPath.orEmpty()
                camera.put("rtsp_uri", rtspBase.trimEnd('/') + path)
            }
        }
        server.executor = executor
        server.createContext("/") { exchange -> handle(exchange) }
        server.start()
        this.port = server.address.port
        baseUrl = "http://127.0.0.1:${this.port}$API_PATH"
    }

    private fun handle(exchange: HttpExchange) {
        try {
            val path = exchange.requestURI.rawPath
            when {
                path == "/healthz" -> healthz(exchange)
                path.startsWith("$API_PATH/") -> {
                    val (status, reply) = try {
                        api(exchange, path.removePrefix(API_PATH))
                    } catch (error: ApiError) {
                        error.status to JSONObject().put("error", error.code)
                    }
                    send(exchange, status, reply.toString(), "application/json; charset=utf-8")
                }
                else -> send(exchange, 404, JSONObject().put("error", "not_found").toString(), "application/json; charset=utf-8")
            }
        } finally {
            exchange.close()
        }
    }

    private fun healthz(exchange: HttpExchange) {
        exchange.responseHeaders.apply {
            add("X-UIHS-API-Path", API_PATH)
            add("X-UIHS-API-Version", "1")
            add("X-UIHS-Center-ID", center.optString("id"))
            add("X-UIHS-Center-Name", center.optString("name"))
            add("X-UIHS-Site-Name", center.optString("site_name"))
            add("X-UIHS-Center-Serial", center.optString("serial"))
        }
        send(exchange, 200, "ok", "text/plain; charset=utf-8")
    }

    private fun api(exchange: HttpExchange, path: String): Pair<Int, JSONObject> {
        val viewer = signIn(exchange.requestHeaders.getFirst("Authorization"))
        val matches = routes.mapNotNull { route -> route.pattern.matchEntire(path)?.let { route to it } }
        if (matches.isEmpty()) throw ApiError(404, "not_found")
        val (route, match) = matches.firstOrNull { it.first.method == exchange.requestMethod }
            ?: throw ApiError(405, "method_not_allowed")
        if (route.write && viewer) throw ApiError(403, "forbidden")
        if (viewer && route.pattern.pattern == "/activities") throw ApiError(403, "forbidden")
        val text = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val body = try {
            if (text.isBlank()) JSONObject() else JSONObject(text)
        } catch (_: JSONException) {
            throw ApiError(400, "invalid_request")
        }
        val call = Call(exchange.requestMethod, parseQuery(exchange.requestURI.rawQuery), body)
        val parts = match.groupValues.drop(1).map { URLDecoder.decode(it, "UTF-8") }
        return if (route.waits) route.answer(call, parts) else synchronized(lock) { route.answer(call, parts) }
    }

    /** Returns true for a viewer account, false for the owner; throws when sign-in fails. */
    private fun signIn(header: String?): Boolean {
        if (header == null || !header.startsWith("Basic ")) throw ApiError(401, "unauthorized")
        val decoded = try {
            Base64.getDecoder().decode(header.removePrefix("Basic ").trim()).toString(Charsets.UTF_8)
        } catch (_: IllegalArgumentException) {
            throw ApiError(401, "unauthorized")
        }
        val user = decoded.substringBefore(':')
        val secret = decoded.substringAfter(':', "")
        return when {
            user == username && secret == password -> false
            viewers[user] == secret -> true
            else -> throw ApiError(401, "invalid_credentials")
        }
    }

    private fun send(exchange: HttpExchange, status: Int, text: String, contentType: String) {
        val bytes = text.toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.set("Content-Type", contentType)
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.use { it.write(bytes) }
    }

    // ---- home: garages, scenes, runs, activity ----

    private fun bootstrap(): JSONObject {
        // A camera left connecting by an update or reconnect is up by the next full read.
        cameras.filter { it.optString("status") == "connecting" }.forEach {
            it.put("status", if (it.optString("rtsp_uri").isBlank()) "offline" else "online")
        }
        return JSONObject()
            .put("garages", JSONArray(garages.map(::copy)))
            .put("scenes", JSONArray(scenes.map(::sceneJson)))
            .put("vehicles", JSONArray(vehicles.map(::vehicleJson)))
            .put("cameras", JSONArray(cameras.map(::copy)))
            .put("activities", JSONArray(activities.take(BOOTSTRAP_ACTIVITIES).map(::copy)))
    }

    private fun activityPage(call: Call): JSONObject {
        val garageId = call.query["garage_id"].orEmpty()
        val visible = activities.filter { garageId.isBlank() || it.optString("garage_id") == garageId }
        val cursor = call.query["cursor"].orEmpty()
        val start = if (cursor.isBlank()) 0 else {
            val index = visible.indexOfFirst { it.optString("id") == cursor }
            if (index < 0) throw ApiError(400, "invalid_cursor")
            index + 1
        }
        val limit = (call.query["limit"]?.toIntOrNull() ?: MAX_PAGE).coerceIn(1, MAX_PAGE)
        val page = visible.drop(start).take(limit)
        val reply = JSONObject().put("activities", JSONArray(page.map(::copy)))
        if (start + page.size < visible.size) reply.put("next_cursor", page.last().optString("id"))
        return reply
    }

    private fun patchScene(garageId: String, sceneId: String, body: JSONObject): JSONObject {
        val scene = scene(garageId, sceneId)
        checkVersion(body.optString("version"))
        val incoming = body.optJSONObject("parameters") ?: throw ApiError(400, "invalid_request")
        val parameters = scene.optJSONObject("parameters") ?: JSONObject().also { scene.put("parameters", it) }
        incoming.keys().forEach { parameters.put(it, incoming.optString(it)) }
        generation += 1
        return sceneJson(scene)
    }

    private fun startRun(garageId: String, sceneId: String): JSONObject {
        val scene = scene(garageId, sceneId)
        if (!scene.optBoolean("enabled", true)) throw ApiError(409, "scene_disabled")
        if (runList.any { it.optString("garage_id") == garageId && it.optString("state") in ACTIVE_RUN_STATES }) {
            throw ApiError(409, "run_in_progress")
        }
        val run = JSONObject()
            .put("run_id", "run-${++counter}")
            .put("garage_id", garageId)
            .put("scene_id", sceneId)
            .put("state", "queued")
            .put("current_step", 0)
        runList += run
        garage(garageId, "garage_not_found").put("active_scene", scene.optString("name"))
        return publicRun(run)
    }

    /** Each poll moves an unfinished run one step on: queued → running 0 → … → last step → success. */
    private fun pollRun(runId: String): JSONObject {
        val run = run(runId)
        val scene = scene(run.optString("garage_id"), run.optString("scene_id"))
        val steps = scene.objects("steps")
        when (run.optString("state")) {
            "queued" -> {
                run.put("state", "running").put("current_step", 0)
                steps.firstOrNull()?.let { applyStep(run, it) }
            }
            "running" -> {
                val next = run.optInt("current_step") + 1
                if (next <= steps.lastIndex) {
                    run.put("current_step", next)
                    applyStep(run, steps[next])
                } else {
                    run.put("state", "success")
                    endRun(run, scene)
                    scene.put("last_run", now())
                    addActivity(run.optString("garage_id"), "${scene.optString("name")}模式已完成", "${steps.size} 个步骤", "success", "scene")
                }
            }
        }
        return publicRun(run)
    }

    private fun cancelRun(runId: String): JSONObject {
        val run = run(runId)
        if (run.optString("state") !in ACTIVE_RUN_STATES) throw ApiError(409, "not_cancelable")
        val scene = scene(run.optString("garage_id"), run.optString("scene_id"))
        run.put("state", "canceled")
        endRun(run, scene)
        addActivity(run.optString("garage_id"), "${scene.optString("name")}模式已停止", "已切换为手动操作", "warning", "scene")
        return publicRun(run)
    }

    /**
     * A step here only rewrites the garage's stored door_state in memory and commands no door,
     * whereas the real center drives the garage doors it controls.
     */
    private fun applyStep(run: JSONObject, step: JSONObject) {
        val doorState = step.optString("door_state")
        if (doorState.isNotBlank()) garage(run.optString("garage_id"), "garage_not_found").put("door_state", doorState)
    }

    private fun endRun(run: JSONObject, scene: JSONObject) {
        val garage = garage(run.optString("garage_id"), "garage_not_found")
        if (garage.optString("active_scene") == scene.optString("name")) garage.remove("active_scene")
    }

    private fun run(runId: String): JSONObject =
        runList.firstOrNull { it.optString("run_id") == runId } ?: throw ApiError(404, "run_not_found")

    private fun publicRun(run: JSONObject) = JSONObject()
        .put("run_id", run.optString("run_id"))
        .put("state", run.optString("state"))
        .put("current_step", run.optInt("current_step"))
        .put("error_code", run.opt("error_code") ?: JSONObject.NULL)

    private fun addActivity(garageId: String, title: String, detail: String, tone: String, type: String) {
        activities.add(
            0,
            JSONObject()
                .put("id", "act-live-${++counter}")
                .put("garage_id", garageId)
                .put("time", now())
                .put("title", title)
                .put("detail", detail)
                .put("tone", tone)
                .put("type", type),
        )
    }

    // ---- vehicles ----

    private fun createVehicle(garageId: String, sceneId: String, body: JSONObject): JSONObject {
        val scene = scene(garageId, sceneId)
        if (!scene.optBoolean("vehicle_access")) throw ApiError(409, "vehicle_access_scene_required")
        checkVersion(body.optString("scene_version"))
        val plate = body.optString("plate_number").trim()
        val type = body.optString("type")
        if (plate.isBlank() || type !in VEHICLE_TYPES) throw ApiError(400, "invalid_vehicle")
        checkPlate(garageId, sceneId, plate, exceptId = null)
        val vehicle = JSONObject()
            .put("id", "veh-live-${++counter}")
            .put("garage_id", garageId)
            .put("scene_id", sceneId)
            .put("plate_number", plate)
            .put("name", body.optString("name"))
            .put("type", type)
            .put("status", "enabled")
        body.optString("valid_until").takeIf { it.isNotBlank() }?.let { vehicle.put("valid_until", it) }
        vehicles += vehicle
        generation += 1
        addActivity(garageId, "新增通行车辆", plate, "info", "vehicle")
        return JSONObject().put("vehicle", vehicleJson(vehicle)).put("scene_version", generation.toString())
    }

    private fun patchVehicle(vehicleId: String, body: JSONObject): JSONObject {
        val vehicle = vehicle(vehicleId)
        checkVersion(body.optString("scene_version"))
        if (body.has("status")) {
            val status = body.optString("status")
            if (status != "enabled" && status != "paused") throw ApiError(400, "invalid_vehicle")
            vehicle.put("status", status)
        } else {
            val plate = body.optString("plate_number").trim()
            val type = body.optString("type")
            if (plate.isBlank() || type !in VEHICLE_TYPES) throw ApiError(400, "invalid_vehicle")
            checkPlate(vehicle.optString("garage_id"), vehicle.optString("scene_id"), plate, exceptId = vehicleId)
            vehicle.put("plate_number", plate).put("name", body.optString("name")).put("type", type)
            val validUntil = body.optString("valid_until")
            if (validUntil.isBlank()) vehicle.remove("valid_until") else vehicle.put("valid_until", validUntil)
        }
        generation += 1
        return JSONObject().put("vehicle", vehicleJson(vehicle)).put("scene_version", generation.toString())
    }

    private fun deleteVehicle(vehicleId: String, sceneVersion: String): JSONObject {
        val vehicle = vehicle(vehicleId)
        checkVersion(sceneVersion)
        vehicles.remove(vehicle)
        generation += 1
        addActivity(vehicle.optString("garage_id"), "移除通行车辆", vehicle.optString("plate_number"), "info", "vehicle")
        return JSONObject().put("scene_version", generation.toString())
    }

    private fun checkPlate(garageId: String, sceneId: String, plate: String, exceptId: String?) {
        val taken = vehicles.any {
            it.optString("garage_id") == garageId && it.optString("scene_id") == sceneId &&
                it.optString("id") != exceptId && samePlate(it.optString("plate_number"), plate)
        }
        if (taken) throw ApiError(409, "vehicle_plate_conflict")
    }

    private fun vehicle(id: String): JSONObject =
        vehicles.firstOrNull { it.optString("id") == id } ?: throw ApiError(404, "vehicle_not_found")

    private fun vehicleJson(vehicle: JSONObject) = copy(vehicle).put("scene_version", generation.toString())

    // ---- cameras ----

    private fun updateCamera(cameraId: String, body: JSONObject): JSONObject {
        val camera = camera(cameraId, "camera_not_found")
        if (body.optString("version") != camera.optString("version")) throw ApiError(409, "camera_version_conflict")
        val transport = body.optString("transport")
        if (transport != "tcp" && transport != "auto") throw ApiError(400, "invalid_camera")
        val uri = body.optString("rtsp_uri").trim()
        camera.put("rtsp_uri", uri)
            .put("transport", transport)
            .put("version", ((camera.optString("version").toIntOrNull() ?: 0) + 1).toString())
            .put("status", if (uri.isBlank()) "offline" else "connecting")
        return copy(camera)
    }

    private fun reconnectCamera(cameraId: String): JSONObject {
        val camera = camera(cameraId, "camera_not_found")
        camera.put("status", if (camera.optString("rtsp_uri").isBlank()) "offline" else "connecting")
        return copy(camera)
    }

    private fun discoverCameras(garageId: String): JSONObject {
        garage(garageId, "garage_not_found")
        val found = discoverableCameras.filter { it.optString("garage_id") == garageId }
        discoverableCameras.removeAll(found)
        found.forEach { it.put("status", "connecting") }
        cameras += found
        if (found.isNotEmpty()) addActivity(garageId, "发现新摄像头", found.joinToString("、") { it.optString("name") }, "info", "camera")
        return JSONObject().put("cameras", JSONArray(found.map(::copy)))
    }

    private fun camera(id: String, missing: String): JSONObject =
        cameras.firstOrNull { it.optString("id") == id } ?: throw ApiError(404, missing)

    // ---- IR / RF remotes ----

    private fun libraryJson(): JSONObject = copy(library)
        .put("remotes", JSONArray(remotes.map(::copy)))
        .put("entries", JSONArray(entries.map(::copy)))

    private fun createRemote(body: JSONObject): JSONObject {
        requireWritable()
        val kind = body.optString("kind")
        if (kind != "ir" && kind != "rf") throw ApiError(400, "invalid_capture_kind")
        val name = body.optString("name").trim()
        if (name.isBlank()) throw ApiError(400, "ir_remote_create_failed")
        remotes += JSONObject()
            .put("id", "remote-${++counter}")
            .put("name", name)
            .put("brand", body.optString("brand").trim())
            .put("category", kind)
            .put("buttons", JSONArray())
            .put("catalog_bound", false)
        bumpLibrary()
        return libraryJson()
    }

    private fun deleteRemote(remoteId: String): JSONObject {
        requireWritable()
        remotes.remove(remote(remoteId))
        bumpLibrary()
        return libraryJson()
    }

    private fun transmit(remoteId: String, key: String): JSONObject {
        if (learning != null) throw ApiError(409, "ir_busy")
        val button = remote(remoteId).objects("buttons").firstOrNull { it.optString("key") == key }
        if (button == null || !button.optBoolean("has_signal")) throw ApiError(404, "ir_button_not_found")
        if (button.optBoolean("uses_ac_state")) throw ApiError(409, "ir_ac_control_required")
        // Adding the entry to transmitLog is the whole effect of a transmit here; no signal is
        // emitted, whereas the real center sends it through its IR/RF transmitters.
        transmitLog += "$remoteId:$key"
        return JSONObject().put("sent", true)
    }

    /**
     * Listens for learnDelayMs, then takes the signal that arrived: an IR key is stored on the remote
     * at once; an RF signal is only reported, for saveRfKey. A cancel for the same kind ends the wait.
     */
    private fun capture(remoteId: String, body: JSONObject): JSONObject {
        val key = body.optString("key")
        val label = body.optString("label").ifBlank { key }
        val kind = body.optString("kind")
        val session = synchronized(lock) {
            requireWritable()
            val remote = remote(remoteId)
            if (kind != "ir" && kind != "rf") throw ApiError(400, "invalid_capture_kind")
            if (remote.optBoolean("catalog_bound")) throw ApiError(409, "invalid_capture_request")
            if ((remote.optString("category") == "rf") != (kind == "rf")) throw ApiError(400, "invalid_capture_kind")
            if (!KEY_RULE.matches(key)) throw ApiError(400, "invalid_remote_button")
            if (learning != null) throw ApiError(409, "ir_busy")
            Learning(kind, remoteId).also { learning = it }
        }
        val cancelled = session.cancelled.await(learnDelayMs, TimeUnit.MILLISECONDS)
        return synchronized(lock) {
            learning = null
            val remote = remotes.firstOrNull { it.optString("id") == remoteId }
            when {
                cancelled -> JSONObject().put("outcome", "cancelled")
                remote == null -> throw ApiError(404, "ir_remote_not_found")
                kind == "rf" -> JSONObject().put("outcome", "success").put(
                    "rf",
                    JSONObject()
                        .put("freq_hz", RF_FREQUENCY_HZ)
                        .put("modulation", 0)
                        .put("data_rate", 4800)
                        .put("payload_hex", signal(remoteId, key)),
                )
                else -> {
                    putButton(remote, JSONObject().put("key", key).put("label", label).put("kind", "ir").put("has_signal", true).put("source", "learned"))
                    bumpLibrary()
                    JSONObject().put("outcome", "success").put("remote", copy(remote))
                }
            }
        }
    }

    private fun cancelLearning(kind: String): JSONObject {
        val session = learning
        if (session == null || session.kind != kind) return JSONObject().put("state", "idle")
        session.cancelled.countDown()
        return JSONObject().put("state", "cancelling")
    }

    private fun saveRfKey(remoteId: String, body: JSONObject): JSONObject {
        requireWritable()
        val remote = remote(remoteId)
        if (remote.optString("category") != "rf") throw ApiError(400, "invalid_capture_kind")
        val key = body.optString("key")
        val freq = body.optLong("freq_hz")
        val modulation = body.optInt("modulation", -1)
        val dataRate = body.optInt("data_rate")
        val payload = body.optString("payload_hex")
        val valid = KEY_RULE.matches(key) && freq in 1L..4_294_967_295L && modulation in 0..2 && dataRate in 1..65535 &&
            payload.length in 2..510 && payload.length % 2 == 0 && payload.all { it.isDigit() || it.lowercaseChar() in 'a'..'f' }
        if (!valid) throw ApiError(400, "invalid_capture_request")
        entries += JSONObject()
            .put("id", body.optString("entry_id").ifBlank { "entry-${++counter}" })
            .put("brand", remote.optString("brand"))
            .put("model", remote.optString("name"))
            .put("category", "rf")
            .put("protocol", MODULATIONS[modulation])
            .put("freq_hz", freq)
            .put("key_names", JSONArray(listOf(key)))
        putButton(remote, JSONObject().put("key", key).put("label", body.optString("label").ifBlank { key }).put("kind", "rf").put("has_signal", true).put("source", "learned"))
        bumpLibrary()
        return copy(remote)
    }

    private fun controlAc(remoteId: String, body: JSONObject): JSONObject {
        requireWritable()
        if (learning != null) throw ApiError(409, "ir_busy")
        val remote = remote(remoteId)
        val state = remote.optJSONObject("ac_state") ?: throw ApiError(400, "invalid_remote_button")
        val temperature = body.optInt("temperature")
        if (temperature !in 16..30 || body.optString("mode") !in AC_MODES) throw ApiError(400, "invalid_remote_button")
        state.put("power", body.optBoolean("power"))
            .put("temperature", temperature)
            .put("mode", body.optString("mode"))
            .put("fan_speed", body.optString("fan_speed"))
            .put("swing", body.optString("swing"))
        // The new AC state is stored and logged only; nothing is sent to an air conditioner,
        // unlike the real center, which transmits through its IR hardware.
        transmitLog += "$remoteId:ac"
        return copy(remote)
    }

    private fun addCatalogRemote(body: JSONObject): JSONObject {
        requireWritable()
        val kind = body.optString("kind")
        val catalog = catalog(kind)
        val source = catalog.objects("remotes").firstOrNull { it.optString("id") == body.optString("catalog_remote_id") }
            ?: throw ApiError(404, "invalid_catalog_remote")
        val brand = catalog.objects("brands").first { it.optInt("id") == source.optInt("brand_id") }
        val category = catalog.objects("categories").first { it.optInt("id") == brand.optInt("category_id") }
        val keys = source.objects("keys").filter { it.optBoolean("supported", true) }
        if (keys.isEmpty()) throw ApiError(409, if (kind == "rf") "rfcatalog_no_supported_keys" else "irext_no_supported_keys")
        val ac = category.optBoolean("ac")
        val remoteId = "remote-${++counter}"
        val remote = JSONObject()
            .put("id", remoteId)
            .put("name", body.optString("name").trim().ifBlank { source.optString("name") })
            .put("brand", body.optString("brand").trim().ifBlank { brand.optString("name") })
            .put("category", if (kind == "rf") "rf" else category.optString("code"))
            .put("catalog_bound", true)
            .put(
                "buttons",
                JSONArray(keys.map {
                    JSONObject().put("key", it.optString("name")).put("label", it.optString("label")).put("kind", kind)
                        .put("has_signal", true).put("source", "catalog").put("uses_ac_state", ac)
                }),
            )
        if (ac) remote.put("ac_state", JSONObject().put("power", false).put("temperature", 26).put("mode", "cool").put("fan_speed", "auto").put("swing", "off"))
        remotes += remote
        entries += JSONObject()
            .put("id", "entry-${source.optString("id")}-${counter}")
            .put("brand", brand.optString("name"))
            .put("model", source.optString("model"))
            .put("category", category.optString("name"))
            .put("protocol", catalog.optString("version"))
            .put("freq_hz", source.opt("frequency_hz") ?: JSONObject.NULL)
            .put("key_names", JSONArray(keys.map { it.optString("name") }))
        bumpLibrary()
        return JSONObject().put("library", libraryJson()).put("remote_id", remoteId)
    }

    private fun requireWritable() {
        if (!library.optBoolean("writable")) throw ApiError(403, "ir_library_read_only")
    }

    private fun remote(id: String): JSONObject =
        remotes.firstOrNull { it.optString("id") == id } ?: throw ApiError(404, "ir_remote_not_found")

    private fun putButton(remote: JSONObject, button: JSONObject) {
        val buttons = remote.objects("buttons").filterNot { it.optString("key") == button.optString("key") } + button
        remote.put("buttons", JSONArray(buttons))
    }

    private fun bumpLibrary() {
        library.put("version", library.optInt("version") + 1)
    }

    /** The captured payload: 8 bytes derived from remote, key and capture count. */
    private fun signal(remoteId: String, key: String): String =
        MessageDigest.getInstance("SHA-256").digest("$remoteId/$key/${++counter}".toByteArray())
            .take(8).joinToString("") { "%02x".format(it) }

    // ---- remote catalog ----

    private fun catalog(kind: String): JSONObject =
        catalogs.optJSONObject(kind) ?: throw ApiError(404, if (kind == "rf") "rfcatalog_unavailable" else "irext_unavailable")

    /**
     * Categories always; brands of the category (all when 0) matching the query; remotes of the
     * category and brand matching the query, paged by offset and limit. The ids asked for are echoed.
     */
    private fun catalogPage(kind: String, query: Map<String, String>): JSONObject {
        val catalog = catalog(kind)
        val categoryId = query["category_id"]?.toIntOrNull() ?: 0
        val brandId = query["brand_id"]?.toIntOrNull() ?: 0
        val search = query["q"].orEmpty().trim()
        val offset = (query["offset"]?.toIntOrNull() ?: 0).coerceAtLeast(0)
        val limit = (query["limit"]?.toIntOrNull() ?: 24).coerceIn(1, 100)
        val brands = catalog.objects("brands")
        val remotesOf = catalog.objects("remotes").map { catalogRemoteOut(catalog, it) }
        val inScope = remotesOf.filter {
            (categoryId == 0 || it.optInt("category_id") == categoryId) && (brandId == 0 || it.optInt("brand_id") == brandId)
        }
        val matching = inScope.filter { remote ->
            search.isBlank() || listOf("name", "model", "brand").any { remote.optString(it).contains(search, ignoreCase = true) }
        }
        val brandList = brands
            .filter { categoryId == 0 || it.optInt("category_id") == categoryId }
            .filter { brand ->
                search.isBlank() || brand.optString("name").contains(search, ignoreCase = true) ||
                    matching.any { it.optInt("brand_id") == brand.optInt("id") }
            }
            .map { brand ->
                JSONObject().put("id", brand.optInt("id")).put("name", brand.optString("name"))
                    .put("category_id", brand.optInt("category_id"))
                    .put("remote_count", remotesOf.count { it.optInt("brand_id") == brand.optInt("id") })
            }
        val categories = catalog.objects("categories").map { category ->
            val id = category.optInt("id")
            JSONObject().put("id", id).put("name", category.optString("name"))
                .put("brand_count", brands.count { it.optInt("category_id") == id })
                .put("remote_count", remotesOf.count { it.optInt("category_id") == id })
        }
        return JSONObject()
            .put("catalog_version", catalog.optString("version"))
            .put("category_id", categoryId)
            .put("brand_id", brandId)
            .put("categories", JSONArray(categories))
            .put("brands", JSONArray(brandList))
            .put("remotes", JSONArray(matching.drop(offset).take(limit)))
            .put("total", matching.size)
            .put("offset", offset)
            .put("limit", limit)
    }

    private fun catalogRemoteJson(kind: String, remoteId: String): JSONObject {
        val catalog = catalog(kind)
        val remote = catalog.objects("remotes").firstOrNull { it.optString("id") == remoteId }
            ?: throw ApiError(404, "invalid_catalog_remote")
        return catalogRemoteOut(catalog, remote)
    }

    private fun catalogRemoteOut(catalog: JSONObject, remote: JSONObject): JSONObject {
        val brand = catalog.objects("brands").first { it.optInt("id") == remote.optInt("brand_id") }
        val category = catalog.objects("categories").first { it.optInt("id") == brand.optInt("category_id") }
        return copy(remote)
            .put("brand", brand.optString("name"))
            .put("category_id", category.optInt("id"))
            .put("category", category.optString("name"))
    }

    // ---- shared ----

    private fun scene(garageId: String, sceneId: String): JSONObject =
        scenes.firstOrNull { it.optString("garage_id") == garageId && it.optString("id") == sceneId }
            ?: throw ApiError(404, "scene_not_found")

    private fun sceneJson(scene: JSONObject) = copy(scene).put("version", generation.toString())

    private fun garage(id: String, missing: String): JSONObject =
        garages.firstOrNull { it.optString("id") == id } ?: throw ApiError(404, missing)

    private fun checkVersion(version: String) {
        if (version != generation.toString()) throw ApiError(409, "scene_version_conflict")
    }

    companion object {
        const val API_PATH = "/api"
        /** The seed file, relative to the project directory (the tests' working directory). */
        const val DEFAULT_SEED_PATH = "stubs/host/center-seed.json"
        private const val BOOTSTRAP_ACTIVITIES = 10
        private const val MAX_PAGE = 20
        private const val RF_FREQUENCY_HZ = 433_920_000L
        private val ACTIVE_RUN_STATES = setOf("queued", "running", "cancel_pending")
        private val VEHICLE_TYPES = setOf("resident", "visitor")
        private val AC_MODES = setOf("auto", "cool", "heat", "dry", "fan")
        private val MODULATIONS = listOf("OOK/ASK", "FSK", "GFSK")
        private val KEY_RULE = Regex("[a-z0-9_]{1,32}")
        private val TIME_FORMAT = DateTimeFormatter.ofPattern("MM-dd HH:mm")

        /** Starts a stand-in holding the home in [seedFile], signed in to by [username]/[password]. */
        fun start(seedFile: File, username: String, password: String, port: Int = 0, rtspBase: String? = null): StandInCenter =
            start(seedFile.readText(Charsets.UTF_8), username, password, port, rtspBase)

        /**
         * Starts a stand-in on 127.0.0.1:[port] (0 picks a free one) from seed JSON text. When
         * [rtspBase] (e.g. `rtsp://127.0.0.1:8554`) is given, camera stream URLs keep their path
         * under it.
         */
        fun start(seedJson: String, username: String, password: String, port: Int = 0, rtspBase: String? = null): StandInCenter =
            StandInCenter(JSONObject(seedJson), username, password, port, rtspBase)

        /** Arguments: port seedPath username password [rtspBase]. Runs until the process ends. */
        @JvmStatic
        fun main(args: Array<String>) {
            require(args.size >= 4) { "usage: StandInCenter <port> <seed.json> <username> <password> [rtsp-base]" }
            val center = start(File(args[1]), args[2], args[3], args[0].toInt(), args.getOrNull(4))
            Runtime.getRuntime().addShutdownHook(Thread { center.stop() })
            println("stand-in center at ${center.baseUrl}")
            CountDownLatch(1).await()
        }

        private fun now(): String = LocalDateTime.now().format(TIME_FORMAT)

        private fun samePlate(a: String, b: String) = a.trim().equals(b.trim(), ignoreCase = true)

        private fun copy(json: JSONObject) = JSONObject(json.toString())

        private fun JSONObject.objects(name: String): MutableList<JSONObject> {
            val array = optJSONArray(name) ?: return mutableListOf()
            return (0 until array.length()).mapNotNullTo(mutableListOf()) { array.optJSONObject(it) }
        }

        private fun parseQuery(raw: String?): Map<String, String> =
            raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate { pair ->
                URLDecoder.decode(pair.substringBefore('='), "UTF-8") to URLDecoder.decode(pair.substringAfter('=', ""), "UTF-8")
            }
    }
}
