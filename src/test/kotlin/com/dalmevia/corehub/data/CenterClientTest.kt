/*
 * Runs HttpCenterRepository against a StandInCenter started from the seed file. It checks that
 * wrong credentials surface as a CenterApiException, and that a signed-in bootstrap returns the
 * seed's garages, vehicles, cameras, scenes and activities in seed order. It also checks that a
 * scene patch sent with an old version is refused. expectApiError turns a thrown
 * CenterApiException into a value the assertions can read.
 */
package com.dalmevia.corehub.data

import com.dalmevia.corehub.model.SceneId
import com.dalmevia.corehub.stubs.StandInCenter
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CenterClientTest {
    private val seedFile = File(StandInCenter.DEFAULT_SEED_PATH)
    /**
     * Started in a field initializer, and JUnit builds a new instance per test, so each test gets
     * its own center with the seed state; stopCenter shuts it down after the test.
     */
    private val center = StandInCenter.start(seedFile, "owner", "owner-pass")

    @After
    fun stopCenter() = center.stop()

    @Test
    fun signsInReadsTheHomeAndRefusesStaleSceneVersions() {
        val repository = HttpCenterRepository(center.baseUrl, "owner", "wrong-pass")
        // Both hold with the wrong password: neither needs a sign-in, so the bad credentials show
        // up only at bootstrap.
        assertTrue(repository.configured)
        assertTrue(repository.health())
        val refused = expectApiError { repository.bootstrap() }
        // The codes and status the store reads as "sign in to the center again".
        assertEquals("invalid_credentials", refused.errorCode)
        assertEquals(401, refused.statusCode)

        // Credentials are swapped on the same repository; no new instance is needed to retry.
        repository.setCredentials("owner", "owner-pass")
        val snapshot = repository.bootstrap()
        val seed = JSONObject(seedFile.readText())
        // Reads one string field from every object of a named seed array, in array order, so each
        // comparison below also checks that bootstrap keeps the seed's order.
        fun seedValues(list: String, field: String) =
            seed.getJSONArray(list).let { array -> (0 until array.length()).map { array.getJSONObject(it).getString(field) } }
        assertEquals(seedValues("garages", "id"), snapshot.controllers.map { it.id })
        assertEquals(seedValues("vehicles", "plate_number"), snapshot.vehicles.map { it.plateNumber })
        // The seed's rtsp_uri field arrives in the model as rtspUrl.
        assertEquals(seedValues("cameras", "rtsp_uri"), snapshot.cameras.map { it.rtspUrl })
        assertEquals(seedValues("scenes", "id").size, snapshot.scenes.size)
        // The snapshot may hold fewer activities than the seed; it must match the seed's first ids
        // in order. For example, 3 activities must equal the first 3 seed ids.
        assertEquals(seedValues("activities", "id").take(snapshot.activities.size), snapshot.activities.map { it.id })

        // Takes the first ARRIVAL scene with vehicleAccess set.
        val arrival = snapshot.scenes.first { it.id == SceneId.ARRIVAL && it.vehicleAccess }
        val updated = repository.patchScene(arrival, mapOf("light_level" to "60"))
        assertTrue(updated.version != arrival.version)
        // `arrival` still carries the version from before the first patch, so the center refuses
        // it.
        val stale = expectApiError { repository.patchScene(arrival, mapOf("light_level" to "10")) }
        assertEquals("scene_version_conflict", stale.errorCode)
        // The center still holds the first patch's value, so the refused patch changed nothing.
        assertEquals("60", center.sceneParameters(arrival.controllerId, arrival.apiId)["light_level"])
    }

    /**
     * Other exception types propagate. If the block returns normally, fail throws; the trailing
     * throw only satisfies Kotlin, which cannot see that fail never returns.
     */
    private fun expectApiError(block: () -> Unit): CenterApiException {
        try {
            block()
        } catch (error: CenterApiException) {
            return error
        }
        fail("expected a CenterApiException")
        throw AssertionError()
    }
}
