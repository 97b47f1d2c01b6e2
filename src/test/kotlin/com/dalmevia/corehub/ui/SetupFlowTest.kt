/*
 * Walks MainActivity through first-run setup and through gateway (center) management under
 * Robolectric. First-run setup covers choosing Wi-Fi, discovering and binding a gateway, and
 * signing in to it. The connectivity, instrumentation and NSD shadows stand in for the system.
 * HostNetwork.apply sets the network each test sees and must run before the screens read it. Given
 * centerBaseUrl, it also sets the CenterRule center that discovery offers. startFirstRun then
 * registers and reopens so the setup flow shows. Assertions read compose.store for what the UI
 * committed: the saved Wi-Fi, the active center and the bound centers.
 */
package com.dalmevia.corehub.ui

import android.net.ConnectivityManager
import android.os.Looper
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.dalmevia.corehub.CenterRule
import com.dalmevia.corehub.appRule
import com.dalmevia.corehub.data.CenterProfile
import com.dalmevia.corehub.data.WifiSetupManager
import com.dalmevia.corehub.data.manualWifiAccessPoint
import com.dalmevia.corehub.registerAccount
import com.dalmevia.corehub.reopen
import com.dalmevia.corehub.store
import com.dalmevia.corehub.stubs.HostConnectivityManager
import com.dalmevia.corehub.stubs.HostInstrumentation
import com.dalmevia.corehub.stubs.HostNetwork
import com.dalmevia.corehub.stubs.HostNsdManager
import com.dalmevia.corehub.waitForText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.net.InetAddress
import java.net.ServerSocket
import java.time.Duration

/** First-run setup (Wi-Fi, gateway discovery) and center management, through MainActivity. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [HostConnectivityManager::class, HostInstrumentation::class, HostNsdManager::class])
class SetupFlowTest {
    private val centerRule = CenterRule()
    private val compose = appRule()

    /**
     * The rules are plain fields chained here. The center rule wraps the compose rule, so the
     * center is up before the activity starts and is torn down after it.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(centerRule).around(compose)

    /**
     * A getter, read at each use, rather than a value captured when the test instance is built,
     * which is before the rules run.
     */
    private val center get() = centerRule.center

    /** Registered, then the app reopened: the first-run Wi-Fi setup shows. */
    private fun startFirstRun() {
        compose.registerAccount()
        compose.reopen()
    }

    @Test
    fun firstRunGoesFromWifiToAFilledHome() {
        // Applied before startFirstRun, so the first scan already lists Garage-Home and
        // Neighbour-6E.
        HostNetwork.apply(centerBaseUrl = center.baseUrl)
        startFirstRun()
        compose.waitForText("Garage-Home")
        compose.onNodeWithText("Neighbour-6E").assertExists()

        compose.onNodeWithText("Garage-Home").performClick()
        // garage-2468 is the password that joins Garage-Home; the system panel test relies on it
        // too.
        compose.onNodeWithText("Wi-Fi 密码").performTextInput("garage-2468")
        compose.onNodeWithText("连接").performClick()
        compose.waitForText("绑定家庭网关")
        // By the time 绑定家庭网关 shows, the store holds the joined network's name.
        assertEquals("Garage-Home", compose.store.wifiName)

        // NSD finds the stand-in center; binding it opens home, which asks for the gateway sign-in.
        compose.waitForText("UIHS Home Center")
        compose.onNodeWithText("UIHS Home Center").performClick()
        // "(1)" counts the selected gateways. The bound one becomes the active center, whose
        // apiBaseUrl must equal the CenterRule's baseUrl.
        compose.onNodeWithText("绑定所选网关（1）").performClick()
        compose.waitForText("网关需要重新认证 · 去认证")
        assertEquals(center.baseUrl, compose.store.activeCenter?.apiBaseUrl)

        compose.onNodeWithText("网关需要重新认证 · 去认证").performClick()
        compose.waitForText("凭据仅保存在内存中")
        // Credentials come from CenterRule. A wrong password gives 网关账号或密码不正确, as the management
        // test shows.
        compose.onNodeWithText("网关用户名").performTextInput(centerRule.username)
        compose.onNodeWithText("网关密码").performTextInput(centerRule.password)
        compose.onNodeWithText("登录").performClick()
        compose.waitForText("已连接")
        compose.onNodeWithText("返回").performClick()
        // 北侧车库 comes from the center's seed, so its appearance shows home loaded data after
        // sign-in.
        compose.waitForText("北侧车库")
    }

    @Test
    fun systemPanelJoinsOnlyWithTheRightPassword() {
        // No centerBaseUrl: this test stops once Wi-Fi is joined.
        HostNetwork.apply()
        startFirstRun()
        compose.waitForText("Garage-Home")
        compose.onNodeWithText("Garage-Home").performClick()
        compose.onNodeWithText("Wi-Fi 密码").performTextInput("wrong-pass")
        compose.onNodeWithText("通过系统面板保存").performClick()
        // Advances the main looper by 31 s at once. Any delayed wait for the connection expires,
        // and the saved-but-not-connected message can show without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        compose.waitForText("系统已保存该网络，但尚未连接，请在系统 Wi-Fi 页面确认连接状态")

        // The field still holds the wrong password; replacement swaps in the right one, and the
        // same button now joins.
        compose.onNodeWithText("Wi-Fi 密码").performTextReplacement("garage-2468")
        compose.onNodeWithText("通过系统面板保存").performClick()
        compose.waitForText("绑定家庭网关")
        compose.onNodeWithText("已连接 Garage-Home", substring = true).assertExists()
    }

    @Test
    fun aFailedDirectRequestLeavesNoBindingToTheOldNetwork() {
        HostNetwork.apply()
        val connectivity = compose.activity.getSystemService(ConnectivityManager::class.java)!!
        // The manager is driven without the UI. The last callback receives the error message.
        val manager = WifiSetupManager(compose.activity)
        manager.connectDirect(manualWifiAccessPoint("Garage-Home", open = false), "garage-2468", {}, {})
        // connectDirect reports through work posted to the main looper. Idling runs that work
        // before the checks.
        shadowOf(Looper.getMainLooper()).idle()
        // A successful join binds the process to the joined network.
        assertNotNull(connectivity.boundNetworkForProcess)
        var error: String? = null
        manager.connectDirect(manualWifiAccessPoint("Neighbour-6E", open = false), "wrong-pass", {}, { error = it })
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("系统未能连接到 Neighbour-6E，请确认密码或重新选择网络", error)
        // The failed join also drops the earlier binding, so the process isn't left on
        // Garage-Home's network.
        assertNull(connectivity.boundNetworkForProcess)
    }

    @Test
    fun withoutNetworkTheSetupSaysWhy() {
        // The settings from HostNetwork are changed with put and applied twice: Wi-Fi off, then on
        // and connected.
        val settings = HostNetwork.readSettings()
        HostNetwork.apply(settings.put("wifiEnabled", false))
        startFirstRun()
        compose.waitForText("Wi-Fi 尚未开启")

        // Wi-Fi on, the phone already on the home network, but no center announces itself and the
        // network has no LAN address for the port scan.
        HostNetwork.apply(settings.put("wifiEnabled", true).put("connectedSsid", "Garage-Home"))
        // Rescanning after apply is the step the test relies on for the screen to pick up the new
        // settings.
        compose.onNodeWithText("重新扫描").performClick()
        compose.waitForText("已连接")
        compose.onNodeWithText("Garage-Home").performClick()
        compose.onNodeWithText("使用此网络").performClick()
        compose.waitForText("绑定家庭网关")
        // Five seconds on the compose clock end the discovery wait without real waiting, so the
        // failure about the LAN address can show.
        compose.mainClock.advanceTimeBy(5_000)
        compose.waitForText("无法确定当前 Wi-Fi 的局域网地址")
    }

    @Test
    fun centerManagementRefusesBadInputAndSwitchesOnRemoval() {
        HostNetwork.apply(centerBaseUrl = center.baseUrl)
        compose.registerAccount()
        val store = compose.store
        // A saved Wi-Fi keeps setup from showing, so reopen lands on home with the bound centers.
        store.saveWifi("Garage-Home")
        // South answers nowhere (a free loopback port); north, the stand-in renamed by the user, is
        // bound by its URL alone, last and active.
        val freePort = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        val south = CenterProfile(id = "center:south", name = "南库网关", address = "", apiBaseUrl = "http://127.0.0.1:$freePort/api")
        val north = CenterProfile(id = "center:north", name = "北库网关", address = "", apiBaseUrl = center.baseUrl, customName = true)
        // && binds south first; if that returns false, north is never bound and the assertion
        // fails.
        assertTrue(store.bindCenter(south, activate = true) && store.bindCenter(north, activate = true))
        compose.reopen()
        compose.waitForText("网关需要重新认证 · 去认证")
        compose.onNodeWithText("网关需要重新认证 · 去认证").performClick()

        compose.waitForText("凭据仅保存在内存中")
        compose.onNodeWithText("网关用户名").performTextInput(centerRule.username)
        // Right username, wrong password: the error shows in the dialog, which stays open until
        // 取消.
        compose.onNodeWithText("网关密码").performTextInput("wrong-password")
        compose.onNodeWithText("登录").performClick()
        compose.waitForText("网关账号或密码不正确")
        compose.onNodeWithText("取消").performClick()

        // Discovery here finds north again: it takes the announced site and serial, keeps its name.
        compose.waitForText("Maple Court · 北库网关")
        assertEquals("UHC-0001", store.activeCenter?.serial)

        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("手动添加网关"))
        compose.onNodeWithText("手动添加网关").performClick()
        // 300 exceeds 255 in the last octet, so the address is refused and no center is added: the
        // count stays 2.
        compose.onNodeWithText("网关 IP 地址").performTextInput("192.168.1.300")
        compose.onNodeWithText("添加").performClick()
        compose.waitForText("请输入有效的 IPv4 地址，例如 192.168.1.20")
        assertEquals(2, store.centers.size)
        compose.onNodeWithText("取消").performClick()

        compose.onNode(hasScrollToIndexAction()).performScrollToIndex(0)
        // Index 0 after scrolling to the top: the first 重命名 in the list.
        compose.onAllNodesWithText("重命名")[0].performScrollTo().performClick()
        // One character, under the two the error requires.
        compose.onNodeWithText("网关名称").performTextReplacement("A")
        compose.onNodeWithText("保存").performClick()
        compose.waitForText("名称至少需要 2 个字符")
        compose.onNodeWithText("取消").performClick()

        // The active center (north, listed first) is removed: south takes over.
        compose.onAllNodesWithText("移除")[0].performScrollTo().performClick()
        compose.onNodeWithText("确认移除").performClick()
        compose.waitForText("已移除 Maple Court · 北库网关，并切换到 南库网关")
        // After removal, the active id moves to the only center left, and the list holds just
        // south.
        assertEquals("center:south", store.activeCenterId)
        assertEquals(listOf("center:south"), store.centers.map { it.id })
    }
}
