/*
 * Scans nearby Wi-Fi networks and connects the app to one of them. A scan registers a receiver for
 * scan results, asks the system to scan, and passes the results through parseResults into one
 * sorted entry per SSID. Connecting takes one of two paths. On Q and later a WifiNetworkSpecifier
 * request binds the process to the granted network. Older releases save a WifiConfiguration and
 * poll until the device reports the connection. The generation counters mark stale scans and polls
 * so they are ignored, the handler runs all delayed work on the main looper, and close tears down
 * every receiver, callback and process binding.
 */
package com.dalmevia.corehub.data

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.ScanResult
import android.net.wifi.SupplicantState
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSpecifier
import android.net.wifi.WifiNetworkSuggestion
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings

import androidx.annotation.RequiresApi
import androidx.core.content.ContextCompat

import java.util.Locale

class WifiSetupManager(context: Context) {
    private val appContext = context.applicationContext
    private val wifiManager = appContext.getSystemService(WifiManager::class.java)
    private val connectivityManager = appContext.getSystemService(ConnectivityManager::class.java)
    private val locationManager = appContext.getSystemService(LocationManager::class.java)
    /**
     * Scan timeouts, fallback deliveries and connection polls are posted here, and the specifier's
     * network callback is dispatched here too, so the mutable fields below are touched from the
     * main thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    private var scanReceiver: BroadcastReceiver? = null
    private var scanTimeout: Runnable? = null
    /**
     * Bumped by every scan and stopScan call; a delivery compares its captured value against this
     * one, so broadcasts or timers left over from a superseded scan do nothing.
     */
    private var scanGeneration = 0
    private var directNetworkCallback: ConnectivityManager.NetworkCallback? = null
    private var boundNetwork: Network? = null
    /**
     * Serves the same purpose for awaitConnection: a poll whose captured generation no longer
     * matches stops without calling back.
     */
    private var connectionGeneration = 0
    private var connectionPoll: Runnable? = null
    /**
     * Checked at the public entry points and in onAvailable, so once close has run, no new work
     * starts and a late network grant is released.
     */
    @Volatile private var closed = false

    val wifiEnabled: Boolean get() = wifiManager?.isWifiEnabled == true
    val locationEnabled: Boolean
        get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            locationManager?.isLocationEnabled == true
        } else true

    fun scan(
        onSuccess: (List<WifiAccessPoint>) -> Unit,
        onError: (WifiScanIssue, String) -> Unit
    ) {
        if (closed) return
        // Clears any earlier receiver and timeout and invalidates its generation before a new one
        // is registered.
        stopScan()
        val manager = wifiManager
        if (manager == null) {
            onError(WifiScanIssue.SCAN_FAILED, "当前设备不支持 Wi-Fi")
            return
        }
        if (!manager.isWifiEnabled) {
            onError(WifiScanIssue.WIFI_DISABLED, "Wi-Fi 尚未开启")
            return
        }
        if (!locationEnabled) {
            onError(WifiScanIssue.LOCATION_DISABLED, "系统定位服务未开启，Android 无法返回附近 Wi-Fi")
            return
        }

        // For example, two quick calls capture 1 and 2; when the first one's broadcast arrives, 1
        // != 2 and it is ignored.
        val generation = ++scanGeneration
        var completed = false
        // Delivers at most once, and only for the latest scan request.
        fun deliver() {
            if (completed || generation != scanGeneration) return
            completed = true
            cleanupScanReceiver()
            try {
                onSuccess(parseResults(manager.scanResults))
            } catch (_: SecurityException) {
                onError(WifiScanIssue.PERMISSION_DENIED, "没有附近 Wi-Fi 扫描权限")
            } catch (error: RuntimeException) {
                onError(WifiScanIssue.SCAN_FAILED, "读取 Wi-Fi 列表失败：${error.message.orEmpty().ifBlank { "系统服务异常" }}")
            }
        }

        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                if (intent?.action == WifiManager.SCAN_RESULTS_AVAILABLE_ACTION) deliver()
            }
        }
        scanReceiver = receiver
        try {
            registerReceiver(receiver, IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION))
            // Three paths can reach deliver: the results broadcast, a 350 ms fallback when
            // startScan returns false, and a 6.5 s timeout. The completed flag lets only the first
            // of them report.
            val requested = manager.startScan()
            // If the scan could not be started, deliver the cached results shortly.
            if (!requested) handler.postDelayed({ deliver() }, 350)
            // The 350 ms fallback is not stored in scanTimeout, so cleanupScanReceiver cannot
            // remove it; the completed flag and the generation check are what keep it from
            // delivering twice.
            scanTimeout = Runnable { deliver() }.also { handler.postDelayed(it, 6_500) }
        } catch (_: SecurityException) {
            cleanupScanReceiver()
            onError(WifiScanIssue.PERMISSION_DENIED, "没有附近 Wi-Fi 扫描权限")
        } catch (error: RuntimeException) {
            cleanupScanReceiver()
            onError(WifiScanIssue.SCAN_FAILED, "无法启动 Wi-Fi 扫描：${error.message.orEmpty().ifBlank { "系统服务异常" }}")
        }
    }

    fun stopScan() {
        // Invalidates any pending delivery from the current scan, including the untracked fallback
        // post.
        scanGeneration++
        cleanupScanReceiver()
    }

    @Suppress("DEPRECATION")
    fun currentSsid(): String = currentWifiInfo()?.ssid.cleanSsid()

    fun isConnectedTo(ssid: String): Boolean {
        // Association alone is not enough; the supplicant must have finished the handshake, and
        // the stored SSID is compared unquoted against the trimmed argument.
        val info = currentWifiInfo() ?: return false
        return info.supplicantState == SupplicantState.COMPLETED &&
            info.ssid.cleanSsid() == ssid.trim()
    }

    fun createAddNetworkIntent(
        accessPoint: WifiAccessPoint,
        password: String
    ): Intent {
        // buildSuggestion throws for unsupported or unhandled security types, so callers must
        // catch that or check supported first.
        val suggestion = buildSuggestion(accessPoint, password)
        return Intent(Settings.ACTION_WIFI_ADD_NETWORKS).apply {
            putParcelableArrayListExtra(
                Settings.EXTRA_WIFI_NETWORK_LIST,
                arrayListOf(suggestion)
            )
        }
    }

    fun connectDirect(
        accessPoint: WifiAccessPoint,
        password: String,
        onSuccess: () -> Unit,
        onError: (String) -> Unit
    ) {
        if (closed) {
            onError("Wi-Fi 管理器已关闭")
            return
        }
        // An existing connection to the same SSID succeeds at once without touching configuration
        // or requests.
        if (isConnectedTo(accessPoint.ssid)) {
            onSuccess()
            return
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            connectWithSpecifier(accessPoint, password, onSuccess, onError)
        } else {
            connectLegacy(accessPoint, password, onSuccess, onError)
        }
    }

    fun awaitConnection(
        ssid: String,
        timeoutMillis: Long = 30_000,
        onSuccess: () -> Unit,
        onError: (String) -> Unit
    ) {
        // The first poll runs immediately and later ones run once a second. With the default 30000
        // ms, roughly thirty checks run before the error is reported.
        if (closed) return
        stopAwaitingConnection()
        val generation = ++connectionGeneration
        val startedAt = SystemClock.elapsedRealtime()
        // lateinit lets the runnable refer to itself and repost itself.
        lateinit var poll: Runnable
        poll = Runnable {
            // A newer awaitConnection or stopAwaitingConnection has advanced the counter, so this
            // poll ends silently.
            if (generation != connectionGeneration) return@Runnable
            if (isConnectedTo(ssid)) {
                connectionPoll = null
                onSuccess()
                return@Runnable
            }
            if (SystemClock.elapsedRealtime() - startedAt >= timeoutMillis) {
                connectionPoll = null
                onError("系统已保存该网络，但尚未连接，请在系统 Wi-Fi 页面确认连接状态")
            } else {
                handler.postDelayed(poll, 1_000)
            }
        }
        connectionPoll = poll
        handler.post(poll)
    }

    fun stopAwaitingConnection() {
        // Advancing the generation also stops a poll that is already running and about to repost.
        connectionGeneration++
        connectionPoll?.let(handler::removeCallbacks)
        connectionPoll = null
    }

    fun close() {
        // Repeated calls are no-ops because the flag is set first.
        if (closed) return
        closed = true
        stopScan()
        stopAwaitingConnection()
        directNetworkCallback?.let { callback ->
            runCatching { connectivityManager?.unregisterNetworkCallback(callback) }
        }
        directNetworkCallback = null
        boundNetwork = null
        runCatching { connectivityManager?.bindProcessToNetwork(null) }
        // Clears anything still queued, such as the untracked scan fallback or an in-flight poll.
        handler.removeCallbacksAndMessages(null)
    }

    private fun parseResults(results: List<ScanResult>): List<WifiAccessPoint> {
        val currentSsid = currentSsid()
        return results.mapNotNull { result ->
            val ssid = result.scanSsid().trim()
            // Hidden networks report a blank SSID and redacted results report "<unknown ssid>";
            // neither can be selected by name.
            if (ssid.isBlank() || ssid == "<unknown ssid>") return@mapNotNull null
            WifiAccessPoint(
                ssid = ssid,
                bssid = result.BSSID.orEmpty(),
                band = frequencyBand(result.frequency),
                strength = signalStrength(result.level),
                level = result.level,
                frequency = result.frequency,
                security = securityType(result.capabilities.orEmpty()),
                connected = ssid == currentSsid
            )
        }
            .groupBy { it.ssid }
            .map { (_, candidates) ->
                val preferred = candidates.maxBy { it.level }
                // The entry is marked connected if any of its BSSIDs matched, even if the device
                // is attached to a weaker one.
                preferred.copy(connected = candidates.any { it.connected })
            }
            .sortedWith(
                compareByDescending<WifiAccessPoint> { it.connected }
                    .thenByDescending { it.level }
                    .thenBy { it.ssid.lowercase() }
            )
    }

    @Suppress("DEPRECATION")
    private fun currentWifiInfo(): WifiInfo? {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // The cast yields null when the active network is not Wi-Fi; a missing or redacted
            // SSID falls through to the deprecated connectionInfo.
            val info = connectivityManager?.activeNetwork
                ?.let { connectivityManager?.getNetworkCapabilities(it) }
                ?.transportInfo as? WifiInfo
            if (info != null && info.ssid.cleanSsid().isNotBlank() &&
                info.ssid.cleanSsid() != "<unknown ssid>"
            ) {
                return info
            }
        }
        return wifiManager?.connectionInfo
    }

    private fun buildSuggestion(
        accessPoint: WifiAccessPoint,
        password: String
    ): WifiNetworkSuggestion {
        if (!accessPoint.supported) {
            throw IllegalArgumentException("unsupported_security")
        }
        val builder = WifiNetworkSuggestion.Builder()
            .setSsid(accessPoint.ssid)
            .setIsHiddenSsid(accessPoint.hidden)
            .setCredentialSharedWithUser(true)
        when (accessPoint.security) {
            WifiSecurity.OPEN -> Unit
            WifiSecurity.OWE -> builder.setIsEnhancedOpen(true)
            // WPA2/WPA3 transition networks are joined with a WPA2 passphrase, which such networks
            // accept.
            WifiSecurity.WPA2, WifiSecurity.WPA2_WPA3 -> builder.setWpa2Passphrase(password)
            WifiSecurity.WPA3 -> builder.setWpa3Passphrase(password)
            else -> throw IllegalStateException("unsupported_security")
        }
        return builder.build()
    }

    @RequiresApi(Build.VERSION_CODES.Q)
    private fun connectWithSpecifier(
        accessPoint: WifiAccessPoint,
        password: String,
        onSuccess: () -> Unit,
        onError: (String) -> Unit
    ) {
        if (!accessPoint.supported) {
            onError("暂不支持 ${accessPoint.security.label}，请使用系统 Wi-Fi 设置连接")
            return
        }
        // Only one specifier request stays live. The old callback is replaced at
        // directNetworkCallback below; its network goes with it, so a process binding to that
        // network is cleared too.
        directNetworkCallback?.let { old ->
            runCatching { connectivityManager?.unregisterNetworkCallback(old) }
            boundNetwork = null
            runCatching { connectivityManager?.bindProcessToNetwork(null) }
        }

        val specifierBuilder = WifiNetworkSpecifier.Builder()
            .setSsid(accessPoint.ssid)
            .setIsHiddenSsid(accessPoint.hidden)
        when (accessPoint.security) {
            WifiSecurity.OPEN -> Unit
            WifiSecurity.OWE -> specifierBuilder.setIsEnhancedOpen(true)
            WifiSecurity.WPA2, WifiSecurity.WPA2_WPA3 -> specifierBuilder.setWpa2Passphrase(password)
            WifiSecurity.WPA3 -> specifierBuilder.setWpa3Passphrase(password)
            else -> {
                onError("暂不支持 ${accessPoint.security.label}，请使用系统 Wi-Fi 设置连接")
                return
            }
        }

        // The request is limited to Wi-Fi transport and to the specifier's SSID and credentials;
        // the system decides whether to grant it.
        val request = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .setNetworkSpecifier(specifierBuilder.build())
            .build()
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                if (closed) {
                    runCatching { connectivityManager?.unregisterNetworkCallback(this) }
                    return
                }
                boundNetwork = network
                // Binding sends all of the process's new sockets over this network, even if it has
                // no internet access and another network is the default.
                connectivityManager?.bindProcessToNetwork(network)
                onSuccess()
            }

            override fun onUnavailable() {
                // The callback stays in directNetworkCallback after a failure; the next connect or
                // close unregisters it.
                onError("系统未能连接到 ${accessPoint.ssid}，请确认密码或重新选择网络")
            }

            override fun onLost(network: Network) {
                // Only the bound network's loss undoes the binding; losses of other networks are
                // ignored.
                if (boundNetwork == network) {
                    boundNetwork = null
                    connectivityManager?.bindProcessToNetwork(null)
                }
            }
        }
        // Stored before requestNetwork so a later connect or close can unregister it.
        directNetworkCallback = callback
        try {
            connectivityManager?.requestNetwork(request, callback, handler)
        } catch (_: SecurityException) {
            onError("没有管理 Wi-Fi 连接的系统权限")
        } catch (error: RuntimeException) {
            onError("无法请求 Wi-Fi 连接：${error.message.orEmpty().ifBlank { "系统服务异常" }}")
        }
    }

    @Suppress("DEPRECATION")
    private fun connectLegacy(
        accessPoint: WifiAccessPoint,
        password: String,
        onSuccess: () -> Unit,
        onError: (String) -> Unit
    ) {
        val manager = wifiManager
        if (manager == null) {
            onError("当前设备不支持 Wi-Fi")
            return
        }
        if (!accessPoint.supported) {
            onError("暂不支持 ${accessPoint.security.label}，请使用系统 Wi-Fi 设置连接")
            return
        }
        val config = WifiConfiguration().apply {
            // WifiConfiguration expects text SSIDs and keys wrapped in double quotes.
            SSID = accessPoint.ssid.quoted()
            hiddenSSID = accessPoint.hidden
            when (accessPoint.security) {
                WifiSecurity.OPEN -> allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE)
                WifiSecurity.WEP -> {
                    allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE)
                    allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN)
                    allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED)
                    wepKeys[0] = password.quoted()
                    wepTxKeyIndex = 0
                }
                else -> {
                    allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK)
                    preSharedKey = password.quoted()
                }
            }
        }
        try {
            // An existing saved entry is matched by unquoted SSID and updated in place, so
            // repeated attempts do not pile up duplicates.
            val existing = manager.configuredNetworks.orEmpty()
                .firstOrNull { it.SSID.cleanSsid() == accessPoint.ssid }
            val networkId = if (existing != null) {
                config.networkId = existing.networkId
                manager.updateNetwork(config)
            } else {
                manager.addNetwork(config)
            }
            // A negative id means the add or update was refused. Enabling with disableOthers true
            // and then reconnecting is short-circuited, so the first failure reports the error.
            if (networkId < 0 || !manager.enableNetwork(networkId, true) || !manager.reconnect()) {
                onError("系统未接受该 Wi-Fi 配置，请检查密码或打开系统 Wi-Fi 设置")
                return
            }
            // Legacy success is reported only once polling confirms the connection, not when the
            // configuration is accepted.
            awaitConnection(accessPoint.ssid, onSuccess = onSuccess, onError = onError)
        } catch (_: SecurityException) {
            onError("没有管理 Wi-Fi 连接的系统权限")
        }
    }

    private fun cleanupScanReceiver() {
        scanTimeout?.let(handler::removeCallbacks)
        scanTimeout = null
        // The timeout is removed even when no receiver is registered.
        val receiver = scanReceiver ?: return
        scanReceiver = null
        // Unregistering a receiver that is not registered throws, so the failure is swallowed.
        runCatching { appContext.unregisterReceiver(receiver) }
    }

    private fun registerReceiver(receiver: BroadcastReceiver, filter: IntentFilter) {
        ContextCompat.registerReceiver(
            appContext,
            receiver,
            filter,
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
    }
}

/**
 * Builds an entry for a network typed in by hand. It is marked hidden, so the network is joined
 * even though it does not broadcast. It gets level -100 so it sorts below scanned networks, and
 * its security is either open or WPA2.
 */
fun manualWifiAccessPoint(ssid: String, open: Boolean): WifiAccessPoint = WifiAccessPoint(
    ssid = ssid.trim(),
    bssid = "",
    band = "隐藏或未广播网络",
    strength = 0,
    level = -100,
    frequency = 0,
    security = if (open) WifiSecurity.OPEN else WifiSecurity.WPA2,
    connected = false,
    hidden = true
)

@Suppress("DEPRECATION")
internal fun ScanResult.scanSsid(): String = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
    // WifiSsid prints a UTF-8 name in quotes, dropped as for WifiInfo; falls back to the deprecated
    // SSID when wifiSsid is null or blank.
    wifiSsid?.toString().cleanSsid().ifBlank { SSID.orEmpty() }
} else {
    SSID.orEmpty()
}

internal fun securityType(capabilities: String): WifiSecurity {
    val value = capabilities.uppercase(Locale.ROOT)
    // Order matters. "[WPA2-PSK-CCMP][RSN-SAE-CCMP][ESS]" has both SAE and PSK and becomes
    // WPA2_WPA3. EAP is checked first, so enterprise networks that also list PSK stay ENTERPRISE.
    // A bare "[ESS]" or a blank string means OPEN.
    return when {
        "EAP" in value || "IEEE8021X" in value -> WifiSecurity.ENTERPRISE
        "WEP" in value -> WifiSecurity.WEP
        "SAE" in value && "PSK" in value -> WifiSecurity.WPA2_WPA3
        "SAE" in value -> WifiSecurity.WPA3
        "PSK" in value -> WifiSecurity.WPA2
        "OWE" in value -> WifiSecurity.OWE
        value.isBlank() || "ESS" in value -> WifiSecurity.OPEN
        else -> WifiSecurity.UNKNOWN
    }
}

/**
 * Thresholds are in MHz: 2412 maps to 2.4 GHz, 5180 to 5 GHz and 5955 to 6 GHz; zero or negative
 * means the frequency is unknown.
 */
internal fun frequencyBand(frequency: Int): String = when {
    frequency >= 5925 -> "6 GHz"
    frequency >= 4900 -> "5 GHz"
    frequency > 0 -> "2.4 GHz"
    else -> "未知频段"
}

/**
 * Turns dBm into 1 to 4 bars, e.g. -60 fails the -55 check and passes -67, giving 3.
 */
internal fun signalStrength(level: Int): Int = when {
    level >= -55 -> 4
    level >= -67 -> 3
    level >= -75 -> 2
    else -> 1
}

/**
 * Null becomes empty. After trimming, at most one leading and one trailing quote are removed.
 */
internal fun String?.cleanSsid(): String = orEmpty().trim().removePrefix("\"").removeSuffix("\"")

/**
 * Escapes embedded quotes and then wraps the text, e.g. ab"c becomes "ab\"c".
 */
internal fun String.quoted(): String = "\"${replace("\"", "\\\"")}\""
