package com.dalmevia.corehub.data

import java.security.NoSuchAlgorithmException
import java.security.spec.InvalidKeySpecException
import java.util.Locale

class UIHSStore {
    private var passwordSalt: String = ""
    private var passwordHash: String = ""

    fun registerUserAsync(
        name: String,
        account: String,
        password: String,
        confirmation: String,
        onComplete: (String?) -> Unit
    ) {
        val normalizedName = name.trim()
        // Accounts are compared after trim and lowercase(Locale.ROOT), so "Alice " and "alice"
        // match on any device locale.
        val normalizedAccount = account.trim().lowercase(Locale.ROOT)
        val error = registrationError(normalizedName, normalizedAccount, password, confirmation)
        if (error != null) {
            onComplete(error)
            return
        }

        submitLocalWork {
            // runCatching keeps hashing exceptions on the worker, and they reach the caller as an
            // error message.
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
        val registeredAccount = userAccount
        // A blank account or hash means nothing has been registered yet.
        if (registeredAccount.isBlank() || passwordHash.isBlank()) {
            onComplete("本机还没有账户，请先完成注册")
            return
        }
        // Uses the same message as a wrong password, so the reply does not say which of the two
        // did not match.
        if (normalizedAccount != registeredAccount) {
            onComplete("账号或密码不正确")
            return
        }

        // Salt and hash are captured before the background work. Stored fields are written only
        // inside postToMain.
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
                    // A thrown verify counts as a failed check, through getOrDefault(false), and
                    // gets the wrong-password message.
                    !verified.getOrDefault(false) ->
                        onComplete("账号或密码不正确")
                    upgrade.isFailure ->
                        onComplete("本地密码处理失败，请稍后重试")
                    else -> {
                        upgrade.getOrNull()?.let { migratedRecord ->
                            passwordSalt = migratedRecord.salt
                            passwordHash = migratedRecord.hash
                        }
                        setSignedIn(true)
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
                        // verifyResult was true here, so newRecord holds a record. The return only
                        // guards the nullable type.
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
     * The blocking variants hash on the caller's thread and let hashing exceptions propagate.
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

        // Matches the async path: a verified legacy record is re-hashed before sign-in is
        // persisted.
        if (PasswordHasher.isLegacy(record)) {
            val migratedRecord = PasswordHasher.create(password)
            passwordSalt = migratedRecord.salt
            passwordHash = migratedRecord.hash
        }
        setSignedIn(true)
        persistAccount()
        return null
    }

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

    fun logout() {
        setSignedIn(false)
        persistAccount()
    }

    fun saveWifi(ssid: String) {
        setWifiName(ssid.trim())
        persistAccount()
    }

    /**
     * A blank id falls back to one derived from the endpoint, and a blank apiVersion becomes "1".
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

        var centers = getCenters()
        var firstCenter: CenterProfile? = null
        profiles.forEach { scanned ->
            val base = normalizeCenterApiBaseUrl(scanned.apiBaseUrl)
            // Returning here skips setCenters, so one invalid address discards the whole batch and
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
            val existing = centers.firstOrNull { sameCenter(it, incoming) }
            val merged = if (existing == null) {
                incoming
            } else {
                // The stored id is kept only when the stored center is identity-stable and the
                // scanned one is not. A user-set name always wins, and blank scanned fields fall
                // back to the stored values.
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
            // Drops the matched entry and any entry already holding the merged id, then appends
            // merged. When the kept id differs from the stored one, the center is replaced rather
            // than duplicated. When nothing matched, existing?.id is null, so only entries with
            // merged.id are removed.
            centers = centers.filterNot { it.id == existing?.id || it.id == merged.id } + merged
            if (firstCenter == null) {
                firstCenter = merged
            }
        }

        // Centers are ordered case-insensitively by display name, with address as the tie-breaker.
        setCenters(centers.sortedWith(compareBy({ it.displayName.lowercase(Locale.ROOT) }, { it.address })))
        setSetupCompleted(true)
        // profiles is non-empty, and every iteration either returns early or sets firstCenter, so
        // this is set by the time the loop ends.
        val activeCenter = firstCenter ?: return false
        // The first profile in the list becomes the active center, even when several were bound.
        activateCenter(activeCenter, announce = false)
        showToast("已绑定 ${profiles.size} 台网关")
        return true
    }
}
