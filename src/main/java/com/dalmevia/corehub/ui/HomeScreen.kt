package com.dalmevia.corehub.ui

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

import com.dalmevia.corehub.data.UIHSStore
import com.dalmevia.corehub.model.ControllerStatus
import com.dalmevia.corehub.model.VehicleRules
import com.dalmevia.corehub.model.VehicleStatus
import com.dalmevia.corehub.model.VehicleType

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun HomeScreen(store: UIHSStore, navigate: (Screen) -> Unit) {
    val lifecycleOwner = LocalLifecycleOwner.current
    LaunchedEffect(Unit) { store.syncFromCenter(false) }
    // Adding the observer while the screen is already started replays ON_START and ON_RESUME, so a
    // fresh screen syncs once without probe and then twice with probe. Each return to foreground
    // also probes twice.
    DisposableEffect(lifecycleOwner, store) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_START || event == Lifecycle.Event.ON_RESUME) {
                store.syncFromCenter(probe = true)
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Removing the observer on dispose keeps it from outliving the screen or holding a
        // replaced store or owner.
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
    val controllers = store.controllers
    // With no selection, the screen returns early and no pager or effects below are set up.
    val selected = store.selectedController ?: run {
        SpaceUnavailableScreen(store) { navigate(Screen.CENTER_MANAGEMENT) }
        return
    }
    val scenes = store.scenes.filter { it.controllerId == selected.id }
    val vehicles = store.vehicles.filter { it.controllerId == selected.id }
    val availableVehicles = vehicles.filter { it.status == VehicleStatus.ENABLED && !VehicleRules.isExpired(it, store.todayIso()) }
    val available = availableVehicles.size
    val visitors = vehicles.count { it.type == VehicleType.VISITOR }
    val activity = store.activities.filter { it.controllerId == selected.id }
    val healthyAreas = controllers.count { it.status == ControllerStatus.ONLINE }
    // Counts every controller whose status is anything but ONLINE.
    val attentionAreas = controllers.size - healthyAreas
    val controllerIds = controllers.map { it.id }
    // A selection missing from the list starts the pager at page 0 instead of -1.
    val selectedIndex = controllers.indexOfFirst { it.id == selected.id }.coerceAtLeast(0)
    val pagerState = rememberPagerState(initialPage = selectedIndex, pageCount = { controllers.size })
    val scope = rememberCoroutineScope()
    // Move the pager to the selected controller when the selection changes
    LaunchedEffect(selected.id, controllerIds) {
        val targetPage = controllers.indexOfFirst { it.id == selected.id }
        if (targetPage >= 0 && targetPage != pagerState.currentPage) {
            pagerState.animateScrollToPage(
                page = targetPage,
                animationSpec = tween(durationMillis = 420, easing = FastOutSlowInEasing)
            )
        }
    }
    // Select the controller of the page the pager settles on
    LaunchedEffect(pagerState, controllerIds) {
        // Only the settled page selects, so a swipe in progress never changes selection. getOrNull
        // ignores a page past a shrunken list.
        snapshotFlow { pagerState.settledPage }
            .collect { page -> controllerIds.getOrNull(page)?.let(store::selectController) }
    }
    LazyColumn(Modifier.uihsPagePadding(), contentPadding = PaddingValues(top = 14.dp, bottom = 126.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        if (!store.centerConnected) {
            item { LocalDemoBanner() }
        }
        item { HealthSummarySection(store, healthyAreas, controllers, attentionAreas) }
        item { PagerSection(controllers, pagerState, scope, store, navigate) }
        item { SelectedControllerSection(selected, available, store) }
        item { ScenesSection(scenes, selected, store, navigate) }
        item { VehiclesSection(vehicles, availableVehicles, visitors, navigate) }
        item { ActivitySection(activity, navigate) }
    }
}
