/*
 * Builds the home screen for the selected controller: it syncs the store from the center, derives
 * per-controller lists and counts from the store, and lays out a LazyColumn of sections. Two
 * effects keep a horizontal pager and the store's selected controller in step: a selection change
 * scrolls the pager, and a settled page sets the selection. The helper composables draw the
 * header, the pager header, the command deck with its camera preview, the snapshot metrics, the
 * scene dock, the vehicle summary and the activity feed. The camera preview keeps its own playback
 * state, which resets when the camera's keys change. RtspVideoPlayer reports state and error text
 * back through a callback. A retry bumps a token and, after a 403 while TCP is in effect, turns
 * forced TCP off.
 */
package com.dalmevia.corehub.ui

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.time.LocalTime

import com.dalmevia.corehub.data.UIHSStore
import com.dalmevia.corehub.model.ActivityItem
import com.dalmevia.corehub.model.CameraStatus
import com.dalmevia.corehub.model.CameraUnit
import com.dalmevia.corehub.model.ControllerScene
import com.dalmevia.corehub.model.ControllerStatus
import com.dalmevia.corehub.model.ControllerUnit
import com.dalmevia.corehub.model.SceneId
import com.dalmevia.corehub.model.Vehicle
import com.dalmevia.corehub.model.VehicleRules
import com.dalmevia.corehub.model.VehicleStatus
import com.dalmevia.corehub.model.VehicleType
import com.dalmevia.corehub.ui.theme.GoldBright
import com.dalmevia.corehub.ui.theme.TextDim
import com.dalmevia.corehub.ui.theme.danger
import com.dalmevia.corehub.ui.theme.gold
import com.dalmevia.corehub.ui.theme.goldBright
import com.dalmevia.corehub.ui.theme.hairline
import com.dalmevia.corehub.ui.theme.ink
import com.dalmevia.corehub.ui.theme.success
import com.dalmevia.corehub.ui.theme.surface
import com.dalmevia.corehub.ui.theme.textDim
import com.dalmevia.corehub.ui.theme.textMuted
import com.dalmevia.corehub.ui.theme.textPrimary
import com.dalmevia.corehub.ui.theme.warning

/**
 * Registers both sync effects before checking the selection, so the store still syncs while
 * SpaceUnavailableScreen is shown in place of the content. Every derived value below is recomputed
 * from the store on each recomposition; none of it is cached.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun HomeScreen(store: UIHSStore, navigate: (Screen) -> Unit) {
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on Unit, so it runs once each time the screen enters composition, with showSuccess
    // false. The lifecycle observer below adds further syncs that pass true.
    LaunchedEffect(Unit) { store.syncFromCenter(false) }
    // Keyed on the lifecycle owner and the store, so a change to either removes the old observer
    // and registers a new one. Adding an observer to a lifecycle that is already resumed replays
    // ON_START and ON_RESUME to it, so each of those events also calls the sync below.
    DisposableEffect(lifecycleOwner, store) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_START || event == Lifecycle.Event.ON_RESUME) {
                // Called for ON_START and for ON_RESUME alike, so returning from the background
                // runs this sync once per event.
                store.syncFromCenter(showSuccess = true)
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Removing the observer on dispose stops lifecycle events from syncing the store once the
        // screen leaves composition.
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
    val controllers = store.controllers
    // With no selected controller, the fallback screen is drawn and the function returns before
    // the pager or the list is built.
    val selected = store.selectedController ?: run {
        SpaceUnavailableScreen(store, onManage = { navigate(Screen.CENTER_MANAGEMENT) })
        return
    }
    // Scenes, vehicles and activities are all narrowed to the selected controller by comparing
    // controllerId with selected.id.
    val scenes = store.scenes.filter { it.controllerId == selected.id }
    val vehicles = store.vehicles.filter { it.controllerId == selected.id }
    // A vehicle counts as available only if it is ENABLED and VehicleRules reports it unexpired
    // against store.todayIso(). For example, three vehicles where one is disabled and one has
    // expired leave one available.
    val availableVehicles = vehicles.filter { it.status == VehicleStatus.ENABLED && !VehicleRules.isExpired(it, store.todayIso()) }
    val available = availableVehicles.size
    // Visitors are counted over all of this controller's vehicles, including disabled or expired
    // ones, so this count can exceed available.
    val visitors = vehicles.count { it.type == VehicleType.VISITOR }
    val activity = store.activities.filter { it.controllerId == selected.id }
    // Health is counted across every controller, not just the selected one. Any status other than
    // ONLINE counts as needing attention. For example, three controllers with two ONLINE give
    // healthyAreas 2 and attentionAreas 1.
    val healthyAreas = controllers.count { it.status == ControllerStatus.ONLINE }
    val attentionAreas = controllers.size - healthyAreas
    // Used as an effect key, so both pager effects restart only when the list of ids or their
    // order changes. A change to other controller fields does not restart them.
    val controllerIds = controllers.map { it.id }
    // indexOfFirst returns -1 when the selected id is not in the list. coerceAtLeast turns that
    // into page 0.
    val selectedIndex = controllers.indexOfFirst { it.id == selected.id }.coerceAtLeast(0)
    // initialPage only matters the first time the state is remembered. Later moves come from the
    // effect below.
    val pagerState = rememberPagerState(initialPage = selectedIndex, pageCount = { controllers.size })
    val scope = rememberCoroutineScope()
    // Move the pager to the selected controller when the selection changes
    LaunchedEffect(selected.id, controllerIds) {
        // The index is looked up again inside the effect, against the list current when the effect
        // started. A result of -1 means the selection is not among the controllers, and the pager
        // is then left where it is.
        val targetPage = controllers.indexOfFirst { it.id == selected.id }
        // Skipping the current page avoids a redundant animation. A swipe settles the page, the
        // collector selects that controller, and this effect restarts with targetPage already
        // equal to currentPage.
        if (targetPage >= 0 && targetPage != pagerState.currentPage) {
            pagerState.animateScrollToPage(
                page = targetPage,
                animationSpec = tween(durationMillis = 420, easing = FastOutSlowInEasing)
            )
        }
    }
    // Select the controller of the page the pager settles on
    LaunchedEffect(pagerState, controllerIds) {
        // snapshotFlow emits the settled page when collection starts and again only when it
        // changes. getOrNull drops a page index that no longer exists after the controller list
        // shrinks.
        snapshotFlow { pagerState.settledPage }
            .collect { page -> controllerIds.getOrNull(page)?.let(store::selectController) }
    }
    // The demo banner is shown only while the store reports no center connection. The remaining
    // six sections are always present, in the order written.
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

/**
 * Meant to be the body of a DisposableEffect. It syncs with showSuccess false on ON_RESUME only,
 * and returns a result whose dispose() removes the observer it added.
 */
private fun DisposableEffectScope.resumeObserverEffect(
    lifecycleOwner: LifecycleOwner,
    store: UIHSStore
): DisposableEffectResult {
    val observer = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_RESUME) {
            store.syncFromCenter(false)
        }
    }
    lifecycleOwner.lifecycle.addObserver(observer)

    return object : DisposableEffectResult {
        override fun dispose() {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }
}

/**
 * Shows the identity line, a time-of-day greeting, an attention summary and a healthy-out-of-total
 * badge. Every colour choice keys off whether attentionAreas is zero.
 */
@Composable
internal fun HomeStatusHeader(
    homeIdentity: String,
    healthyAreas: Int,
    totalAreas: Int,
    attentionAreas: Int
) {
    // remember has no keys, so the hour is read once when the header enters composition and the
    // greeting does not change while it stays on screen. Hours 0 through 4 fall to the else
    // branch; for example, 04:30 gets the evening greeting.
    val greeting = remember {
        val hour = LocalTime.now().hour
        when (hour) {
            in 5..10 -> "早上好"
            in 11..13 -> "中午好"
            in 14..17 -> "下午好"
            else -> "晚上好"
        }
    }
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = homeIdentity,
                color = gold,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 1.3.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            Spacer(modifier = Modifier.height(5.dp))
            Text(text = greeting, color = textPrimary, fontSize = 31.sp, fontWeight = FontWeight.Light)
            Spacer(modifier = Modifier.height(3.dp))
            // Zero attention shows the all-calm line in muted text. Otherwise the count is
            // interpolated; for example, 2 gives "2 个区域需要留意" in the warning colour.
            Text(
                text = if (attentionAreas == 0) "所有车库区域运行平稳" else "$attentionAreas 个区域需要留意",
                color = if (attentionAreas == 0) textMuted else warning,
                fontSize = 13.sp
            )
        }
        // The badge border switches from hairline to a translucent warning tint as soon as one
        // area needs attention.
        Column(
            Modifier
                .clip(RoundedCornerShape(20.dp))
                .background(surface)
                .border(
                    1.dp,
                    if (attentionAreas == 0) hairline else warning.copy(alpha = 0.34f),
                    RoundedCornerShape(20.dp)
                )
                .padding(horizontal = 15.dp, vertical = 11.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Renders, for example, "2 / 3" for two healthy controllers out of three, in success
            // only when nothing needs attention.
            Text(
                text = "$healthyAreas / $totalAreas",
                color = if (attentionAreas == 0) success else goldBright,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold
            )
            Text(text = "区域平稳", color = textDim, fontSize = 10.sp)
        }
    }
}

/**
 * Shows a numbered badge, the current controller's name with a crossfade, and either clickable
 * page dots or a single-area pill. Nothing is drawn when currentPage is outside the list, which
 * includes an empty list.
 */
@Composable
internal fun GaragePagerHeader(
  controllers: List<ControllerUnit>,
  currentPage: Int,
  onSelect: (Int) -> Unit
) {
  // getOrNull returns null for an out-of-range page, and the early return then skips the whole
  // header.
  val controller = controllers.getOrNull(currentPage) ?: return
  Row(
    modifier = Modifier.fillMaxWidth().height(48.dp).padding(horizontal = 2.dp),
    verticalAlignment = Alignment.CenterVertically
  ) {
    // Two-digit page number badge
    Box(
      modifier = Modifier
        .size(38.dp)
        .clip(RoundedCornerShape(13.dp))
        .background(Color(0xFF242119)),
      contentAlignment = Alignment.Center
    ) {
      // The page number is shown one-based and padded to two digits: page 0 shows "01" and page 11
      // shows "12". padStart never truncates, so page 99 shows "100".
      Text(
        (currentPage + 1).toString().padStart(2, '0'),
        color = goldBright,
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold,
        letterSpacing = 0.8.sp
      )
    }
    Spacer(Modifier.width(11.dp))
    // Fades over 180 ms whenever the controller at currentPage changes to a different value.
    Crossfade(
      targetState = controller,
      animationSpec = tween(180),
      label = "garage-header"
    ) { item ->
      Column(verticalArrangement = Arrangement.Center) {
        Row(verticalAlignment = Alignment.CenterVertically) {
          Text(
            item.name,
            color = Color.White,
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
          )
          Spacer(Modifier.width(6.dp))
          Box(
            modifier = Modifier
              .clip(RoundedCornerShape(6.dp))
              .background(goldBright.copy(alpha = 0.14f))
              .padding(horizontal = 5.dp, vertical = 2.dp)
          ) {
            Text("OCR", color = goldBright.copy(alpha = 0.9f), fontSize = 8.sp, fontWeight = FontWeight.Bold)
          }
        }
      }
    }
    // The weighted spacer takes the leftover width, pushing the indicator or the pill to the end
    // of the row.
    Spacer(Modifier.weight(1f))
    // Page dots appear only when there are at least two controllers to swipe between. A single
    // controller gets a static pill.
    if (controllers.size > 1) {
      Column(horizontalAlignment = Alignment.End) {
        Row(horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.CenterVertically) {
          // Each dot animates its width over 220 ms, to 22 dp for the current page and 6 dp for
          // the others. Tapping a dot passes its page index to onSelect.
          controllers.indices.forEach { page ->
            val width by animateDpAsState(
              targetValue = if (page == currentPage) 22.dp else 6.dp,
              animationSpec = tween(220, easing = FastOutSlowInEasing),
              label = "garage-page-$page"
            )
            Box(
              modifier = Modifier
                .width(width)
                .height(4.dp)
                .clip(CircleShape)
                .background(if (page == currentPage) gold else hairline)
                .clickable { onSelect(page) }
            )
          }
        }
        Spacer(Modifier.height(5.dp))
        Text("左右滑动切换", color = textDim, fontSize = 9.sp)
      }
    } else {
      Row(
        modifier = Modifier
          .clip(RoundedCornerShape(13.dp))
          .background(surface)
          .border(1.dp, hairline, RoundedCornerShape(13.dp))
          .padding(horizontal = 10.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically
      ) {
        Box(Modifier.size(6.dp).clip(CircleShape).background(gold))
        Spacer(Modifier.width(6.dp))
        Text("当前区域", color = textMuted, fontSize = 10.sp, fontWeight = FontWeight.Medium)
      }
    }
  }
}

// Garage card: camera preview with door state, the run-arrival button and the camera button.
@Composable
fun GarageCommandDeck(
    controller: ControllerUnit,
    camera: CameraUnit?,
    active: Boolean,
    onRunArrival: () -> Unit,
    onOpenCamera: () -> Unit
) {
    // A scene counts as running when activeScene is non-null and not blank. That single flag
    // drives the button's colour, label and enabled state.
    val running = !controller.activeScene.isNullOrBlank()
    Box(
        Modifier
            .fillMaxWidth()
            .height(292.dp)
            .clip(RoundedCornerShape(29.dp))
            .background(Color(0xFF101210))
            .border(1.dp, gold.copy(alpha = .23f), RoundedCornerShape(29.dp))
    ) {
        // The preview fills the whole card. The gradient box drawn after it darkens the bottom 164
        // dp, so the text column placed over it stays readable.
        HomeCameraPreview(controller, camera, active, Modifier.fillMaxSize())
        Box(
            Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .height(164.dp)
                .background(Brush.verticalGradient(listOf(Color.Transparent, Color(0xB9090A09), Color(0xFB090A09))))
        )
        Column(Modifier.align(Alignment.BottomStart).fillMaxWidth().padding(16.dp)) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Bottom) {
                Column(Modifier.weight(1f)) {
                    Text(controller.name, color = textPrimary, fontSize = 27.sp, fontWeight = FontWeight.Light)
                    Text(controller.location, color = textMuted, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
                Row(Modifier.clip(RoundedCornerShape(14.dp)).background(Color(0xCC171917)).padding(horizontal = 10.dp, vertical = 7.dp), verticalAlignment = Alignment.CenterVertically) {
                    // The dot is success when doorState contains "关闭" and warning for any other
                    // text. GarageSnapshot applies the same test.
                    Box(Modifier.size(7.dp).clip(CircleShape).background(if (controller.doorState.contains("关闭")) success else warning))
                    Spacer(Modifier.width(6.dp))
                    // The prefix is joined directly to doorState, so the label reads exactly as
                    // the store's door text follows it.
                    Text("门已${controller.doorState}", color = textPrimary, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                }
            }
            Spacer(Modifier.height(12.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(9.dp)) {
                // clickable is disabled while running, so taps do nothing until activeScene
                // clears. The dimmed gold background shows that state.
                Box(
                    Modifier.weight(1f).height(47.dp).clip(RoundedCornerShape(15.dp)).background(if (running) gold.copy(alpha = .46f) else gold).clickable(enabled = !running, onClick = onRunArrival),
                    contentAlignment = Alignment.Center
                ) {
                    // While running, the button shows the active scene's name. Long names are
                    // ellipsised to one line.
                    Text(if (running) "正在执行 · ${controller.activeScene}" else "✦  开启归家", color = ink, fontWeight = FontWeight.Bold, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
                Box(Modifier.size(47.dp).clip(RoundedCornerShape(15.dp)).background(Color(0xE6212321)).border(1.dp, Color.White.copy(alpha = .08f), RoundedCornerShape(15.dp)).clickable(onClick = onOpenCamera), contentAlignment = Alignment.Center) {
                    Text("◎", color = textPrimary, fontSize = 23.sp)
                }
            }
        }
    }
}

// Garage snapshot panel: door state, environment, availability and connection metrics
// laid out in one row, separated by thin dividers.
@Composable
fun GarageSnapshot(controller: ControllerUnit, availableVehicles: Int, centerConnected: Boolean) {
    // Uses the same closed-word test as GarageCommandDeck, so both views colour the door state
    // alike.
    val doorColor = if ("关闭" in controller.doorState) success else warning
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(21.dp))
            .background(surface)
            .border(1.dp, hairline, RoundedCornerShape(21.dp))
            .padding(horizontal = 8.dp, vertical = 13.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The four weights, 1, 1.18, 1 and 0.82, sum to 4.0. After the three 1 dp dividers, the
        // environment metric gets about 29.5 % of the remaining width and the connection metric
        // about 20.5 %.
        SnapshotMetric("车库门", controller.doorState, doorColor, Modifier.weight(1f))
        SnapshotDivider()
        SnapshotMetric("环境", "${controller.temperature}° · ${controller.humidity}%", textPrimary, Modifier.weight(1.18f))
        SnapshotDivider()
        // Zero available vehicles shows "0 辆可用" in the warning colour. Any positive count uses
        // goldBright.
        SnapshotMetric("通行", "$availableVehicles 辆可用", if (availableVehicles > 0) goldBright else warning, Modifier.weight(1f))
        SnapshotDivider()
        // Shows "实时" in success while connected to the center, and "本地" in muted text otherwise.
        SnapshotMetric("连接", if (centerConnected) "实时" else "本地", if (centerConnected) success else textMuted, Modifier.weight(0.82f))
    }
}

/**
 * Declared on RowScope, so it can be called only inside a Row, whose callers pass a weight
 * modifier. The value is limited to one line without an ellipsis, so longer text is cut off.
 */
@Composable
private fun RowScope.SnapshotMetric(label: String, value: String, valueColor: Color, modifier: Modifier = Modifier) {
    Column(modifier = modifier, horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top) {
        Text(label, color = textDim, fontSize = 9.sp)
        Spacer(Modifier.height(4.dp))
        Text(value, color = valueColor, fontSize = 11.sp, fontWeight = FontWeight.Bold, maxLines = 1)
    }
}

@Composable
private fun SnapshotDivider() {
    // A fixed 1 × 25 dp hairline bar placed between metrics.
    Box(
        modifier = Modifier
            .width(1.dp)
            .height(25.dp)
            .background(hairline)
    )
}

// Scene command dock: an eyebrow title, the active scene line, a link to open all scenes,
// and a row with the first four scenes.
@Composable
internal fun SceneCommandDock(scenes: List<ControllerScene>, activeScene: String?, onRun: (SceneId) -> Unit, onOpenAll: () -> Unit) {
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(24.dp)).background(Brush.linearGradient(listOf(Color(0xFF171816), Color(0xFF111211)))).border(1.dp, hairline, RoundedCornerShape(24.dp)).padding(15.dp)) {
        Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
            Column {
                Eyebrow("一键生活")
                Spacer(Modifier.height(3.dp))
                // With no active scene, a prompt is shown. Otherwise the line names the scene that
                // is running.
                Text(if (activeScene.isNullOrBlank()) "现在想让家做什么？" else "$activeScene 正在执行", color = textPrimary, fontSize = 18.sp, fontWeight = FontWeight.Medium)
            }
            Text("更多生活模式  ›", color = goldBright, fontSize = 12.sp, fontWeight = FontWeight.Bold, modifier = Modifier.clickable(onClick = onOpenAll).padding(vertical = 8.dp))
        }
        Spacer(Modifier.height(13.dp))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.Top) {
            // Only the first four scenes are shown, and each takes equal weight, so fewer scenes
            // stretch to fill the row. Active is decided by comparing names, so every scene whose
            // name matches activeScene is highlighted.
            scenes.take(4).forEach { scene -> SceneDockItem(scene = scene, active = scene.name == activeScene, modifier = Modifier.weight(1f), onClick = { onRun(scene.id) }) }
        }
    }
}

// Runs a scene from the command dock by passing its id to the callback.
private fun runSceneCommand(onRun: (SceneId) -> Unit, scene: ControllerScene) {
    // Passes only the scene's id, the same value the dock's inline onClick sends.
    onRun(scene.id)
}

/**
 * A disabled scene stays visible but is not clickable, and its name is drawn in textDim. The
 * active flag changes only the colours.
 */
@Composable
private fun SceneDockItem(scene: ControllerScene, active: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    Column(
        modifier = modifier
            .height(86.dp)
            .clip(RoundedCornerShape(17.dp))
            .background(if (active) gold.copy(alpha = .17f) else Color(0xFF20211F))
            .border(1.dp, if (active) gold.copy(alpha = .5f) else Color.White.copy(alpha = .045f), RoundedCornerShape(17.dp))
            .clickable(enabled = scene.enabled, onClick = onClick)
            .padding(horizontal = 5.dp, vertical = 9.dp),
        verticalArrangement = Arrangement.SpaceBetween,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(
            modifier = Modifier
                .size(34.dp)
                .clip(CircleShape)
                .background(if (active) gold else Color(0xFF2A2822)),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = scene.symbol,
                color = if (active) ink else goldBright,
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold
            )
        }

        // maxLines 1 without an ellipsis, so long scene names are clipped at the tile edge.
        Text(
            text = scene.name,
            color = if (scene.enabled) textPrimary else textDim,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
        )
    }
}

// Card summarising vehicle access: up to two plates of the vehicles that may enter, plus registered and visitor counts.
@Composable
internal fun VehicleAccessSummary(vehicles: List<Vehicle>, availableVehicles: List<Vehicle>, visitors: Int, onOpen: () -> Unit) {
    // Counts from availableVehicles, which the caller has already filtered; vehicles is used only
    // for the registered total.
    val available = availableVehicles.size
    // Joins the first two plates; for example, plates A, B and C give "A · B". With no available
    // vehicles the join yields an empty string, and ifBlank substitutes the no-credentials text.
    // That also happens if the joined plates are blank.
    val activePlates = availableVehicles.take(2).joinToString(" · ") { it.plateNumber }.ifBlank { "暂无有效通行凭证" }
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(24.dp))
            .background(Color(0xFF171715))
            .border(1.dp, hairline, RoundedCornerShape(24.dp))
            .clickable(onClick = onOpen)
            .padding(18.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(Modifier.size(50.dp).clip(RoundedCornerShape(17.dp)).background(Color(0xFF28231A)), contentAlignment = Alignment.Center) {
            // The radar is drawn in the active colour whenever at least one vehicle is available.
            VehicleRadar(Modifier.size(32.dp), available > 0)
        }
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f)) {
            Eyebrow("车辆通行")
            Spacer(Modifier.height(4.dp))
            Text("$available 辆车可直接进入", fontSize = 19.sp, fontWeight = FontWeight.Bold, color = textPrimary)
            Spacer(Modifier.height(3.dp))
            Text(activePlates, fontSize = 11.sp, color = textMuted, maxLines = 2, overflow = TextOverflow.Ellipsis, lineHeight = 16.sp)
            // The registered count includes disabled and expired vehicles. Visitors is whatever
            // count the caller passes.
            Text("${vehicles.size} 辆登记 · $visitors 辆访客", fontSize = 10.sp, color = textDim)
        }
        Text("›", color = goldBright, fontSize = 29.sp, fontWeight = FontWeight.Light)
    }
}

// Draws a radar dial in a canvas using either the bright gold or the dim text
// colour, depending on whether the radar is active.
@Composable
private fun VehicleRadar(modifier: Modifier = Modifier, active: Boolean) {
    // Every radius is a fraction of the canvas's smaller side, so the dial stays round in a
    // non-square box. On a 32 dp square, the filled disc spans 92 % of the side, the ring 62 % and
    // the centre dot 18 %.
    val colour = if (active) GoldBright else TextDim
    Canvas(modifier = modifier) {
        val c = Offset(size.width / 2f, size.height / 2f)
        val r = size.minDimension
        drawCircle(colour.copy(alpha = .17f), radius = r * .46f, center = c)
        drawCircle(colour.copy(alpha = .50f), radius = r * .31f, center = c, style = Stroke(width = 2f))
        drawCircle(colour, radius = r * .09f, center = c)
        // The sweep line runs from the centre to the point at 86 % of the width and 22 % of the
        // height, which is toward the upper right. Stroke widths are in pixels, not dp.
        drawLine(colour.copy(alpha = .75f), c, Offset(size.width * .86f, size.height * .22f), strokeWidth = 2f)
    }
}

// Activity feed card: a header with an eyebrow, title and "all" link, then up to
// four activity rows separated by hairlines, or an empty-state message.
@Composable
fun ActivityFeed(activity: List<ActivityItem>, onOpen: () -> Unit) {
    UIHSCard {
        Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
            Column {
                Eyebrow("空间脉搏")
                Spacer(Modifier.height(3.dp))
                Text("刚刚发生", color = textPrimary, fontSize = 22.sp, fontWeight = FontWeight.Light)
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(37.dp).clip(CircleShape).background(Color(0xFF24231F)), contentAlignment = Alignment.Center) {
                    Text("◴", color = gold, fontSize = 19.sp)
                }
                Spacer(Modifier.width(8.dp))
                Text("全部 ›", modifier = Modifier
                    .clip(RoundedCornerShape(12.dp))
                    .clickable(onClick = onOpen)
                    .padding(horizontal = 9.dp, vertical = 7.dp), color = goldBright, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            }
        }
        Spacer(Modifier.height(8.dp))
        // An empty list shows only the message; no rows or dividers are drawn.
        if (activity.isEmpty()) {
            Text("当前车库暂时没有新的动态", color = textMuted, modifier = Modifier.padding(vertical = 18.dp))
        } else {
            // Up to four rows are drawn. A divider follows each row except the last one shown,
            // which is lastIndex capped at 3. With six items, dividers follow rows 0 to 2. With
            // two items, only row 0 gets one.
            activity.take(4).forEachIndexed { index, item ->
                ActivityRow(item)
                if (index != activity.lastIndex.coerceAtMost(3)) Box(Modifier.fillMaxWidth().height(1.dp).background(hairline))
            }
        }
    }
}

// Camera preview card: shows a placeholder or the live player with connecting/error
// overlays, plus a status bar with stream state and controller readings.
@Composable
private fun HomeCameraPreview(
    controller: ControllerUnit,
    camera: CameraUnit?,
    active: Boolean,
    modifier: Modifier = Modifier,
) {
    // Keyed on camera id, URL, forceTcp, status and active, so a change to any of them resets the
    // state. `&&` binds tighter than `||`, so the offline test applies only when version is not
    // blank. A camera with a blank version and OFFLINE status therefore starts in CONNECTING.
    var playbackState by remember(camera?.id, camera?.rtspUrl, camera?.forceTcp, camera?.status, active) {
        mutableStateOf(
            if (!active || camera == null || camera.rtspUrl.isBlank() || camera.version.isNotBlank() && camera.status == CameraStatus.OFFLINE) {
                RtspPlaybackState.IDLE
            } else {
                RtspPlaybackState.CONNECTING
            },
        )
    }
    // The error text resets on a change of camera, URL or active, but not on a status or transport
    // change.
    var playbackError by remember(camera?.id, camera?.rtspUrl, active) {
        mutableStateOf("")
    }
    // Keyed only on camera id, so the counter survives URL and transport changes. It is passed to
    // RtspVideoPlayer on every composition, and only the retry tap changes it.
    var retryToken by remember(camera?.id) {
        mutableIntStateOf(0)
    }
    // null means no override is in effect and the camera's own forceTcp applies. The override is
    // cleared whenever the camera, its URL or its forceTcp setting changes.
    var transportOverrideForceTcp by remember(camera?.id, camera?.rtspUrl, camera?.forceTcp) {
        mutableStateOf<Boolean?>(null)
    }
    // The override wins, then the camera's flag, and TCP is assumed when there is no camera.
    val effectiveForceTcp = transportOverrideForceTcp ?: camera?.forceTcp ?: true

    Box(
        modifier = modifier
            .clip(RoundedCornerShape(21.dp))
            .background(Color(0xFF090B0A)),
    ) {
        // The branch order matches the initial-state conditions above and the statusText order
        // below. Only the final branch creates a player; every other case shows the static visual.
        if (camera == null) {
            GarageCameraVisual(
                modifier = Modifier.fillMaxSize(),
                offline = true,
            )
        } else if (!active) {
            GarageCameraVisual(
                modifier = Modifier.fillMaxSize(),
                offline = camera.status == CameraStatus.OFFLINE,
            )
        } else if (camera.version.isNotBlank() && camera.status == CameraStatus.OFFLINE) {
            GarageCameraVisual(
                modifier = Modifier.fillMaxSize(),
                offline = true,
            )
        } else if (camera.rtspUrl.isBlank()) {
            GarageCameraVisual(
                modifier = Modifier.fillMaxSize(),
                offline = true,
            )
        } else {
            // The callback writes both playback state and message back into this composable, and
            // the overlays and the status pill read them from there.
            RtspVideoPlayer(
                camera,
                true,
                effectiveForceTcp,
                retryToken,
                Modifier.fillMaxSize(),
            ) { state, message ->
                playbackState = state
                playbackError = message
            }
            // IDLE is grouped with CONNECTING, so a player that has not reported yet still shows
            // the connecting overlay.
            if (playbackState == RtspPlaybackState.CONNECTING || playbackState == RtspPlaybackState.IDLE) {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Color.Black.copy(alpha = 0.38f)),
                )
                Column(
                    modifier = Modifier.align(Alignment.Center),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Top,
                ) {
                    Text("正在连接视频", color = textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(4.dp))
                    Text("正在连接…", color = textMuted, fontSize = 11.sp)
                }
            }
            if (playbackState == RtspPlaybackState.ERROR) {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Color.Black.copy(alpha = 0.72f)),
                )
                Column(
                    modifier = Modifier
                        .align(Alignment.Center)
                        .padding(horizontal = 24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Top,
                ) {
                    Text("视频连接失败", color = textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(4.dp))
                    Text(
                        text = homePlaybackErrorMessage(playbackError),
                        color = textMuted,
                        fontSize = 10.sp,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Spacer(Modifier.height(8.dp))
                    // The transport-switch label appears only when the error text contains "403"
                    // and TCP is the transport in effect. Once the override sets TCP off, a second
                    // 403 shows the plain retry label.
                    val retryLabel = if (playbackError.contains("403") && effectiveForceTcp) {
                        "切换连接方式重试"
                    } else {
                        "点击重试"
                    }
                    Text(
                        text = retryLabel,
                        modifier = Modifier
                            .clip(RoundedCornerShape(12.dp))
                            .background(Color(0xD9101111))
                            .clickable {
                                // For example, with a 403 while TCP is in effect, the tap sets the
                                // override to false, so effectiveForceTcp becomes false, and then
                                // bumps the token. playbackState is not keyed on the override, so
                                // the overlay changes only when the player reports a new state.
                                if (playbackError.contains("403") && effectiveForceTcp) {
                                    transportOverrideForceTcp = false
                                    retryToken += 1
                                } else {
                                    retryToken += 1
                                }
                            }
                            .padding(horizontal = 13.dp, vertical = 7.dp),
                        color = goldBright,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
        }
        // Both flags require active, so a leftover PLAYING or ERROR state on an inactive card
        // never counts.
        val streamPlaying = active && playbackState == RtspPlaybackState.PLAYING
        val streamError = active && playbackState == RtspPlaybackState.ERROR
        // The first matching case wins. An inactive card whose camera is OFFLINE shows danger,
        // while an inactive online camera shows textDim. An active card that is neither playing
        // nor failed shows gold.
        val indicatorColor = when {
            streamPlaying -> success
            streamError || camera == null || camera.status == CameraStatus.OFFLINE -> danger
            active -> gold
            else -> textDim
        }
        // Checked in the same order as the branches above. For example, an active camera with a
        // blank version and OFFLINE status passes the offline check, so "连接中" is shown until the
        // player reports a state.
        val statusText = when {
            camera == null -> "暂无摄像头"
            !active -> "选择后播放"
            camera.version.isNotBlank() && camera.status == CameraStatus.OFFLINE -> "暂时离线"
            camera.rtspUrl.isBlank() -> "视频未配置"
            streamPlaying -> "实时"
            streamError -> "连接失败"
            else -> "连接中"
        }
        Row(
            modifier = Modifier
                .align(Alignment.TopStart)
                .fillMaxWidth()
                .padding(10.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Row(
                modifier = Modifier
                    .clip(RoundedCornerShape(13.dp))
                    .background(Color(0xD9101111))
                    .padding(horizontal = 10.dp, vertical = 7.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(modifier = Modifier.size(7.dp).clip(CircleShape).background(indicatorColor))
                Spacer(Modifier.width(7.dp))
                Text(statusText, color = textPrimary, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            }
            Row(
                modifier = Modifier
                    .clip(RoundedCornerShape(13.dp))
                    .background(Color(0xD9101111))
                    .padding(horizontal = 10.dp, vertical = 7.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Readings come from the controller rather than the camera, so they show even when
                // there is no camera.
                Text("♨ ${controller.temperature}°", color = textPrimary, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                Text("◌ ${controller.humidity}%", color = textPrimary, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}

/**
 * A styled clickable label with no alignment set, so the text sits at the start of whatever width
 * the caller's modifier gives it.
 */
@Composable
private fun FocusButton(label: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    Text(text = label, modifier = modifier.clip(RoundedCornerShape(15.dp)).background(Color(0xFF17181B)).clickable { onClick() }.padding(vertical = 13.dp), color = textPrimary, fontSize = 12.sp, fontWeight = FontWeight.Bold)
}

/**
 * Fills the space its parent allows and centres a single muted line in it.
 */
@Composable
private fun EmptyState(text: String) {
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Text(text = text, color = textMuted, fontSize = 13.sp)
    }
}

/**
 * Checked in order: "403" wins over a timeout; for example, "403 timeout" gives the rejection
 * text. "Read Timed Out" matches the case-insensitive timeout test. Other non-blank text is shown
 * as is, and blank text falls back to the generic failure line.
 */
private fun homePlaybackErrorMessage(message: String): String {
    return when {
        message.contains("403") -> "当前 RTSP 连接被拒绝，可切换 UDP/TCP。"
        message.contains("timed out", ignoreCase = true) || message.contains("timeout", ignoreCase = true) -> "连接超时，可能需要切换到另一个连接方式。"
        message.isNotBlank() -> message
        else -> "播放器连接失败。"
    }
}

/**
 * 播放失败后重试：强制 TCP 时遇到 403 则取消 TCP 覆盖，然后递增重试令牌以重新开始播放。
 */
private fun retryAfterPlaybackError(
    effectiveForceTcp: Boolean,
    playbackError: MutableState<String>,
    transportOverrideForceTcp: MutableState<Boolean?>,
    retryToken: MutableIntState,
) {
    // Takes the state holders themselves, so the writes land in the composable that owns them. The
    // 403 test reads the error text current at call time.
    if (playbackError.value.contains("403") && effectiveForceTcp) {
        transportOverrideForceTcp.value = false
    }
    retryToken.intValue = retryToken.intValue + 1
}

// ─── Activity row ─────────────────────────────────────────────────────────────
@Composable
internal fun ActivityRow(item: ActivityItem) {
    // item.tone must be exactly "success" or "warning" to get a colour; any other value, including
    // a different case, uses textDim. The title has no line limit and wraps, the detail is capped
    // at two lines and the time at one.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 15.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Box(
            modifier = Modifier
                .padding(top = 6.dp)
                .size(8.dp)
                .clip(CircleShape)
                .background(
                    when (item.tone) {
                        "success" -> success
                        "warning" -> warning
                        else -> textDim
                    },
                ),
        )
        Spacer(Modifier.width(14.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(
                item.title,
                color = textPrimary,
                fontWeight = FontWeight.Bold,
                fontSize = 16.sp,
            )
            Spacer(Modifier.height(3.dp))
            Text(
                item.detail,
                color = textMuted,
                fontSize = 13.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.height(6.dp))
            Text(
                item.time,
                color = textDim,
                fontSize = 11.sp,
                maxLines = 1,
            )
        }
    }
}
