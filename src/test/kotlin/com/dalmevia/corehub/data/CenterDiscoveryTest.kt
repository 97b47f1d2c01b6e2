/*
 * Checks CenterDiscovery through Robolectric's NsdManager shadow by playing both NSD callbacks by
 * hand. Each name is reported found, the main looper is idled, the registered resolve listener
 * gets a resolved record, and the looper is idled again so the result reaches onFound. Both
 * records carry the same center_id, so only one CenterEndpoint may come out. stop must then
 * unregister the discovery listener.
 */
package com.dalmevia.corehub.data

import android.app.Application
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.net.InetAddress
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CenterDiscoveryTest {
    @Test
    fun foundServicesAreResolvedIntoEndpointsOnce() {
        val app: Application = ApplicationProvider.getApplicationContext()
        val nsd = shadowOf(app.getSystemService(NsdManager::class.java))
        val found = mutableListOf<CenterEndpoint>()
        val discovery = CenterDiscovery(app)
        discovery.start(onFound = { found += it }, onError = { throw AssertionError(it) })
        // start must have registered exactly one discovery listener for the center service type;
        // single() fails otherwise.
        val listener = nsd.getDiscoveryListeners(CENTER_SERVICE_TYPE)!!.single()
        // The same center announced under two names is delivered once.
        listOf("Hall hub", "Hall hub (2)").forEach { name ->
            val info = NsdServiceInfo().apply { serviceName = name; serviceType = CENTER_SERVICE_TYPE }
            listener.onServiceFound(info)
            // Idling runs work posted to the main looper before the resolve listener is looked up.
            shadowOf(Looper.getMainLooper()).idle()
            val resolved = NsdServiceInfo().apply {
                serviceName = name; serviceType = CENTER_SERVICE_TYPE
                host = InetAddress.getByName("127.0.0.1"); port = 18081
                // Both names resolve to the same center_id, which is what makes the second one a
                // duplicate.
                setAttribute("center_id", "hub-1"); setAttribute("site_name", "Home")
            }
            nsd.getResolveListeners(info)!!.single().onServiceResolved(resolved)
            shadowOf(Looper.getMainLooper()).idle()
        }
        // The endpoint URL is built from the resolved host and port with the /api path, and
        // appears once.
        assertEquals(listOf("http://127.0.0.1:18081/api"), found.map { it.apiBaseUrl })
        assertEquals("Home", found.single().siteName)
        discovery.stop()
        // After stop, no discovery listener remains registered for the type.
        assertTrue(nsd.getDiscoveryListeners(CENTER_SERVICE_TYPE).isNullOrEmpty())
        discovery.close()
    }
}
