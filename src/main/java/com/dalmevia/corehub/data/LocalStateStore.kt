/*
 * Persists two JSON documents, an app state object and an account record, each in its own
 * SharedPreferences file through an EncryptedPreferenceRecord. Reads prefer the encrypted value
 * and fall back to plaintext legacy data: one "state" string, or sixteen flat account keys. The
 * result is migrated to schema version 3, checked, and written back encrypted when needed. Every
 * public call runs through guarded, so any failure becomes a LocalStorageException and leaves the
 * instance blocked for good.
 */
package com.dalmevia.corehub.data

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject

class LocalStateStore(
    private val statePreferences: SharedPreferences,
    private val accountPreferences: SharedPreferences,
    private val cipher: LocalDataCipher
) {
    /**
     * The same "state" key is also read directly in readState as the plaintext fallback.
     */
    private val stateRecord = EncryptedPreferenceRecord(
        preferences = statePreferences,
        encryptedKey = STATE_ENCRYPTED_KEY,
        legacyKeys = setOf(STATE_LEGACY_KEY),
        cipher = cipher,
        purpose = STATE_PURPOSE
    )
    /**
     * Its legacy keys are the sixteen flat fields that legacyAccountJson reads one by one.
     */
    private val accountRecord = EncryptedPreferenceRecord(
        preferences = accountPreferences,
        encryptedKey = ACCOUNT_ENCRYPTED_KEY,
        legacyKeys = ACCOUNT_LEGACY_KEYS,
        cipher = cipher,
        purpose = ACCOUNT_PURPOSE
    )
    /**
     * Once set, every guarded call throws; nothing clears it, so one failure disables
     * the store for this instance's lifetime.
     */
    private var blocked = false

    /**
     * Both files are opened in private mode from the application context, with the store's two
     * fixed file names.
     */
    constructor(context: Context) : this(
        statePreferences = context.applicationContext.getSharedPreferences(
            STATE_PREFERENCES,
            Context.MODE_PRIVATE
        ),
        accountPreferences = context.applicationContext.getSharedPreferences(
            ACCOUNT_PREFERENCES,
            Context.MODE_PRIVATE
        ),
        cipher = AesGcmLocalDataCipher(AndroidKeystoreKeyProvider())
    )

    /**
     * This goes through readAccount, so it can migrate and write, and it throws once the store is
     * blocked. It returns "" when no URL is stored.
     */
    fun getInitialCenterApiBaseUrl(): String = readAccount().centerApiBaseUrl

    /**
     * Returns null only when neither an encrypted value nor the legacy "state" string exists.
     */
    fun readState(): JSONObject? = guarded {
        val encrypted = stateRecord.read()
        val raw = encrypted ?: statePreferences.getString(STATE_LEGACY_KEY, null)
            ?: return@guarded null
        val root = JSONObject(raw)
        // A missing schemaVersion counts as 1. For example, legacy data without the field migrates
        // from 1 to 3, which forces a write.
        val originalVersion = root.optInt("schemaVersion", 1)
        // A null from migration is treated as corrupt data, and guarded then blocks the store.
        val migrated = migrateStateSchema(root, STATE_SCHEMA_VERSION) ?: throw LocalStorageException()
        validateStateShape(migrated)
        // Re-encrypt after a migration or while plaintext data remains; otherwise only drop legacy keys.
        val shouldWrite = encrypted == null ||
            originalVersion != migrated.optInt("schemaVersion") ||
            statePreferences.contains(STATE_LEGACY_KEY)
        if (shouldWrite) {
            stateRecord.write(migrated.toString())
        } else {
            stateRecord.clearLegacy()
        }
        migrated
    }

    /**
     * Mutates the caller's object. Any older schemaVersion is overwritten with 3 rather than
     * rejected.
     */
    fun writeState(root: JSONObject): Unit = guarded {
        root.put("schemaVersion", STATE_SCHEMA_VERSION)
        validateStateShape(root)
        stateRecord.write(root.toString())
    }

    /**
     * Never returns null. With nothing stored, legacyAccountJson yields defaults (version 1,
     * signedIn false, empty strings), which are migrated and then written, because encrypted is
     * null.
     */
    fun readAccount(): StoredAccount = guarded {
        val encrypted = accountRecord.read()
        val root = encrypted?.let(::JSONObject) ?: legacyAccountJson()
        val originalVersion = root.optInt("schemaVersion", 1)
        // StoredAccount has no guest field, so the flag is dropped. If it was set, that forces a
        // rewrite without it.
        val hadGuestMode = root.optBoolean("guest", false)
        val migrated = migrateAccountSchema(root, ACCOUNT_SCHEMA_VERSION) ?: throw LocalStorageException()
        val account = accountFromJson(migrated)
        // Unlike readState, this compares against the constant, not the migrated version. An
        // encrypted version-3 record with no guest flag and no flat keys only reaches clearLegacy.
        val shouldWrite = encrypted == null || originalVersion != ACCOUNT_SCHEMA_VERSION ||
            hadGuestMode || anyLegacyAccountKeyPresent(accountPreferences)
        if (shouldWrite) {
            // The stored copy is stamped with version 3. The returned account keeps the version
            // accountFromJson read.
            accountRecord.write(accountToJson(account.copy(schemaVersion = ACCOUNT_SCHEMA_VERSION))
                .toString())
        } else {
            accountRecord.clearLegacy()
        }
        account
    }

    /**
     * Replaces the whole record with fifteen fields and the current version. No guest key is
     * written.
     */
    fun writeAccount(account: StoredAccount): Unit = guarded {
        accountRecord.write(
            accountToJson(account.copy(schemaVersion = ACCOUNT_SCHEMA_VERSION)).toString()
        )
    }

    /**
     * Absent keys get defaults. A key stored with another type makes the getter throw
     * ClassCastException, which guarded turns into a block.
     */
    private fun legacyAccountJson(): JSONObject = JSONObject()
        .put("schemaVersion", accountPreferences.getInt("schemaVersion", 1))
        .put("signedIn", accountPreferences.getBoolean("signedIn", false))
        .put("guest", accountPreferences.getBoolean("guest", false))
        .put("userName", accountPreferences.getString("userName", "").orEmpty())
        .put("userAccount", accountPreferences.getString("userAccount", "").orEmpty())
        .put("passwordSalt", accountPreferences.getString("passwordSalt", "").orEmpty())
        .put("passwordHash", accountPreferences.getString("passwordHash", "").orEmpty())
        .put("setupCompleted", accountPreferences.getBoolean("setupCompleted", false))
        .put("wifiName", accountPreferences.getString("wifiName", "").orEmpty())
        .put("gatewayName", accountPreferences.getString("gatewayName", "").orEmpty())
        .put("gatewaySerial", accountPreferences.getString("gatewaySerial", "").orEmpty())
        .put("gatewayAddress", accountPreferences.getString("gatewayAddress", "").orEmpty())
        .put("centerApiBaseUrl", accountPreferences.getString("centerApiBaseUrl", "").orEmpty())
        .put("boundCenters", accountPreferences.getString("boundCenters", "").orEmpty())
        .put("activeCenterId", accountPreferences.getString("activeCenterId", "").orEmpty())
        .put("homeName", accountPreferences.getString("homeName", "").orEmpty())

    private fun accountFromJson(root: JSONObject): StoredAccount {
        val version = root.optInt("schemaVersion", 1)
        // Rejects versions such as 0 or 4. Missing fields default to false or "".
        if (version !in 1..ACCOUNT_SCHEMA_VERSION) throw LocalStorageException()
        return StoredAccount(
            schemaVersion = version,
            signedIn = root.optBoolean("signedIn", false),
            userName = root.optString("userName", ""),
            userAccount = root.optString("userAccount", ""),
            passwordSalt = root.optString("passwordSalt", ""),
            passwordHash = root.optString("passwordHash", ""),
            setupCompleted = root.optBoolean("setupCompleted", false),
            wifiName = root.optString("wifiName", ""),
            gatewayName = root.optString("gatewayName", ""),
            gatewaySerial = root.optString("gatewaySerial", ""),
            gatewayAddress = root.optString("gatewayAddress", ""),
            centerApiBaseUrl = root.optString("centerApiBaseUrl", ""),
            boundCenters = root.optString("boundCenters", ""),
            activeCenterId = root.optString("activeCenterId", ""),
            homeName = root.optString("homeName", "")
        )
    }

    private fun accountToJson(account: StoredAccount): JSONObject = JSONObject()
        .put("schemaVersion", account.schemaVersion)
        .put("signedIn", account.signedIn)
        .put("userName", account.userName)
        .put("userAccount", account.userAccount)
        .put("passwordSalt", account.passwordSalt)
        .put("passwordHash", account.passwordHash)
        .put("setupCompleted", account.setupCompleted)
        .put("wifiName", account.wifiName)
        .put("gatewayName", account.gatewayName)
        .put("gatewaySerial", account.gatewaySerial)
        .put("gatewayAddress", account.gatewayAddress)
        .put("centerApiBaseUrl", account.centerApiBaseUrl)
        .put("boundCenters", account.boundCenters)
        .put("activeCenterId", account.activeCenterId)
        .put("homeName", account.homeName)

    /**
     * A missing schemaVersion reads as 0 and fails. The three list keys are optional, but
     * "scenes": {} fails because it is present and not an array.
     */
    private fun validateStateShape(root: JSONObject) {
        if (root.optInt("schemaVersion", 0) != STATE_SCHEMA_VERSION) {
            throw LocalStorageException()
        }
        listOf("scenes", "cameras", "vehicles").forEach { key ->
            if (root.has(key) && root.optJSONArray(key) == null) {
                throw LocalStorageException()
            }
        }
    }

    /**
     * Any Exception, including JSON parse errors, sets blocked and is replaced by a fresh
     * LocalStorageException. An Error is not caught and leaves blocked unchanged.
     */
    private fun <T> guarded(block: () -> T): T {
        // Checked before the block runs, so a blocked store does no reads or writes.
        if (blocked) throw LocalStorageException()
        return try {
            block()
        } catch (error: LocalStorageException) {
            blocked = true
            throw LocalStorageException()
        } catch (error: Exception) {
            blocked = true
            throw LocalStorageException()
        }
    }

    /**
     * True if even one flat key remains, such as a lone schemaVersion.
     */
    private fun anyLegacyAccountKeyPresent(preferences: SharedPreferences): Boolean =
        ACCOUNT_LEGACY_KEYS.any(preferences::contains)

    companion object {
        // Migration target for both documents, and the only state version validateStateShape
        // accepts.
        const val STATE_SCHEMA_VERSION = 3
        const val ACCOUNT_SCHEMA_VERSION = 3
        // These file names locate existing data, so renaming them would leave stored data unread.
        private const val STATE_PREFERENCES = "uihs-demo"
        private const val ACCOUNT_PREFERENCES = "uihs-account"
        private const val STATE_ENCRYPTED_KEY = "encrypted_state_v1"
        private const val ACCOUNT_ENCRYPTED_KEY = "encrypted_account_v1"
        // STATE_LEGACY_KEY and STATE_PURPOSE share the value "state", but one is a preferences key
        // and the other is passed to the record as its purpose.
        private const val STATE_LEGACY_KEY = "state"
        private const val STATE_PURPOSE = "state"
        private const val ACCOUNT_PURPOSE = "account"
        private val ACCOUNT_LEGACY_KEYS = setOf(
            "schemaVersion", "signedIn", "guest", "userName", "userAccount", "passwordSalt",
            "passwordHash", "setupCompleted", "wifiName", "gatewayName", "gatewaySerial",
            "gatewayAddress", "centerApiBaseUrl", "boundCenters", "activeCenterId", "homeName"
        )
    }
}
