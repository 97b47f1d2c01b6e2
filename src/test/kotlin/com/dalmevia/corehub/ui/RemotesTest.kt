/*
 * UI tests of the remotes screen against CenterRule's center. They cover creating, learning,
 * pressing, cancelling and deleting an IR remote, AC temperature and RF capture, and adding from
 * the catalog with a key test and a read-only library. Assertions read both the store and the
 * center (findRemote, transmits, ac_state), so each step is checked on both sides. The helpers
 * handle dialogs that repeat on-screen text, catalog rows disabled during loading, and controls
 * hidden under the bottom bar.
 */
package com.dalmevia.corehub.ui

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import com.dalmevia.corehub.CenterRule
import com.dalmevia.corehub.appRule
import com.dalmevia.corehub.setUpHome
import com.dalmevia.corehub.store
import com.dalmevia.corehub.waitFor
import com.dalmevia.corehub.waitForText
import org.json.JSONObject
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RemotesTest {
    /**
     * Lower order is the outer rule, so the center is up before appRule starts the app and is
     * stopped after it.
     */
    @get:Rule(order = 0)
    val centerRule = CenterRule()

    @get:Rule(order = 1)
    val compose = appRule()

    /**
     * Read on each use, inside the test body, after the rules have applied.
     */
    private val center get() = centerRule.center

    /** Home set up on the stand-in, then Devices → 遥控器, with the library loaded. */
    private fun openRemotes() {
        compose.setUpHome(centerRule)
        compose.onNodeWithText("空间").performClick()
        compose.onNodeWithText("遥控器").performClick()
        // Waits until the library has remotes and no load is running.
        compose.waitFor("remote library") { compose.store.irLibrary.remotes.isNotEmpty() && !compose.store.irLibraryLoading }
    }

    /**
     * Targets the editable field whose text includes the label.
     */
    private fun type(label: String, value: String) =
        compose.onNode(hasSetTextAction() and hasText(label)).performTextReplacement(value)

    /** A node inside the open dialog, where the screen behind may show the same text. */
    private fun inDialog(text: String) = compose.onNode(hasText(text) and hasAnyAncestor(isDialog()))

    private fun clickInDialog(text: String) = inDialog(text).performClick()

    /**
     * The catalog dialog keeps the last lists while it loads the next, with its rows disabled:
     * waits for the control to be enabled, then scrolls it into view and clicks it.
     */
    private fun clickInCatalog(text: String) {
        val control = hasText(text) and hasAnyAncestor(isDialog()) and isEnabled()
        compose.waitFor("\"$text\" enabled") { compose.onAllNodes(control).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(control).performScrollTo().performClick()
    }

    /**
     * Scrolls the screen to a control and clicks it through its click action: on the small test
     * screen a control scrolled just into view can sit under the bottom bar.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performSemanticsAction(SemanticsActions.OnClick)

    private fun buttonKeys(remoteId: String): Map<String, Boolean> {
        // A missing remote gives an empty map; otherwise each button key maps to its has_signal
        // flag.
        val buttons = center.findRemote(remoteId)?.optJSONArray("buttons") ?: return emptyMap()
        return (0 until buttons.length()).map { buttons.getJSONObject(it) }
            .associate { it.getString("key") to it.optBoolean("has_signal") }
    }

    @Test
    fun createLearnPressCancelAndDeleteAnIrRemote() {
        openRemotes()
        click("新建遥控器")
        type("名称", "书房电视")
        type("品牌", "Sony")
        clickInDialog("创建")
        compose.waitFor("remote created") { compose.store.irLibrary.remotes.any { it.name == "书房电视" } }
        val id = compose.store.irLibrary.remotes.first { it.name == "书房电视" }.id

        // A key name the rules refuse never reaches the center.
        click("学习新按键")
        // "Power Key" breaks the key-name rule, so the error shows and nothing is sent.
        type("内部名称", "Power Key")
        type("按键名称", "电源")
        clickInDialog("开始学习")
        compose.waitForText("内部名称须为 1–32 位小写字母、数字或下划线")
        type("内部名称", "power")
        clickInDialog("开始学习")
        // Learning has ended when the center marks the key as having a signal and the session is
        // gone.
        compose.waitFor("power learned") { buttonKeys(id)["power"] == true && compose.store.irLearningSession == null }

        click("电源")
        // The center records transmits as "remoteId:key".
        compose.waitFor("power transmitted") { "$id:power" in center.transmits }

        // A learning in progress ends on cancel, and its key is not stored.
        center.learnDelayMs = 30_000
        click("学习新按键")
        type("内部名称", "mute")
        type("按键名称", "静音")
        clickInDialog("开始学习")
        clickInDialog("取消学习")
        compose.waitFor("learning cancelled") { compose.store.irLearningSession == null }
        assertFalse("mute" in buttonKeys(id))

        click("删除遥控器")
        clickInDialog("确认删除")
        compose.waitFor("remote deleted") { center.findRemote(id) == null && compose.store.irLibrary.remotes.none { it.id == id } }
    }

    @Test
    fun acTemperatureAndRfCapture() {
        openRemotes()
        click("车库空调")
        compose.waitForText("26°C")
        click("+")
        // The seeded AC starts at 26; one press of + sends 27 to the center's ac_state.
        compose.waitFor("ac state sent") { acState("remote-ac").getInt("temperature") == 27 }
        compose.waitForText("27°C")

        // The RF signal waits for its modulation and rate; a rate of 0 is refused before the center.
        click("庭院大门")
        click("学习新按键")
        type("内部名称", "light")
        type("按键名称", "灯光")
        clickInDialog("开始学习")
        // The RF capture waits for modulation and rate; a rate of 0 is refused in the app and
        // nothing is stored.
        compose.waitForText("补全射频参数")
        type("速率 (bps)", "0")
        clickInDialog("保存")
        compose.waitForText("射频速率必须为 1–65535")
        assertFalse("light" in buttonKeys("remote-gate"))

        // With FSK chosen and a rate of 9600 in range, the key saves.
        clickInDialog("FSK")
        type("速率 (bps)", "9600")
        clickInDialog("保存")
        compose.waitFor("rf key saved") { buttonKeys("remote-gate")["light"] == true && compose.store.pendingRfCapture == null }
    }

    @Test
    fun addFromCatalogWithKeyTestAndReadOnlyLibrary() {
        openRemotes()
        click("红外码库")
        // Category, brand and model, then add and test.
        clickInCatalog("电视")
        clickInCatalog("Sony")
        clickInCatalog("KD-55X80")
        clickInCatalog("添加并测试")
        compose.waitForText("设备有反应吗？")
        val added = compose.store.irLibrary.remotes.first { it.name == "KD-55X80" }
        // A remote added from the catalog is marked catalogBound.
        assertTrue(added.catalogBound)
        clickInCatalog("电源")
        compose.waitFor("catalog key tested") { "${added.id}:power" in center.transmits }
        clickInCatalog("有反应 · 完成")
        compose.waitFor("dialog closed") { compose.onAllNodes(isDialog()).fetchSemanticsNodes().isEmpty() }

        // A read-only library refuses creation in the app, before any request.
        center.libraryWritable = false
        // 刷新 is off while the key test's transmit is still in flight.
        compose.waitFor("remotes idle") { !compose.store.irRemoteBusy && !compose.store.irLibraryLoading }
        // Refresh picks up the library's new read-only flag.
        click("刷新")
        compose.waitFor("read-only library") { !compose.store.irLibrary.writable && !compose.store.irLibraryLoading }
        click("新建遥控器")
        type("名称", "车库灯")
        clickInDialog("创建")
        compose.waitFor("refusal shown") { compose.store.irRemoteError == "遥控器库为只读" }
        inDialog("遥控器库为只读").assertExists()
        // No remote was created.
        assertNull(compose.store.irLibrary.remotes.firstOrNull { it.name == "车库灯" })
    }

    /**
     * The center's AC state for a remote; `!!` fails if the remote is gone.
     */
    private fun acState(remoteId: String): JSONObject = center.findRemote(remoteId)!!.getJSONObject("ac_state")
}
