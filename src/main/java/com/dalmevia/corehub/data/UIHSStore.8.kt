package com.dalmevia.corehub.data

import android.os.Handler
import java.util.Locale
import java.util.concurrent.ExecutorService

class UIHSStore {
    private var activityHistoryRequestGeneration = 0

    @Volatile
    private var centerConnectionGeneration = 0

    @Volatile
    private var closed = false
    private val handler: Handler
    private val executor: ExecutorService
    private val controlExecutor: ExecutorService
    private val learningExecutor: ExecutorService
    private val centerRepository: CenterRepository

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
        val existing = centers.firstOrNull { sameCenter(it, requested) }
        val normalized = if (existing == null) {
            requested
        } else {
            // Merge rules: an unstable requested id never replaces a stable stored one, a
            // user-chosen name survives a rebind, and blank serial, site or fingerprint fields
            // keep the stored values.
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
        // Read before the list is replaced. It is false for a new center, because a null id never
        // equals the String activeCenterId.
        val wasActive = existing?.id == activeCenterId
        // Both the old id and the new id are filtered out so a profile whose id changed never
        // leaves a duplicate behind. The list stays sorted by lower-cased display name, then by
        // address.
        centers = (centers.filterNot { it.id == existing?.id || it.id == normalized.id } + normalized)
            .sortedWith(compareBy<CenterProfile> { it.displayName.lowercase(Locale.ROOT) }.thenBy { it.address })
        if (wasActive) activeCenterId = normalized.id
        setupCompleted = true
        // The new center is activated when asked for, or when no center is active yet.
        if (activate || activeCenterId.isBlank()) {
            activateCenter(normalized, announce = true)
        } else {
            if (wasActive) applyActiveCenter(normalized)
            persistAccount()
            showToast("已保存 ${normalized.displayName}")
        }
        return true
    }

    internal fun updateBoundCenter(endpoint: CenterEndpoint): Boolean {
        val existing = centers.firstOrNull { it.matches(endpoint) } ?: return false
        val updated = mergeCenterProfile(existing, endpoint)
        // An unchanged merge still counts as bound, but nothing is persisted or reconnected.
        if (updated == existing) return true
        val wasActive = existing.id == activeCenterId
        val endpointChanged =
            normalizeCenterApiBaseUrl(existing.apiBaseUrl) != normalizeCenterApiBaseUrl(updated.apiBaseUrl)
        centers = (centers.filterNot { it.id == existing.id || it.id == updated.id } + updated)
            .sortedWith(compareBy<CenterProfile> { it.displayName.lowercase(Locale.ROOT) }.thenBy { it.address })
        if (wasActive) {
            activeCenterId = updated.id
            applyActiveCenter(updated)
            // Only a changed base URL on the active center drops the connection state and
            // reconnects. Name or serial updates are only applied.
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
        // Reconnects only after the new endpoint has been persisted.
        if (wasActive && endpointChanged) connectToCenter(bootstrap = false)
        return true
    }

    fun switchCenter(centerId: String): Boolean {
        val center = centers.firstOrNull { it.id == centerId } ?: return false
        // The already active center is only reconnected with bootstrap, not reset.
        if (center.id == activeCenterId) {
            connectToCenter(bootstrap = true)
        } else {
            activateCenter(center, announce = true)
        }
        return true
    }

    fun updateHomeName(name: String): String? {
        val clean = name.trim()
        // Counts UTF-16 chars after trimming. A blank name is accepted and restores the automatic
        // name.
        if (clean.length > 20) return "住宅名称不能超过 20 个字符"
        customHomeName = clean
        persistAccount()
        showToast(if (clean.isBlank()) "已恢复自动名称" else "住宅名称已更新")
        return null
    }

    fun renameCenter(centerId: String, name: String): String? {
        val clean = name.trim()
        // Measured after trimming, so "  a " is rejected.
        if (clean.length < 2) return "名称至少需要 2 个字符"
        val target = centers.firstOrNull { it.id == centerId } ?: return "网关不存在"
        val updated = target.copy(name = clean, customName = true)
        centers = centers.map { if (it.id == centerId) updated else it }
        if (activeCenterId == centerId) applyActiveCenter(updated)
        persistAccount()
        return null
    }

    fun removeCenter(centerId: String): Boolean {
        val removed = centers.firstOrNull { it.id == centerId } ?: return false
        val removedActive = centerId == activeCenterId
        centers = centers.filterNot { it.id == centerId }
        if (removedActive) {
            // The fallback is the first center in sorted order.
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

    private fun activateCenter(center: CenterProfile, announce: Boolean) {
        // Bumped on every change of connection target, and on close.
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
        connectToCenter(bootstrap = false)
    }

    private fun applyActiveCenter(center: CenterProfile) {
        gatewayName = center.displayName
        // Falls back to e.g. "Center API v1" when no serial is known.
        gatewaySerial = center.serial.ifBlank { "Center API v${center.apiVersion}" }
        gatewayAddress = center.address
        centerApiBaseUrl = centerRepository.configure(
            apiBaseUrl = center.apiBaseUrl,
            certificateSha256 = center.certificateSha256,
            centerId = center.id.takeIf { center.identityStable }.orEmpty(),
        )
    }

    private fun rememberActiveCenterEndpoint() {
        val active = activeCenter ?: return
        val configuredBaseUrl = normalizeCenterApiBaseUrl(centerRepository.apiBaseUrl)
        // Nothing happens when the repository has no URL or still uses the stored one, so no
        // redundant persist.
        if (configuredBaseUrl.isBlank() || configuredBaseUrl == normalizeCenterApiBaseUrl(active.apiBaseUrl)) return
        val updated = active.copy(address = centerAddress(configuredBaseUrl), apiBaseUrl = configuredBaseUrl)
        centers = centers.map { if (it.id == active.id) updated else it }
        applyActiveCenter(updated)
        persistAccount()
    }

    private fun rememberActiveCenterCertificate() {
        val active = activeCenter ?: return
        val fingerprint = centerRepository.certificateSha256
        // A blank fingerprint never overwrites a stored one.
        if (fingerprint.isBlank() || fingerprint == active.certificateSha256) return
        val updated = active.copy(certificateSha256 = fingerprint)
        centers = centers.map { if (it.id == active.id) updated else it }
        applyActiveCenter(updated)
        persistAccount()
    }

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

    private fun syncGenerationVersion(version: String) {
        if (version.isBlank()) return
        scenes = scenes.map { it.copy(version = version) }
        vehicles = vehicles.map { it.copy(version = version) }
    }

    fun close() {
        // Repeated calls are no-ops.
        if (closed) return
        closed = true
        centerConnectionGeneration += 1
        resetIrState()
        activityHistoryRequestGeneration += 1
        // A null token removes every pending callback and message.
        handler.removeCallbacksAndMessages(null)
        executor.shutdownNow()
        controlExecutor.shutdownNow()
        learningExecutor.shutdownNow()
    }

    /**
     * Checks run in order, and only the first failing rule's message is returned.
     */
    private fun registrationError(name: String, account: String, password: String, confirm: String): String? = when {
        name.length < 2 -> "请输入至少 2 个字符的称呼"
        !isValidAccount(account) -> "请输入有效的手机号或邮箱"
        password.length < 6 -> "密码至少需要 6 位"
        password != confirm -> "两次输入的密码不一致"
        else -> null
    }
}
