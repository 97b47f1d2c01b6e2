/*
 * Top-level navigator that holds the current Screen in Compose state and draws one screen
 * composable for it, with overlays on top. The starting screen comes from the store's sign-in and
 * setup flags, and a LaunchedEffect re-checks those flags so that losing sign-in or an unfinished
 * setup forces LOGIN or WIFI_SETUP. Child screens get callbacks that either go through navigate,
 * which records childReturn, or jump to a fixed screen or to childReturn, and the BackHandlers
 * repeat those same exits. The bottom bar, a gateway re-auth banner and a toast are layered over
 * the screen, and the membership sets below decide where each one appears.
 */
package com.dalmevia.corehub.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalmevia.corehub.data.UIHSStore
import com.dalmevia.corehub.ui.theme.goldBright
import com.dalmevia.corehub.ui.theme.ink
import com.dalmevia.corehub.ui.theme.surface3
import com.dalmevia.corehub.ui.theme.textDim
import com.dalmevia.corehub.ui.theme.textPrimary

@Composable
fun UIHSApp(store: UIHSStore) {
    // The start screen is chosen once through remember, with sign-in checked before setup, so a
    // signed-out user whose setup is done still lands on LOGIN; later flag changes are handled by
    // the LaunchedEffect.
    var screen by remember {
        mutableStateOf(
            when {
                !store.isSignedIn -> Screen.LOGIN
                !store.setupCompleted -> Screen.WIFI_SETUP
                else -> Screen.HOME
            }
        )
    }
    // Starts as HOME, so back from a child opened before any main tab was left (for example from
    // CAMERAS) returns to HOME.
    var childReturn by remember { mutableStateOf(Screen.HOME) }

    // Opening a child screen from a main tab remembers that tab as the return target.
    fun navigate(target: Screen) {
        // Only leaving HOME, DEVICES or ME updates childReturn. Opening a child from CAMERAS
        // or another child keeps the earlier return target, e.g. DEVICES → REMOTES sets it to
        // DEVICES. SCENES is both a tab and a child here, so back from SCENES goes to the tab it
        // was opened from, and SCENES itself never becomes the return target.
        if (target in setOf(Screen.SCENES, Screen.VEHICLES, Screen.ACTIVITIES, Screen.REMOTES, Screen.WIFI_SETUP, Screen.GATEWAY_DISCOVERY, Screen.CENTER_MANAGEMENT) && screen in MainNavigationScreens && screen != Screen.SCENES) {
            childReturn = screen
        }
        // Assigned unconditionally, so moving between main tabs through the bottom bar is just a
        // screen change.
        screen = target
    }

    // Runs on first composition and whenever either flag changes. Losing sign-in sends every
    // screen to LOGIN. An unfinished setup only redirects app content screens, so LOGIN, REGISTER,
    // GATEWAY_DISCOVERY and CENTER_MANAGEMENT are not pulled back to WIFI_SETUP.
    LaunchedEffect(store.isSignedIn, store.setupCompleted) {
        if (!store.isSignedIn) screen = Screen.LOGIN
        else if (!store.setupCompleted && screen in AppContentScreens) screen = Screen.WIFI_SETUP
    }
    // The screen conditions of these handlers do not overlap, so at most one is enabled. HOME,
    // DEVICES, CAMERAS, ME and LOGIN have none, so back on them is left to the system.
    BackHandler(enabled = screen in setOf(Screen.SCENES, Screen.VEHICLES, Screen.ACTIVITIES, Screen.REMOTES)) {
        screen = childReturn
    }
    BackHandler(enabled = screen == Screen.REGISTER) {
        screen = Screen.LOGIN
    }
    BackHandler(enabled = screen == Screen.GATEWAY_DISCOVERY) {
        screen = Screen.WIFI_SETUP
    }
    BackHandler(enabled = screen == Screen.CENTER_MANAGEMENT) {
        screen = childReturn
    }
    // Uses the same helper as the screen's own onBack at the WIFI_SETUP branch, so system back and
    // the on-screen back end up in the same place.
    BackHandler(enabled = screen == Screen.WIFI_SETUP) {
        returnFromWifiSetup(store, childReturn) { screen = it }
    }

    Box(Modifier.fillMaxSize().background(ink)) {
        when (screen) {
            Screen.LOGIN -> LoginScreen(
                store = store,
                onOpenRegister = { screen = Screen.REGISTER },
                onLoginSuccess = { screen = if (store.setupCompleted) Screen.HOME else Screen.WIFI_SETUP }
            )
            Screen.REGISTER -> RegisterScreen(
                store = store,
                onBackToLogin = { screen = Screen.LOGIN },
                onRegistered = { screen = Screen.WIFI_SETUP }
            )
            Screen.WIFI_SETUP -> WifiSetupScreen(
                store = store,
                onBack = { returnFromWifiSetup(store, childReturn) { screen = it } },
                onOpenDiscovery = { screen = Screen.GATEWAY_DISCOVERY }
            )
            Screen.GATEWAY_DISCOVERY -> GatewayDiscoveryScreen(
                store = store,
                onBack = { screen = Screen.WIFI_SETUP },
                onDeviceReady = { screen = if (childReturn == Screen.ME) Screen.ME else Screen.HOME }
            )
            Screen.CENTER_MANAGEMENT -> CenterManagementScreen(
                store = store,
                onBack = { screen = childReturn }
            )
            // The main tabs and CAMERAS pass navigate, so a child opened from them can record a
            // return target.
            Screen.HOME -> HomeScreen(store) { navigate(it) }
            Screen.DEVICES -> DevicesScreen(store) { navigate(it) }
            // REMOTES, VEHICLES and ACTIVITIES get a plain back callback to childReturn instead.
            // SCENES gets no callback and relies on the BackHandler and the bottom bar.
            Screen.REMOTES -> RemoteControlScreen(store) { screen = childReturn }
            Screen.CAMERAS -> CamerasScreen(store) { navigate(it) }
            Screen.ME -> MeScreen(store) { navigate(it) }
            Screen.SCENES -> ScenesScreen(store)
            Screen.VEHICLES -> VehiclesScreen(store) { screen = childReturn }
            Screen.ACTIVITIES -> ActivityLogScreen(store) { screen = childReturn }
        }

        // The bar is only drawn on app content screens; login, setup, discovery and
        // CENTER_MANAGEMENT fill the whole screen.
        if (screen in AppContentScreens) {
            BottomNavigation(
                current = screen,
                modifier = Modifier.align(Alignment.BottomCenter),
                onNavigate = { navigate(it) }
            )
        }

        // The banner sits 104dp above the bottom edge so it clears the bar. It uses navigate, so
        // opening CENTER_MANAGEMENT from a main tab makes that tab the target of its back action.
        if (store.centerAuthRequired && screen in AppContentScreens) {
            Row(
                Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = 104.dp)
                    .clip(RoundedCornerShape(15.dp))
                    .background(surface3)
                    .clickable { navigate(Screen.CENTER_MANAGEMENT) }
                    .padding(horizontal = 16.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("网关需要重新认证 · 去认证", color = goldBright, fontSize = 12.sp, fontWeight = FontWeight.Medium)
            }
        }

        // CENTER_MANAGEMENT also shows toasts even though it has no bar, so its toast uses the
        // 24dp offset.
        if (screen in ToastScreens) {
            AnimatedVisibility(
                visible = store.toast != null,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = if (screen in AppContentScreens) {
                        // Toast offsets stack: 24dp with no bar, 104dp above the bar, and 158dp
                        // when the re-auth banner also occupies that space.
                        if (store.centerAuthRequired) 158.dp else 104.dp
                    } else 24.dp)
            ) {
                // AnimatedVisibility keeps this content composed while its exit animation runs,
                // after toast has turned null; the empty-string fallback covers that window.
                Text(
                    store.toast ?: "",
                    Modifier
                        .clip(RoundedCornerShape(15.dp))
                        .background(surface3)
                        .padding(horizontal = 20.dp, vertical = 12.dp),
                    color = textPrimary,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium
                )
            }
        }
    }
}

/**
 * SCENES counts as a main tab, which is why navigate has to exclude it explicitly when recording
 * childReturn.
 */
private val MainNavigationScreens = setOf(Screen.HOME, Screen.DEVICES, Screen.SCENES, Screen.ME)
/**
 * These are the screens that show the bottom bar and the banner, and the only screens the setup
 * check in the LaunchedEffect redirects.
 */
private val AppContentScreens = MainNavigationScreens + setOf(Screen.CAMERAS, Screen.VEHICLES, Screen.ACTIVITIES, Screen.REMOTES)
private val ToastScreens = AppContentScreens + Screen.CENTER_MANAGEMENT

/**
 * Goes back to a main tab only when setup is complete and childReturn is a main tab. Otherwise,
 * for example during first-time setup right after registering, it logs out and shows LOGIN, so an
 * unfinished setup cannot be left while signed in.
 */
private fun returnFromWifiSetup(store: UIHSStore, childReturn: Screen, onScreenChange: (Screen) -> Unit) {
    if (store.setupCompleted && childReturn in MainNavigationScreens) onScreenChange(childReturn)
    else {
        store.logout()
        onScreenChange(Screen.LOGIN)
    }
}

@Composable
private fun BottomNavigation(current: Screen, modifier: Modifier = Modifier, onNavigate: (Screen) -> Unit) {
    // The order of the pairs sets the left-to-right order, and each item gets weight 1f, so the
    // four tabs share the width equally.
    val items = listOf(
        Screen.HOME to "家",
        Screen.DEVICES to "空间",
        Screen.SCENES to "生活",
        Screen.ME to "我的"
    )
    Row(
        modifier
            .navigationBarsPadding()
            .padding(horizontal = 12.dp, vertical = 10.dp)
            .fillMaxWidth()
            .height(76.dp)
            .clip(RoundedCornerShape(25.dp))
            .background(Color(0xF7151617))
            .padding(6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // DEVICES also shows as selected while on REMOTES or CAMERAS. VEHICLES and ACTIVITIES
        // highlight no tab.
        items.forEach { (target, label) ->
            val selected = current == target || ((current == Screen.REMOTES || current == Screen.CAMERAS) && target == Screen.DEVICES)
            Column(
                Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .clip(RoundedCornerShape(19.dp))
                    .background(if (selected) Color(0xFF27231D) else Color.Transparent)
                    .clickable { onNavigate(target) },
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                BottomNavIcon(target, selected)
                Spacer(Modifier.height(2.dp))
                Text(label, color = if (selected) goldBright else textDim, fontSize = 11.sp, fontWeight = if (selected) FontWeight.Medium else FontWeight.Normal)
            }
        }
    }
}

@Composable
private fun BottomNavIcon(target: Screen, selected: Boolean) {
    val tint = if (selected) goldBright else textDim
    Canvas(Modifier.width(28.dp).height(28.dp)) {
        // Widths are given in dp and converted to pixels inside the DrawScope, with a thicker
        // stroke when selected.
        val stroke = Stroke(width = if (selected) 2.35f.dp.toPx() else 1.9f.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round)
        when (target) {
            // Every coordinate is a fraction of the canvas size, so the icons scale with the 28dp
            // box. The house has its roof peak at (0.50, 0.18) and a door notch between x 0.39 and
            // 0.61 that reaches up to y 0.61.
            Screen.HOME -> {
                val house = Path().apply {
                    moveTo(size.width * .15f, size.height * .48f)
                    lineTo(size.width * .50f, size.height * .18f)
                    lineTo(size.width * .85f, size.height * .48f)
                    lineTo(size.width * .85f, size.height * .82f)
                    lineTo(size.width * .61f, size.height * .82f)
                    lineTo(size.width * .61f, size.height * .61f)
                    lineTo(size.width * .39f, size.height * .61f)
                    lineTo(size.width * .39f, size.height * .82f)
                    lineTo(size.width * .15f, size.height * .82f)
                    close()
                }
                // The faint fill is drawn before the outline so the stroke stays on top.
                if (selected) drawPath(house, tint.copy(alpha = .10f))
                drawPath(house, tint, style = stroke)
            }
            Screen.DEVICES -> {
                // Cells are 0.27 wide at offsets 0.15 and 0.58: 0.15 + 0.27 = 0.42 leaves a 0.16
                // gap, and 0.58 + 0.27 = 0.85 leaves a 0.15 margin that matches the left one.
                val cell = size.width * .27f
                val radius = CornerRadius(size.width * .065f, size.width * .065f)
                val positions = listOf(
                    Offset(size.width * .15f, size.height * .15f),
                    Offset(size.width * .58f, size.height * .15f),
                    Offset(size.width * .15f, size.height * .58f),
                    Offset(size.width * .58f, size.height * .58f)
                )
                positions.forEachIndexed { index, offset ->
                    if (selected && (index == 0 || index == 3)) drawRoundRect(tint.copy(alpha = .18f), offset, Size(cell, cell), radius)
                    drawRoundRect(tint, offset, Size(cell, cell), radius, style = stroke)
                }
            }
            Screen.ME -> {
                drawCircle(tint, radius = size.width * .15f, center = Offset(size.width * .50f, size.height * .31f), style = stroke)
                // The shoulders are an open path made of two cubic curves that meet at (0.50,
                // 0.53), directly below the head circle.
                val body = Path().apply {
                    moveTo(size.width * .18f, size.height * .83f)
                    cubicTo(size.width * .18f, size.height * .62f, size.width * .34f, size.height * .53f, size.width * .50f, size.height * .53f)
                    cubicTo(size.width * .66f, size.height * .53f, size.width * .82f, size.height * .62f, size.width * .82f, size.height * .83f)
                }
                // The fill copies the open body and closes it along the bottom from (0.82, 0.83)
                // back to (0.18, 0.83), because an open path would not fill the intended area.
                if (selected) drawPath(Path().apply {
                    addPath(body)
                    lineTo(size.width * .18f, size.height * .83f)
                    close()
                }, tint.copy(alpha = .08f))
                drawPath(body, tint, style = stroke)
            }
            Screen.SCENES -> {
                // Unlike the other icons, this one has no selected fill; only its tint and stroke
                // width change.
                drawCircle(tint, radius = size.width * .32f, center = Offset(size.width * .50f, size.height * .50f), style = stroke)
                val play = Path().apply {
                    moveTo(size.width * .42f, size.height * .34f)
                    lineTo(size.width * .67f, size.height * .50f)
                    lineTo(size.width * .42f, size.height * .66f)
                    close()
                }
                drawPath(play, tint, style = stroke)
            }
            else -> Unit
        }
    }
}

/**
 * Composable because WindowInsets.statusBars is read from composition. The status-bar inset is
 * applied before the 16dp side padding, and no bottom padding is added.
 */
@Composable
fun Modifier.uihsPagePadding(): Modifier {
    return this
        .fillMaxSize()
        .windowInsetsPadding(WindowInsets.statusBars)
        .padding(horizontal = 16.dp)
}
