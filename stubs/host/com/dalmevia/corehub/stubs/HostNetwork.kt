// Stands in for the phone's Wi-Fi radio and the home LAN around it, for the tests and the run
// command: whether Wi-Fi and location are on and the scan permission granted, the networks a scan
// finds, joining the network the app asks for as the phone's Wi-Fi stack would (connection info,
// the network callback; a wrong password or unknown network fails the request), the system's
// add-network panel answered as a person who presses save there (the same rules; a suggestion that
// does not fit is saved but not joined), and the center on the LAN announcing itself over mDNS as a
// `_uihs-home-center._tcp.` service.
// HostNetwork.apply(...) reads a small host settings file (stubs/host/host-settings.json) into
// Robolectric's ShadowWifiManager, ShadowLocationManager and ShadowConnectivityManager. Joining, the
// panel and the mDNS answers come from the three shadows below; a test or run enables them with
// @Config(shadows = [HostConnectivityManager::class, HostInstrumentation::class, HostNsdManager::class]).
// No LAN address is given to the joined network: the app's LAN port scan would otherwise probe
// addresses outside this machine.
package com.dalmevia.corehub.stubs

import android.Manifest
import android.app.Activity
import android.app.Instrumentation
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.NetworkRequest
import android.net.NetworkSpecifier
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.SupplicantState
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSpecifier
import android.net.wifi.WifiNetworkSuggestion
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.provider.Settings
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowConnectivityManager
import org.robolectric.shadows.ShadowInstrumentation
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowNsdManager
import org.robolectric.shadows.ShadowWifiInfo
import org.robolectric.shadows.WifiScanResultBuilder
import java.io.File
import java.net.InetAddress
import java.net.URL
import java.util.concurrent.Executor

object HostNetwork {
    val DEFAULT_SETTINGS = File("stubs/host/host-settings.json")

    private class WifiNetwork(
        val ssid: String,
        val bssid: String,
        val capabilities: String,
        val frequency: Int,
        val level: Int,
        val password: String,
        val hidden: Boolean,
    )

    internal class Service(val name: String, val type: String, val host: String, val port: Int, val attributes: Map<String, String>)

    private var networks: List<WifiNetwork> = emptyList()
    private val services = mutableListOf<Service>()

    fun readSettings(file: File = DEFAULT_SETTINGS): JSONObject = JSONObject(file.readText())

    /** Reads [file] and applies it; the center is announced at [centerBaseUrl] (the stand-in center's). */
    fun apply(file: File = DEFAULT_SETTINGS, centerBaseUrl: String? = null) = apply(readSettings(file), centerBaseUrl)

    fun apply(settings: JSONObject, centerBaseUrl: String? = null) {
        val app = RuntimeEnvironment.getApplication()
        val list = settings.optJSONArray("networks")
        networks = (0 until (list?.length() ?: 0)).map { index ->
            val item = list!!.getJSONObject(index)
            WifiNetwork(
                ssid = item.getString("ssid"),
                bssid = item.optString("bssid", "02:00:00:00:00:%02x".format(index + 1)),
                capabilities = item.optString("capabilities", "[ESS]"),
                frequency = item.optInt("frequency", 2412),
                level = item.optInt("level", -60),
                password = item.optString("password", ""),
                hidden = item.optBoolean("hidden", false),
            )
        }

        val wifiEnabled = settings.optBoolean("wifiEnabled", true)
        val wifi = shadowOf(app.getSystemService(WifiManager::class.java))
        wifi.setWifiState(if (wifiEnabled) WifiManager.WIFI_STATE_ENABLED else WifiManager.WIFI_STATE_DISABLED)
        wifi.setScanResults(
            if (!wifiEnabled) emptyList()
            else networks.filterNot { it.hidden }.map {
                // WifiSsid.fromString reads quoted text as UTF-8 (unquoted means hex).
                WifiScanResultBuilder()
                    .setSsid("\"${it.ssid}\"")
                    .setBssid(it.bssid)
                    .setCapabilities(it.capabilities)
                    .setFrequency(it.frequency)
                    .setRssi(it.level)
                    .build()
            }
        )
        shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(settings.optBoolean("locationEnabled", true))
        val permissions = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        if (settings.optBoolean("locationPermission", true)) shadowOf(app).grantPermissions(*permissions)
        else shadowOf(app).denyPermissions(*permissions)

        disconnect(app)
        val connected = settings.optString("connectedSsid", "")
        networks.firstOrNull { wifiEnabled && it.ssid == connected }?.let { connect(app, it, null) }

        services.clear()
        val center = settings.optJSONObject("center")
        if (center != null && centerBaseUrl != null) {
            val attributes = center.optJSONObject("attributes")
            announce(
                center.optString("serviceName", "UIHS Home Center"),
                centerBaseUrl,
                attributes?.keys()?.asSequence()?.associateWith { attributes.getString(it) }.orEmpty(),
            )
        }
    }

    /** Announces a center at [baseUrl] (e.g. http://127.0.0.1:port/api) with the given TXT attributes. */
    private fun announce(serviceName: String, baseUrl: String, attributes: Map<String, String> = emptyMap()) {
        val url = URL(baseUrl)
        val txt = linkedMapOf("scheme" to url.protocol, "path" to url.path.ifBlank { "/" }) + attributes
        services.removeAll { it.name == serviceName }
        services += Service(serviceName, SERVICE_TYPE, url.host, if (url.port > 0) url.port else url.defaultPort, txt)
    }

    internal fun servicesOf(type: String): List<Service> = services.filter { it.type.trimEnd('.') == type.trimEnd('.') }

    internal fun service(name: String?): Service? = services.firstOrNull { it.name == name }

    // The app's specifier request: joined when the name and passphrase fit a network in range.
    internal fun requested(request: NetworkRequest, callback: ConnectivityManager.NetworkCallback, handler: Handler?) {
        val specifier = request.networkSpecifier as? WifiNetworkSpecifier ?: return
        // The app's network is joined at once, with no approval dialog as Android shows for a
        // specifier request, and the pattern's text is compared as an exact name: a prefix pattern
        // fits only a network of exactly that name, and a BSSID the specifier asks for is never
        // checked, whereas Android matches prefixes and BSSIDs.
        if (!join(specifier.ssidPatternMatcher.path, specifier.wifiConfiguration.preSharedKey, specifier)) {
            (handler ?: Handler(Looper.getMainLooper())).post { callback.onUnavailable() }
        }
    }

    // The add-network panel: the person presses save, and the phone joins a suggestion that fits.
    internal fun started(intent: Intent) {
        if (intent.action != Settings.ACTION_WIFI_ADD_NETWORKS) return
        val suggestions = intent.getParcelableArrayListExtra(Settings.EXTRA_WIFI_NETWORK_LIST, WifiNetworkSuggestion::class.java).orEmpty()
        // Only the first suggestion that fits is joined, and the rest are not tried. The join is
        // posted to the main looper, so it happens after the activity start returns.
        Handler(Looper.getMainLooper()).post { suggestions.any { join(it.ssid, it.passphrase, null) } }
    }

    private fun join(ssid: String?, passphrase: String?, specifier: NetworkSpecifier?): Boolean {
        val app = RuntimeEnvironment.getApplication()
        val key = passphrase.orEmpty().removeSurrounding("\"")
        // Only the name and password are compared, never the capabilities against the security the
        // request asks for, so a security mismatch never makes a join fail here, unlike Android.
        val network = networks.firstOrNull { it.ssid == ssid?.removeSurrounding("\"") && it.password == key }
        if (network == null || !app.getSystemService(WifiManager::class.java)!!.isWifiEnabled) return false
        connect(app, network, specifier)
        return true
    }

    private fun connect(app: Context, network: WifiNetwork, specifier: NetworkSpecifier?) {
        val info = ShadowWifiInfo.newInstance()
        shadowOf(info).apply {
            setSSID(network.ssid)
            setBSSID(network.bssid)
            setRssi(network.level)
            setFrequency(network.frequency)
            setNetworkId(1)
            setSupplicantState(SupplicantState.COMPLETED)
        }
        shadowOf(app.getSystemService(WifiManager::class.java)).setConnectionInfo(info)
        val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        val connectedInfo = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
        connectivity.addNetwork(wifiNetwork, connectedInfo)
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_WIFI, connectedInfo)
        connectivity.setActiveNetworkInfo(connectedInfo)
        // Setting the capabilities calls back every matching request (onAvailable), as the system does.
        connectivity.setNetworkCapabilities(
            wifiNetwork,
            NetworkCapabilities.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_TRUSTED)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                .setNetworkSpecifier(specifier)
                .setTransportInfo(info)
                .build()
        )
    }

    private fun disconnect(app: Context) {
        shadowOf(app.getSystemService(WifiManager::class.java)).setConnectionInfo(ShadowWifiInfo.newInstance())
        val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        val disconnected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED)
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_WIFI, disconnected)
        connectivity.setActiveNetworkInfo(app.getSystemService(ConnectivityManager::class.java)!!.getNetworkInfo(ConnectivityManager.TYPE_MOBILE))
    }

    private const val SERVICE_TYPE = "_uihs-home-center._tcp."
    private val wifiNetwork: Network get() = ShadowNetwork.newInstance(ConnectivityManager.TYPE_WIFI)
}

/** Joins the requested Wi-Fi network (see [HostNetwork]) after registering the request as usual. */
@Implements(ConnectivityManager::class)
class HostConnectivityManager : ShadowConnectivityManager() {
    @Implementation
    override fun requestNetwork(request: NetworkRequest, networkCallback: ConnectivityManager.NetworkCallback, handler: Handler) {
        super.requestNetwork(request, networkCallback, handler)
        HostNetwork.requested(request, networkCallback, handler)
    }
}

/** Answers the activities the app starts that the phone itself shows: the add-network panel. */
@Implements(Instrumentation::class)
class HostInstrumentation : ShadowInstrumentation() {
    @Implementation
    override fun execStartActivity(who: Context, contextThread: IBinder?, token: IBinder?, target: Activity?, intent: Intent, requestCode: Int, options: Bundle?): Instrumentation.ActivityResult? {
        HostNetwork.started(intent)
        return super.execStartActivity(who, contextThread, token, target, intent, requestCode, options)
    }
}

/** Answers the app's NSD discovery and resolving with the services [HostNetwork] announces. */
@Implements(NsdManager::class)
class HostNsdManager : ShadowNsdManager() {
    private val main = Handler(Looper.getMainLooper())

    @Implementation(minSdk = Build.VERSION_CODES.TIRAMISU)
    override fun discoverServices(serviceType: String, protocolType: Int, network: Network?, executor: Executor, listener: NsdManager.DiscoveryListener) {
        super.discoverServices(serviceType, protocolType, network, executor, listener)
        // Every announced service of the type is found right after discovery starts, and
        // onServiceLost never comes, unlike mDNS, where answers arrive as devices on the network
        // reply.
        HostNetwork.servicesOf(serviceType).forEach { service ->
            val found = NsdServiceInfo().apply {
                serviceName = service.name
                this.serviceType = service.type
            }
            // Delivered only while the discovery still runs.
            main.post { if (getDiscoveryListeners(serviceType)?.contains(listener) == true) executor.execute { listener.onServiceFound(found) } }
        }
    }

    @Implementation
    override fun resolveService(serviceInfo: NsdServiceInfo, listener: NsdManager.ResolveListener) {
        super.resolveService(serviceInfo, listener)
        // The service is looked up by name only; the type in serviceInfo is not compared. A name
        // that was never announced fails with FAILURE_INTERNAL_ERROR on the main looper instead of
        // waiting for an mDNS answer.
        val service = HostNetwork.service(serviceInfo.serviceName)
        main.post {
            removeResolveListener(listener)
            if (service == null) {
                listener.onResolveFailed(serviceInfo, NsdManager.FAILURE_INTERNAL_ERROR)
                return@post
            }
            listener.onServiceResolved(NsdServiceInfo().apply {
                serviceName = service.name
                serviceType = service.type
                host = InetAddress.getByName(service.host)
                port = service.port
                service.attributes.forEach { (key, value) -> setAttribute(key, value) }
            })
        }
    }
}
