package com.dalmevia.corehub

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import com.dalmevia.corehub.model.ControllerStatus
import com.dalmevia.corehub.stubs.StandInKeystore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    /**
     * Order 0 makes this the outer rule: its after() runs after the compose rule has finished, so
     * the center is stopped only once the activity is gone.
     */
    @get:Rule(order = 0)
    val centerRule = CenterRule()

    @get:Rule(order = 1)
    val compose = appRule()

    /**
     * Matches the editable field by its label and replaces its whole content, so retyping over an
     * earlier value leaves nothing behind.
     */
    private fun type(label: String, value: String) =
        compose.onNode(hasSetTextAction() and hasText(label)).performTextReplacement(value)

    @Test
    fun registerSignOutAndSignInAgain() {
        compose.waitForText("欢迎回家")
        compose.onNodeWithText("欢迎回家").assertIsDisplayed()
        compose.onNodeWithText("注册新账户").performClick()
        type("称呼", "林一")
        type("手机号或邮箱", "13800000000")
        type("密码", "secret123")
        // The confirmation deliberately differs by one character, so registration must fail with
        // the mismatch message and leave the user signed out.
        type("确认密码", "secret124")
        compose.onNodeWithText("注册").performClick()
        compose.waitForText("两次输入的密码不一致")
        assertTrue(!compose.store.isSignedIn)

        type("确认密码", "secret123")
        compose.onNodeWithText("注册").performClick()
        compose.waitForText(WIFI_SETUP_TITLE)
        assertTrue(compose.store.isSignedIn)

        // Signs out through the store rather than the UI; the login form must then reappear on its
        // own.
        compose.store.logout()
        compose.waitForText("欢迎回家")
        type("手机号或邮箱", "13800000000")
        type("密码", "wrong-password")
        compose.onNodeWithText("登录").performClick()
        compose.waitForText("账号或密码不正确")
        assertTrue(!compose.store.isSignedIn)

        type("密码", "secret123")
        compose.onNodeWithText("登录").performClick()
        compose.waitForText(WIFI_SETUP_TITLE)
        assertTrue(compose.store.isSignedIn)
    }

    @Test
    fun homeShowsTheCenterAndRunsArrival() {
        compose.setUpHome(centerRule)
        val store = compose.store
        val garages = store.controllers
        // The swipe below needs a second garage to select.
        assertTrue("the seed holds two garages or more", garages.size >= 2)

        compose.waitForText("一键生活")
        compose.onAllNodesWithText(garages[0].name).onFirst().assertIsDisplayed()
        val healthy = garages.count { it.status == ControllerStatus.ONLINE }
        // The home screen shows the online count over the total count, recomputed here from the
        // store's controllers.
        compose.onNodeWithText("$healthy / ${garages.size}").assertIsDisplayed()

        // A swipe selects the next garage; its arrival button starts the run on the center.
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.HorizontalScrollAxisRange))
            .performTouchInput { swipeLeft() }
        // Success is read from the store's selection, not from what is drawn.
        compose.waitFor("second garage selected") { store.selectedControllerId == garages[1].id }
        compose.onNodeWithText("开启归家", substring = true).performClick()
        compose.waitFor("arrival run started") {
            // The run must reach the center with both the second garage's id and the arrival scene
            // before the wait ends.
            centerRule.center.runs.any { it.optString("garage_id") == garages[1].id && it.optString("scene_id") == "arrival" }
        }

        // Further down: the vehicle summary and the garage's newest activity.
        val list = compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange))
        list.performScrollToNode(hasText("车辆通行"))
        // Takes the first activity in the store's list for the second garage; scrolling to its
        // title proves the list shows it.
        val newest = store.activities.first { it.controllerId == garages[1].id }
        list.performScrollToNode(hasText(newest.title))
        compose.onNodeWithText("空间脉搏").assertIsDisplayed()
    }

    @Test
    fun storageErrorScreenAndRetry() {
        compose.waitForText("欢迎回家")
        // Refusal starts only after the welcome screen appears, so registration is the step that
        // meets the failing keystore.
        StandInKeystore.refuse = true
        compose.registerAccount()
        compose.waitForText("本机数据暂时不可用")

        // Still refusing: retry builds no store.
        compose.onNodeWithText("重试").performClick()
        compose.waitForIdle()
        // The ViewModel's store stays null while the keystore refuses, and the error screen
        // remains.
        assertEquals(null, compose.storeModel.store)
        compose.onNodeWithText("本机数据暂时不可用").assertIsDisplayed()

        // Once refusal is lifted, the same retry builds the store and the app returns to the
        // welcome screen.
        StandInKeystore.refuse = false
        compose.onNodeWithText("重试").performClick()
        compose.waitForText("欢迎回家")
    }

    private companion object {
        const val WIFI_SETUP_TITLE = "连接家庭 Wi-Fi"
    }
}
