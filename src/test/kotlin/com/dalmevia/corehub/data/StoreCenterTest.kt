/*
 * Binds the store built by UIHSStoreViewModel to a StandInCenter and exercises it end to end. It
 * registers a local account, binds the center, waits out the connection check and signs in to the
 * center. It then checks that sync filled controllers, scenes, vehicles, cameras and activities,
 * that an added vehicle reaches the center, and that a scene run ends COMPLETED. All store calls
 * are asynchronous, so waitFor steps the main looper and reply waits for a callback's result.
 */
package com.dalmevia.corehub.data

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.dalmevia.corehub.model.ExecutionStatus
import com.dalmevia.corehub.model.SceneId
import com.dalmevia.corehub.model.VehicleType
import com.dalmevia.corehub.stubs.StandInCenter
import com.dalmevia.corehub.stubs.StandInKeystore
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The store as the app makes it, bound to the stand-in center and signed in to it. */
@RunWith(RobolectricTestRunner::class)
class StoreCenterTest {
    /**
     * Built per test instance, so each test starts from the seed state.
     */
    private val center = StandInCenter.start(File(StandInCenter.DEFAULT_SEED_PATH), "owner", "owner-pass")

    @After
    fun stopCenter() = center.stop()

    /** Runs the main looper (and its clock) until [done] holds. */
    private fun waitFor(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 30_000
        while (!done()) {
            // Gives up after 30 s of real time with an IllegalStateException.
            check(System.currentTimeMillis() < deadline) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            // The short sleep gives background network threads time to deliver before the next
            // check.
            Thread.sleep(5)
        }
    }

    private fun reply(start: ((String?) -> Unit) -> Unit): String? {
        // The array tells a null reply (success) apart from no reply yet.
        var result: Array<String?>? = null
        start { result = arrayOf(it) }
        waitFor { result != null }
        return result!!.single()
    }

    @Test
    fun bindsSignsInSyncsAddsVehiclesAndRunsScenes() {
        StandInKeystore.install()
        val store = UIHSStoreViewModel(ApplicationProvider.getApplicationContext<Application>()).store!!
        assertNull(reply { store.registerUserAsync("Ann", "ann@example.com", "secret12", "secret12", it) })
        // Only the API URL is given; activate makes it the current center.
        assertTrue(store.bindCenter(CenterProfile(id = "", name = "", address = "", apiBaseUrl = center.baseUrl), activate = true))
        // centerAuthRequired is read only after the first check has finished.
        waitFor { !store.centerChecking }
        // No gateway credentials yet: the store asks for them.
        assertTrue(store.centerAuthRequired)

        assertEquals("网关账号或密码不正确", reply { store.authenticateCenter("owner", "wrong-pass", it) })
        assertTrue(store.centerAuthRequired)
        assertNull(reply { store.authenticateCenter("owner", "owner-pass", it) })
        assertTrue(store.centerConnected && !store.centerAuthRequired)
        // Controllers arrive in seed order once sign-in completes.
        assertEquals(listOf("g-north", "g-south"), store.controllers.map { it.id })
        assertTrue(store.scenes.isNotEmpty() && store.vehicles.isNotEmpty())
        assertTrue(store.cameras.isNotEmpty() && store.activities.isNotEmpty())

        // A null reply means the center accepted the vehicle, which findVehicle then confirms.
        assertNull(reply { store.addVehicle("浙C·24680", "访客", VehicleType.VISITOR, store.todayIso(), it) })
        assertNotNull(center.findVehicle("浙C·24680"))

        // runScene returns at once; its progress is read from executions, keyed by controller id.
        store.runScene("g-north", SceneId.ARRIVAL)
        waitFor { store.executions["g-north"]?.status == ExecutionStatus.COMPLETED }
        assertTrue(center.runs.isNotEmpty())
    }
}
