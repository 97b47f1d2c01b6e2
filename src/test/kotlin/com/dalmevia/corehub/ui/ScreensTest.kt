/*
 * Drives MainActivity under Robolectric by clicking visible labels, then checks both the screen
 * and compose.store, whose fields the assertions read directly. Three tests start from setUpHome
 * on the CenterRule's center. The devices test without a space registers an account instead and
 * binds a center on a port nothing listens on. UI actions reach the center asynchronously, so the
 * tests never assert at once. They poll with waitFor or waitForText until a store field or a node
 * count changes.
 */
package com.dalmevia.corehub.ui

import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.dalmevia.corehub.CenterRule
import com.dalmevia.corehub.appRule
import com.dalmevia.corehub.data.CenterProfile
import com.dalmevia.corehub.model.ExecutionStatus
import com.dalmevia.corehub.registerAccount
import com.dalmevia.corehub.reopen
import com.dalmevia.corehub.setUpHome
import com.dalmevia.corehub.store
import com.dalmevia.corehub.waitForText
import com.dalmevia.corehub.waitFor
import com.dalmevia.corehub.waitUntilSynced
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.net.InetAddress
import java.net.ServerSocket

// The devices, scenes, activity log and me tabs, through MainActivity on the stand-in center's seed.
@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    /**
     * The center that setUpHome is given in three tests.
     * devicesTabWithoutSpaceLeadsToCenterManagement never uses it and binds a center of its own.
     */
    @get:Rule val center = CenterRule()
    // Robolectric's default width: at a wider one, a dialog holding a text field never gets idle
    // (robolectric#8460), and these screens edit in dialogs.
    @get:Rule val compose = appRule().also { RuntimeEnvironment.setQualifiers("w320dp-h914dp") }

    @Test
    fun devicesAndScenes() {
        compose.setUpHome(center)
        // The garage is the store's first controller. Selecting it by id ties every later lookup
        // in scenes and executions to garage.id.
        val garage = compose.store.controllers.first()
        compose.store.selectController(garage.id)

        compose.onNodeWithText("空间").performClick()
        // Waits for each port name in turn, so every port of the selected garage must show on 空间.
        garage.ports.forEach { compose.waitForText(it.name) }

        // A run advances to completion, then is cleared.
        compose.onNodeWithText("生活").performClick()
        // Read before any edit, so scene.parameters still holds the seed values that the edit
        // below appends to.
        val scene = compose.store.scenes.first { it.controllerId == garage.id }
        // Index 0 takes the first 运行 button on the tab. The waits that follow read the selected
        // garage's execution.
        compose.onAllNodesWithText("运行")[0].performClick()
        // A longer time-out than the other waits, because the run has to advance through its steps
        // before 执行完成 shows.
        compose.waitForText("执行完成", timeoutMs = 30_000)
        compose.onNodeWithText("清除记录").performClick()
        // fetchSemanticsNodes returns an empty list rather than failing. That lets it serve as a
        // condition that waitFor polls.
        compose.waitFor("run cleared") { compose.onAllNodesWithText("执行完成").fetchSemanticsNodes().isEmpty() }

        // Stopping once the center has the run reports the manual state.
        compose.onAllNodesWithText("运行")[0].performClick()
        // 停止后续步骤 is pressed only after the store's execution for the garage carries a runId.
        compose.waitFor("run confirmed") { compose.store.executions[garage.id]?.runId != null }
        compose.onNodeWithText("停止后续步骤").performClick()
        compose.waitForText("已转为手动操作")
        // The label alone isn't enough. The store's execution for the garage must also carry
        // MANUAL.
        assertEquals(ExecutionStatus.MANUAL, compose.store.executions[garage.id]?.status)
        // Cleared so the parameter section starts without a finished execution on screen.
        compose.onNodeWithText("清除记录").performClick()

        // An edited parameter comes back from the center on the next sync.
        val key = scene.parameters.keys.first()
        // Appending "1" always gives a value different from the seed (e.g. 30 becomes 301).
        // Without that, the save wait could pass on the old value.
        val edited = scene.parameters.getValue(key) + "1"
        compose.onAllNodesWithText("调整参数")[0].performClick()
        // The dialog's field is found by the parameter key as its label. Replacement clears the
        // old text first.
        compose.onNodeWithText(key).performTextReplacement(edited)
        compose.onNodeWithText("保存").performClick()
        // The lookup pins both id and controllerId, as the scene at the top was also picked by
        // controller.
        compose.waitFor("parameter saved") { compose.store.scenes.first { it.id == scene.id && it.controllerId == garage.id }.parameters[key] == edited }
        var synced: Boolean? = null
        // synced stays null until the callback fires. The wait needs only that it fired, not that
        // it reported true.
        compose.store.refreshFromCenter(false) { synced = it }
        compose.waitFor("sync") { synced != null }
        // Substring match, since the pair "key value" is only part of the node's text.
        compose.waitFor("edited parameter shown") { compose.onAllNodesWithText("$key $edited", substring = true).fetchSemanticsNodes().isNotEmpty() }

        // Tapping the scenes tab again, then back, returns to the tab scenes was opened from.
        compose.onNodeWithText("生活").performClick()
        // Back is dispatched on the UI thread, where OnBackPressedDispatcher must be called. It
        // should land on 空间与设备.
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        compose.waitForText("空间与设备")
    }

    @Test
    fun devicesTabWithoutSpaceLeadsToCenterManagement() {
        compose.registerAccount()
        // A saved Wi-Fi name before reopen keeps the first-run Wi-Fi setup from showing, unlike
        // startFirstRun in SetupFlowTest.
        compose.store.saveWifi("UIHS-Home")
        // A center that answers nowhere (a free loopback port): there is no space to show.
        val freePort = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        // check fails the test before any UI step if bindCenter returns false. activate = true
        // makes this the center that reopen starts with.
        check(compose.store.bindCenter(CenterProfile(id = "center:gone", name = "旧网关", address = "", apiBaseUrl = "http://127.0.0.1:$freePort/api"), activate = true))
        compose.reopen()
        compose.waitForText("暂时无法获取空间")
        compose.onNodeWithText("空间").performClick()
        // No 返回 here: from this tab the way on is 管理网关连接.
        compose.onNodeWithText("返回").assertDoesNotExist()
        compose.onNodeWithText("管理网关连接").performClick()
        compose.waitForText("网关管理")
    }

    @Test
    fun activityLogLoadsTheNextPage() {
        compose.setUpHome(center)
        compose.onNodeWithText("我的").performClick()
        // A sync still running from home would replace the history with its first entries.
        compose.waitUntilSynced()
        compose.onNodeWithText("空间日志").performClick()
        // The first page is in once loading is off and a next cursor exists. A null cursor would
        // mean no further page to load.
        compose.waitFor("first page") { !compose.store.activityHistoryLoading && compose.store.activityHistoryNextCursor != null }
        // Held to compare against the list after the second page arrives.
        val firstPage = compose.store.activityHistory
        // 加载更多 sits past the first screen of the list, so it is scrolled to before the click.
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("加载更多"))
        compose.onNodeWithText("加载更多").performClick()
        // Growth past the first page's size is the signal that the second page landed.
        compose.waitFor("second page") { !compose.store.activityHistoryLoading && compose.store.activityHistory.size > firstPage.size }
        val history = compose.store.activityHistory
        // The second page is appended: the first entries keep their order and content.
        assertEquals(firstPage, history.take(firstPage.size))
        // Every id is distinct. For example, 20 entries must give a set of 20; any overlap between
        // the pages would shrink the set.
        assertEquals(history.size, history.map { it.id }.toSet().size)
        // Back to the top, where the total shows as "N 条", N being the combined size.
        compose.onNode(hasScrollAction()).performScrollToIndex(0)
        compose.waitForText("${history.size} 条")
    }

    @Test
    fun meRefusesBadInputChangesPasswordAndSignsOut() {
        compose.setUpHome(center)
        compose.onNodeWithText("我的").performClick()

        compose.onNodeWithText("住宅名称").performClick()
        // 21 characters (two runs of ten plus one), one over the limit the error names.
        compose.onNodeWithText("新的住宅名称").performTextInput("一二三四五六七八九十一二三四五六七八九十一")
        compose.onNodeWithText("保存").performClick()
        compose.waitForText("住宅名称不能超过 20 个字符")
        compose.onNodeWithText("取消").performClick()
        // After the refusal and 取消, the custom name is still empty, so nothing was saved.
        assertEquals("", compose.store.customHomeName)

        compose.onNodeWithText("修改密码").performClick()
        // secret123 is the account's current password. The refused sign-in with it below depends
        // on that.
        compose.onNodeWithText("当前密码").performTextInput("secret123")
        // new45 has 5 characters, under the 8 the error demands.
        compose.onNodeWithText("新密码").performTextInput("new45")
        compose.onNodeWithText("再次输入新密码").performTextInput("new45")
        compose.onNodeWithText("确认修改").performClick()
        compose.waitForText("新密码至少需要 8 位")
        // Both fields are replaced with the same 10-character value, so they still match.
        compose.onNodeWithText("新密码").performTextReplacement("newpass456")
        compose.onNodeWithText("再次输入新密码").performTextReplacement("newpass456")
        compose.onNodeWithText("确认修改").performClick()
        compose.waitForText("密码已更新")

        compose.onNodeWithText("退出登录").performClick()
        compose.waitForText("欢迎回家")
        compose.onNodeWithText("手机号或邮箱").performTextInput("13800000000")
        compose.onNodeWithText("密码").performTextInput("secret123")
        compose.onNodeWithText("登录").performClick()
        // The old password is now refused, so the change reached the account and not just the
        // screen.
        compose.waitForText("账号或密码不正确")
        compose.onNodeWithText("密码").performTextReplacement("newpass456")
        compose.onNodeWithText("登录").performClick()
        // Only the new password signs in; the store's isSignedIn is the final check.
        compose.waitFor("signed in") { compose.store.isSignedIn }
    }
}
