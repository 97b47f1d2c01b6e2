/*
 * Exercises a garage's vehicles screen: adding, editing, pausing and deleting a visitor; a plate
 * conflict; an expired pass; and a filter that empties the list. Each test opens home with
 * CenterRule's center through setUpHome, scrolls the outer lazy list to 车辆通行 and picks a garage by
 * name. Cards are matched by the test tag vehicle:<plate>. A card is scrolled to by the vehicle's
 * id from compose.store, used as the lazy list key. Results are checked on both sides:
 * center.findVehicle reads what the center holds, and the store and screen show what the app took
 * back.
 */
package com.dalmevia.corehub.ui

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollToKey
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import com.dalmevia.corehub.CenterRule
import com.dalmevia.corehub.appRule
import com.dalmevia.corehub.model.VehicleStatus
import com.dalmevia.corehub.setUpHome
import com.dalmevia.corehub.store
import com.dalmevia.corehub.waitForText
import com.dalmevia.corehub.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class VehiclesTest {
    /**
     * Order 0 wraps order 1, so the center exists before the app starts and outlives it.
     */
    @get:Rule(order = 0)
    val centerRule = CenterRule()

    @get:Rule(order = 1)
    val compose = appRule()

    /**
     * Limits a match to nodes inside a dialog, so a 保存 or 取消 elsewhere on screen isn't picked.
     */
    private val inDialog = hasAnyAncestor(isDialog())

    private fun openVehicles(garage: String) {
        compose.setUpHome(centerRule)
        list().performScrollToNode(hasText("车辆通行"))
        compose.onNodeWithText("车辆通行").performClick()
        selectGarage(garage)
    }

    private fun selectGarage(name: String) {
        // Requiring a click action picks the garage's selectable entry over plain text with the
        // same name.
        list().performScrollToNode(hasText(name) and hasClickAction())
        compose.onNode(hasText(name) and hasClickAction()).performClick()
    }

    /** The screen's lazy list (on home, the outer one, before the garage pager). */
    private fun list() = compose.onAllNodes(hasScrollToIndexAction()).onFirst()

    private fun card(plate: String) = hasTestTag("vehicle:$plate")

    private fun showCard(plate: String) {
        // Lazy lists compose only nearby items, so the card is reached by scrolling to its key.
        // first throws if the store has no such plate.
        val id = compose.store.vehicles.first { it.plateNumber == plate }.id
        list().performScrollToKey(id)
    }

    private fun clickInCard(plate: String, label: String) {
        showCard(plate)
        // The label is matched only within that card, because 编辑, 暂停 and 删除 repeat on every card.
        compose.onNode(hasText(label) and hasAnyAncestor(card(plate))).performClick()
    }

    /**
     * OnClick runs through semantics rather than a touch, as in clickChip.
     */
    private fun clickInDialog(label: String) =
        compose.onNode(hasText(label) and inDialog).performSemanticsAction(SemanticsActions.OnClick)

    private fun typeInDialog(label: String, value: String) =
        compose.onNode(hasSetTextAction() and hasText(label) and inDialog).performTextReplacement(value)

    /** The name is an Android EditText in the dialog's window. */
    private fun typeName(value: String) {
        // Depth-first over the view tree: the first EditText found, or null when there is none.
        fun find(view: View): EditText? = view as? EditText
            ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
        // The name field is an Android View, not a Compose node, so setText is called on it
        // directly. checkNotNull fails the test if the latest dialog holds no EditText.
        checkNotNull(find(ShadowDialog.getLatestDialog().window!!.decorView)).setText(value)
        compose.waitForIdle()
    }

    /**
     * Empty means every dialog window has closed.
     */
    private fun dialogOpen() = compose.onAllNodes(isDialog()).fetchSemanticsNodes().isNotEmpty()

    /**
     * Chips read as label, space, count, e.g. "可通行 2".
     */
    private fun chip(label: String, count: Int): SemanticsMatcher = hasText("$label $count")

    /** Chips may sit under the bottom bar, so their click runs as a semantics action. */
    private fun clickChip(label: String, count: Int) {
        list().performScrollToNode(chip(label, count))
        compose.onNode(chip(label, count)).performSemanticsAction(SemanticsActions.OnClick)
    }

    @Test
    fun addEditPauseAndDeleteAVisitor() {
        val center = centerRule.center
        openVehicles("北侧车库")

        compose.onNodeWithText("添加车辆").performClick()
        typeInDialog("车牌号", "浙A·77777")
        typeName("周末来访")
        clickInDialog("访客")
        typeInDialog("有效期至", "2099-06-30")
        clickInDialog("保存")
        // Both conditions must hold: the center holds the plate and the dialog has closed, so the
        // save finished.
        compose.waitFor("visitor added") { center.findVehicle("浙A·77777") != null && !dialogOpen() }
        val added = center.findVehicle("浙A·77777")!!
        // The center's fields are read as strings in this order. g-north is the garage_id that the
        // chosen 北侧车库 carries.
        assertEquals(listOf("g-north", "周末来访", "visitor", "2099-06-30", "enabled"),
            listOf("garage_id", "name", "type", "valid_until", "status").map(added::optString))
        showCard("浙A·77777")
        compose.onNode(hasText("有效期至 2099-06-30") and hasAnyAncestor(card("浙A·77777"))).assertExists()

        clickInCard("浙A·77777", "编辑")
        typeInDialog("车牌号", "浙A·88888")
        clickInDialog("保存")
        // The plate is replaced in place: the old plate is gone and the name carries over.
        compose.waitFor("plate edited") { center.findVehicle("浙A·88888") != null && !dialogOpen() }
        assertNull(center.findVehicle("浙A·77777"))
        assertEquals("周末来访", center.findVehicle("浙A·88888")!!.optString("name"))

        // Seed: 沪A·12345 enabled, 沪B·67890 paused, 苏E·55555 expired; plus the new visitor.
        list().performScrollToNode(chip("可通行", 2))
        clickInCard("浙A·88888", "暂停")
        compose.waitFor("paused") {
            center.findVehicle("浙A·88888")!!.optString("status") == "paused" &&
                compose.store.vehicles.single { it.plateNumber == "浙A·88888" }.status == VehicleStatus.PAUSED
        }
        // After the pause only one passable is left. "1 张" confirms a single card, and the paused
        // visitor's card is absent.
        clickChip("可通行", 1)
        list().performScrollToNode(hasText("1 张"))
        compose.onAllNodes(card("浙A·88888")).assertCountEquals(0)
        // 全部 4: the three seed vehicles plus the visitor.
        clickChip("全部", 4)

        clickInCard("浙A·88888", "删除")
        // 取消 leaves the vehicle on the center. The card is scrolled to again before the real
        // delete.
        clickInDialog("取消")
        compose.waitForIdle()
        assertNotNull(center.findVehicle("浙A·88888"))
        showCard("浙A·88888")

        clickInCard("浙A·88888", "删除")
        clickInDialog("删除")
        // Gone from both the center and the store.
        compose.waitFor("deleted") { center.findVehicle("浙A·88888") == null && compose.store.vehicles.none { it.plateNumber == "浙A·88888" } }
    }

    @Test
    fun conflictExpiryAndAnEmptyingFilter() {
        openVehicles("北侧车库")

        // A plate the garage already holds: the dialog stays open with the center's refusal.
        compose.onNodeWithText("添加车辆").performClick()
        typeInDialog("车牌号", "沪A·12345")
        clickInDialog("保存")
        // The refusal must show inside the dialog, which proves the dialog stayed open.
        compose.waitFor("conflict shown") {
            compose.onAllNodes(hasText("该车牌已在通行场景中登记") and inDialog).fetchSemanticsNodes().isNotEmpty()
        }
        clickInDialog("取消")

        // The seed's visitor pass ended 2024-01-31: it is the one pass under attention.
        clickChip("需处理", 1)
        list().performScrollToNode(hasText("1 张"))
        showCard("苏E·55555")
        compose.onNode(hasText("已过期") and hasAnyAncestor(card("苏E·55555"))).assertExists()

        // The south garage has no residents: that filter empties the list and offers to clear it.
        selectGarage("南侧车库")
        // A chip with count 0 still takes the click.
        clickChip("住户", 0)
        list().performScrollToNode(hasText("清除筛选"))
        compose.onNodeWithText("清除筛选").performClick()
        // 沪C·24680, a vehicle of the south garage, is listed again once the filter is cleared.
        compose.waitForText("沪C·24680")
    }
}
