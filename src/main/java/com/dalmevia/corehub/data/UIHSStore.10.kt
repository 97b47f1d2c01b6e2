package com.dalmevia.corehub.data

import com.dalmevia.corehub.model.CameraStatus
import com.dalmevia.corehub.model.CameraUnit
import com.dalmevia.corehub.model.ControllerUnit
import org.json.JSONArray
import org.json.JSONObject

// This file shows part 9 of the UIHSStore class. This part restores saved state and
// account data, persists the account, encodes and decodes the list of centers, and
// checks whether an account string is a valid email address or phone number.
// Members used here but declared in other parts of the class:
//   val controllers: List<ControllerUnit>
//   var selectedControllerId: String
//   var cameras: List<CameraUnit>
//   var localStorageError: Boolean
//   var centerApiBaseUrl: String
//   var centers: List<CenterProfile>
//   var activeCenterId: String
//   var customHomeName: String
//   var isSignedIn: Boolean
//   var userName: String
//   var userAccount: String
//   var setupCompleted: Boolean
//   var wifiName: String
//   var gatewayName: String
//   var gatewaySerial: String
//   var gatewayAddress: String
//   fun close()
//   fun applyActiveCenter(center: CenterProfile)
class UIHSStore(
    private val localStateStore: LocalStateStore,
    private val centerRepository: CenterRepository,
) {
    private fun restore() {
        val root = localStateStore.readState() ?: return
        // Any parse error stops the restore silently, and fields already assigned keep their new
        // values.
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
                                    // A missing status gives an empty string, which valueOf
                                    // rejects, so missing or unknown values fall back to OFFLINE.
                                    CameraStatus.valueOf(item.optString("status"))
                                }.getOrDefault(CameraStatus.OFFLINE),
                                quality = item.optString("quality", "H.264"),
                                controllerId = item.optString("controllerId", ""),
                                rtspUrl = item.optString("rtspUrl", ""),
                                forceTcp = item.optBoolean("forceTcp", true),
                                sourceVersion = item.optString("version"),
                            ),
                        )
                    }
                }
                // Only entries without a "version" are kept here. Each is grouped under its own
                // centerId, or under the current activeCenterId when that is blank. An entry is
                // also dropped if the center id is still blank or no camera in the list just built
                // matches both its id and rtspUrl.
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
                // The restored list lives on only in savedLocalCameras, so cameras always end up
                // empty after a camera array is read. Entries that carry a "version" are discarded
                // entirely.
                cameras = emptyList()
            }
            // If the saved controller no longer exists, the first one is picked, or an empty id
            // when there are no controllers.
            if (!controllers.any { it.id == selectedControllerId }) {
                selectedControllerId = controllers.firstOrNull()?.id.orEmpty()
            }
        }
    }

    private fun persistAccount() {
        if (localStorageError) return
        runCatching {
            localStateStore.writeAccount(StoredAccount(
                schemaVersion = 3,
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
            // Only LocalStorageException is absorbed; any other failure propagates.
            if (it !is LocalStorageException) throw it
            markLocalStorageFailure()
        }
    }

    /**
     * This is idempotent, so close() runs at most once. After it, persistAccount writes nothing.
     */
    private fun markLocalStorageFailure() {
        if (localStorageError) return
        localStorageError = true
        close()
    }

    private var passwordSalt: String = ""
    private var passwordHash: String = ""
    private var savedLocalCameras: Map<String, List<CameraUnit>> = emptyMap()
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
        val legacyApiBaseUrl = normalizeCenterApiBaseUrl(
            account.centerApiBaseUrl.ifBlank { centerRepository.getApiBaseUrl() },
        )
        val storedCenters = account.boundCenters
        val decodedCenters = decodeCenters(storedCenters)
        centers = decodedCenters
        // The comparison is textual, so dropped, deduplicated or normalized entries all count as a
        // change. A blank stored value never does. This runs before the legacy center is added.
        val centersChanged = storedCenters.isNotBlank() && storedCenters != encodeCenters()
        var migrated = account.schemaVersion < 3
        // Older accounts stored a single gateway; that becomes one center, with identityStable
        // false.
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
        // Lookup order is the stored id, then a center whose normalized URL matches the legacy
        // one, then the first center.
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
        // The account is written back only when migration or decoding altered something.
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
     * Any parse failure yields an empty list, not a partial one.
     */
    private fun decodeCenters(raw: String): List<CenterProfile> = runCatching {
        val array = if (raw.isBlank()) JSONArray() else JSONArray(raw)
        buildList {
            for (index in 0 until array.length()) {
                val item = array.optJSONObject(index) ?: continue
                val apiBaseUrl = normalizeCenterApiBaseUrl(item.optString("apiBaseUrl"))
                // Entries whose normalized URL is blank are skipped, and duplicates by id keep the
                // first occurrence.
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

    private fun isValidAccount(account: String): Boolean {
        val emailRule = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")
        if (emailRule.matches(account)) return true
        val digits = account.filter { it.isDigit() }
        // A phone number needs 6 to 15 digits and may contain only digits, '+', '-' and spaces.
        // "+1 555-123-4567" has 11 digits and passes.
        return digits.length in 6..15 && account.all { it.isDigit() || it == '+' || it == '-' || it == ' ' }
    }
}
