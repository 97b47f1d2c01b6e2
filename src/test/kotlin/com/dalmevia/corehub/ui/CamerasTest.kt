/*
 * Drives the cameras page and live view through MainActivity. StandInCamera records every RTSP
 * request, so tests assert on DESCRIBE requests (a player opening a URL) and SETUP transports.
 * setUpHome registers, saves Wi-Fi, binds and signs in to the center, waits for sync and reopens
 * the app. The tests cover transport fallback after a TCP refusal, adding and editing a local
 * camera, gateway discovery, and a refused save after another client changed a camera.
 */
package com.dalmevia.corehub.ui

import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.widget.EditText
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.core.view.children
import com.dalmevia.corehub.PHONE_SCREEN
import com.dalmevia.corehub.appRule
import com.dalmevia.corehub.data.CenterClient
import com.dalmevia.corehub.data.CenterProfile
import com.dalmevia.corehub.registerAccount
import com.dalmevia.corehub.reopen
import com.dalmevia.corehub.store
import com.dalmevia.corehub.stubs.StandInCamera
import com.dalmevia.corehub.stubs.StandInCenter
import com.dalmevia.corehub.waitFor
import com.dalmevia.corehub.waitForText
import com.dalmevia.corehub.waitUntilSynced
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

// The cameras page and the live view, through MainActivity on the stand-in center's seed, whose
// stream addresses point at a stand-in camera.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = PHONE_SCREEN)
class CamerasTest {
    /**
     * The camera starts first because the center needs its base URL for the seed's stream
     * addresses.
     */
    private val camera = StandInCamera.start()
    private val center = StandInCenter.start(File(StandInCenter.DEFAULT_SEED_PATH), "operator", "center-pass", rtspBase = camera.baseUrl)

    @get:Rule val compose = appRule()

    @After fun stopStandIns() {
        center.stop()
        camera.close()
    }

    /** As AppTestSupport's setUpHome, with this test's center (its cameras on the stand-in camera). */
    private fun setUpHome() {
        compose.registerAccount()
        compose.store.saveWifi("UIHS-Home")
        check(compose.store.bindCenter(CenterProfile(id = "", name = "", address = "", apiBaseUrl = center.baseUrl), activate = true))
        // "pending" stands for no reply yet, since null means success.
        var result: String? = "pending"
        compose.store.authenticateCenter("operator", "center-pass") { result = it }
        compose.waitFor("center sign-in") { result != "pending" }
        // A non-null result is the sign-in error message.
        check(result == null) { "center sign-in failed: $result" }
        compose.waitUntilSynced()
        // Reopening after sync puts the test on the home screen with the center's data.
        compose.reopen()
    }

    /**
     * A DESCRIBE for the exact URL shows that a player opened that stream.
     */
    private fun describedAt(url: String) = camera.requests.any { it.method == "DESCRIBE" && it.uri == url }

    /** Through the home deck's camera button. */
    private fun openCameras() {
        compose.onNodeWithText("◎").performClick()
        compose.waitForText("CAMERAS")
    }

    /** Types into the open dialog's address field (a platform EditText). */
    private fun typeAddress(address: String) {
        compose.waitForIdle()
        // Depth-first search for the first EditText under a view.
        fun find(view: View): EditText? = view as? EditText ?: (view as? ViewGroup)?.children?.firstNotNullOfOrNull(::find)
        val windows = WindowManagerGlobal.getInstance()
        // Every window root is searched because the dialog has its own window; checkNotNull fails
        // when no field is found.
        checkNotNull(windows.viewRootNames.firstNotNullOfOrNull { find(windows.getRootView(it)) }).setText(address)
        compose.waitForIdle()
    }

    @Test
    fun livePreviewPlaysAndARefusedTransportIsSwitched() {
        setUpHome()
        val store = compose.store
        // The home preview shows the selected controller's first camera.
        val homeCamera = store.cameras.first { it.controllerId == store.selectedControllerId }
        compose.waitForText("实时")
        assertTrue(describedAt(homeCamera.rtspUrl))

        // The camera now refuses RTP over TCP, which the seed's first camera asks for.
        camera.refused = setOf(StandInCamera.Transport.TCP)
        openCameras()
        // Scrolls each camera's name into view in turn in the scrollable list.
        store.cameras.forEach { compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(it.name)) }
        compose.waitForText("视频连接失败")
        // Retrying must switch transport: the last two SETUPs go TCP then UDP.
        compose.onNodeWithText("切换连接方式重试").performClick()
        compose.waitForText("实时")
        val setups = camera.requests.filter { it.method == "SETUP" }.map { it.transport }
        assertEquals(listOf(StandInCamera.Transport.TCP, StandInCamera.Transport.UDP), setups.takeLast(2))
    }

    @Test
    fun localCameraAddedAndEditedDiscoveryAndStaleVersion() {
        setUpHome()
        val store = compose.store
        openCameras()

        compose.onNodeWithText("+ 添加").performClick()
        typeAddress("${camera.baseUrl}/bay")
        // Picks automatic transport, which stores forceTcp as false.
        compose.onNodeWithText("自动（UDP 优先）").performClick()
        compose.onNodeWithText("添加").performClick()
        compose.waitFor("local camera playing") { describedAt("${camera.baseUrl}/bay") }
        // The local camera is the only one with a blank version; the center's cameras all carry
        // one.
        val local = store.cameras.single { it.version.isBlank() }
        assertEquals(false, local.forceTcp)
        compose.waitForText(local.name)
        compose.waitForText("实时")

        compose.onNodeWithText("编辑地址").performClick()
        typeAddress("${camera.baseUrl}/bay-2")
        compose.onNodeWithText("保存").performClick()
        compose.waitFor("edited camera playing") { describedAt("${camera.baseUrl}/bay-2") }
        // Editing keeps the camera's id and changes only its address.
        assertEquals("${camera.baseUrl}/bay-2", store.cameras.single { it.id == local.id }.rtspUrl)

        compose.onNodeWithText("+ 添加").performClick()
        compose.onNodeWithText("从网关发现摄像头").performClick()
        // Discovery offers one camera from the gateway.
        compose.waitForText("发现 1 个摄像头")
        val discovered = center.findCamera("cam-north-2")!!
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(discovered.getString("name")))

        // Another terminal changes the first camera; saving this phone's older copy is refused.
        val seedCamera = store.cameras.first { it.id == "cam-north-1" }
        // A separate CenterClient updates the camera, so the center's version moves past the one
        // the store holds.
        CenterClient(center.baseUrl, "operator", "center-pass").updateCamera(seedCamera, seedCamera.rtspUrl, false)
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(seedCamera.name))
        compose.onNodeWithText(seedCamera.name).performClick()
        compose.onNodeWithText("编辑地址").performClick()
        compose.onNodeWithText("保存").performClick()
        // Saving the older copy is refused with the refresh message.
        compose.waitForText("摄像头设置已更新，请刷新后重试")
    }
}
