/*
 * Defines the composables that make up the home list. Each section reads what it needs from the
 * store or from values its caller already worked out, and holds no state of its own. User actions
 * leave through two paths: store.runScene for scenes and navigate(Screen) for moving to other
 * tabs. Pager state and the coroutine scope come from the caller, which owns garage selection.
 */
package com.dalmevia.corehub.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalmevia.corehub.data.UIHSStore
import com.dalmevia.corehub.model.ActivityItem
import com.dalmevia.corehub.model.ControllerScene
import com.dalmevia.corehub.model.ControllerUnit
import com.dalmevia.corehub.model.SceneId
import com.dalmevia.corehub.model.Vehicle
import com.dalmevia.corehub.ui.theme.surface
import com.dalmevia.corehub.ui.theme.textMuted
import com.dalmevia.corehub.ui.theme.textPrimary
import com.dalmevia.corehub.ui.theme.warning
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// The sections of the home list, top to bottom. Each wraps one building block of HomeScreen.kt
// and wires it to the store and to navigation.

// Shown while the center is not connected: the list then shows the last saved state.
@Composable
fun LocalDemoBanner() {
    // Clip and border use the same 17 dp shape, so the background and outline line up. Padding
    // comes last, so the content sits inside the border.
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(17.dp))
            .background(surface)
            .border(1.dp, warning.copy(alpha = .34f), RoundedCornerShape(17.dp))
            .padding(horizontal = 14.dp, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(Modifier.size(7.dp).clip(CircleShape).background(warning))
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text("网关未连接", color = textPrimary, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            Text("当前显示本机保存的状态，连接后自动同步", color = textMuted, fontSize = 11.sp)
        }
    }
}

@Composable
fun HealthSummarySection(store: UIHSStore, healthyAreas: Int, controllers: List<ControllerUnit>, attentionAreas: Int) {
    // The total is the number of controllers. Healthy and attention counts come in already
    // computed by the caller.
    HomeStatusHeader(
        homeIdentity = store.homeHeaderLabel,
        healthyAreas = healthyAreas,
        totalAreas = controllers.size,
        attentionAreas = attentionAreas
    )
}

// One command deck per garage. HomeScreen selects the garage of the page the pager settles on,
// so a swipe is all it takes to switch.
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun PagerSection(
    controllers: List<ControllerUnit>,
    pagerState: PagerState,
    scope: CoroutineScope,
    store: UIHSStore,
    navigate: (Screen) -> Unit
) {
    Column {
        // Tapping a garage in the header scrolls the pager. animateScrollToPage suspends, so it
        // runs in the caller's scope.
        GaragePagerHeader(controllers, pagerState.currentPage) { page ->
            scope.launch { pagerState.animateScrollToPage(page) }
        }
        Spacer(Modifier.height(10.dp))
        HorizontalPager(state = pagerState, pageSpacing = 12.dp) { page ->
            val controller = controllers[page]
            // The camera is the first one whose controllerId matches this page's controller, or
            // null if none does.
            GarageCommandDeck(
                controller = controller,
                camera = store.cameras.firstOrNull { it.controllerId == controller.id },
                // Only the settled page plays its camera.
                active = page == pagerState.settledPage,
                onRunArrival = { store.runScene(controller.id, SceneId.ARRIVAL) },
                onOpenCamera = { navigate(Screen.CAMERAS) }
            )
        }
    }
}

@Composable
fun SelectedControllerSection(selected: ControllerUnit, available: Int, store: UIHSStore) {
    // The connection flag is passed so the snapshot can reflect whether the center is online.
    GarageSnapshot(selected, available, store.centerConnected)
}

@Composable
fun ScenesSection(scenes: List<ControllerScene>, selected: ControllerUnit, store: UIHSStore, navigate: (Screen) -> Unit) {
    // Scenes run on the selected controller, and its activeScene tells the dock which one to mark.
    SceneCommandDock(
        scenes = scenes,
        activeScene = selected.activeScene,
        onRun = { sceneId -> store.runScene(selected.id, sceneId) },
        onOpenAll = { navigate(Screen.SCENES) }
    )
}

@Composable
fun VehiclesSection(vehicles: List<Vehicle>, availableVehicles: List<Vehicle>, visitors: Int, navigate: (Screen) -> Unit) {
    // Any tap in the summary opens the full vehicle screen.
    VehicleAccessSummary(vehicles, availableVehicles, visitors) { navigate(Screen.VEHICLES) }
}

@Composable
fun ActivitySection(activity: List<ActivityItem>, navigate: (Screen) -> Unit) {
    // The feed hands off to the full activity screen for everything beyond what it lists.
    ActivityFeed(activity) { navigate(Screen.ACTIVITIES) }
}
