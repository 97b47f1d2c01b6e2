// Stands in for a person using the app on a phone: Robolectric is the phone. It starts the
// stand-in center on a loopback port from its seed, with the seed's cameras on a stand-in camera,
// feeds the host's Wi-Fi and mDNS from a host settings file (-Dhost=FILE, default
// stubs/host/host-settings.json), installs the keystore stand-in, launches
// MainActivity and plays a steps file, printing each screen's visible texts and writing the
// screenshots it is asked for as PNG files. Not a test (surefire skips it); run it with JUnitCore:
//   mvn -q exec:exec -Dexec.executable=java -Dexec.classpathScope=test \
//     "-Dexec.args=-Drobolectric.usePreinstrumentedJars=false -Dsteps=stubs/host/steps/login-home.txt -cp %classpath org.junit.runner.JUnitCore com.dalmevia.corehub.stubs.AppRun"
//
// Steps, one a line (# starts a comment):
//   tap TEXT            click the node showing TEXT
//   type LABEL = VALUE  type VALUE into the text field labelled LABEL
//   back                press the system back button
//   wait TEXT           wait until TEXT shows
//   show TEXT           scroll the list until TEXT is on screen
//   shot NAME           write the screen to SHOTS/NAME.png (-Dshots=DIR, default target/run-shots)
//   center              bind the stand-in center and sign in to it through the app's store
//   reopen              recreate the activity, as when the app is opened again
//   swipe left|right    swipe the garage pager
// -Dscreen=QUALIFIERS sets the phone's screen (default w320dp-h780dp-xhdpi).
package com.dalmevia.corehub.stubs

import android.app.Activity
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.swipeRight
import androidx.compose.ui.test.SemanticsMatcher
import androidx.lifecycle.ViewModelProvider
import com.dalmevia.corehub.MainActivity
import com.dalmevia.corehub.data.CenterProfile
import com.dalmevia.corehub.data.UIHSStore
import com.dalmevia.corehub.data.UIHSStoreViewModel
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [HostConnectivityManager::class, HostInstrumentation::class, HostNsdManager::class])
class AppRun {
    private val centerUser = System.getProperty("center.user") ?: "operator"
    private val centerPassword = System.getProperty("center.password") ?: "center-pass"
    private val camera = StandInCamera.start()
    private val center: StandInCenter = StandInCenter.start(
        File(System.getProperty("seed") ?: StandInCenter.DEFAULT_SEED_PATH), centerUser, centerPassword,
        rtspBase = camera.baseUrl,
    )

    @get:Rule
    val compose = run {
        StandInKeystore.install()
        RuntimeEnvironment.setQualifiers(System.getProperty("screen") ?: "w320dp-h780dp-xhdpi")
        createAndroidComposeRule<MainActivity>()
    }

    private val store: UIHSStore
        get() = checkNotNull(ViewModelProvider(compose.activity)[UIHSStoreViewModel::class.java].store) { "storage failed" }

    private var lastTexts: List<String> = emptyList()

    @Test
    fun play() {
        val steps = File(checkNotNull(System.getProperty("steps")) { "give the steps file: -Dsteps=FILE" })
        val shots = File(System.getProperty("shots") ?: "target/run-shots").apply { mkdirs() }
        println("stand-in center at ${center.baseUrl}, stand-in camera at ${camera.baseUrl}")
        HostNetwork.apply(File(System.getProperty("host") ?: HostNetwork.DEFAULT_SETTINGS.path), center.baseUrl)
        try {
            printScreen()
            steps.readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }.forEach { line ->
                println("> $line")
                val verb = line.substringBefore(' ')
                val arg = line.substringAfter(' ', "").trim()
                when (verb) {
                    "tap" -> compose.onAllNodesWithText(arg).onFirst().scrolledTo().performClick()
                    "type" -> {
                        val label = arg.substringBefore('=').trim()
                        compose.onAllNodes(hasSetTextAction() and hasText(label)).onFirst().scrolledTo()
                            .performTextInput(arg.substringAfter('=').trim())
                    }
                    "back" -> compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
                    "wait" -> waitUntil("\"$arg\"") { compose.onAllNodesWithText(arg).fetchSemanticsNodes().isNotEmpty() }
                    "show" -> compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange))
                        .onFirst().performScrollToNode(hasText(arg))
                    "shot" -> {
                        settle()
                        val out = File(shots, "$arg.png")
                        val bitmap = captureWindow(compose.activity)
                        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                        println("screenshot ${bitmap.width}x${bitmap.height} -> ${out.absolutePath}")
                    }
                    "center" -> bindCenter()
                    "reopen" -> compose.activityRule.scenario.recreate()
                    "swipe" -> compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.HorizontalScrollAxisRange)).onFirst().performTouchInput {
                        if (arg == "right") swipeRight() else swipeLeft()
                    }
                    else -> error("unknown step: $line")
                }
                settle()
                printScreen()
            }
        } finally {
            center.stop()
            camera.close()
        }
    }

    private fun bindCenter() {
        val store = store
        check(store.bindCenter(CenterProfile(id = "", name = "", address = "", apiBaseUrl = center.baseUrl), activate = true))
        var result: String? = "pending"
        store.authenticateCenter(centerUser, centerPassword) { result = it }
        waitUntil("center sign-in") { result != "pending" }
        check(result == null) { "center sign-in failed: $result" }
        waitUntil("center sync") { store.centerConnected && !store.centerChecking }
    }

    /** Scrolls the node into view when it sits in a scrolling list (a no-op elsewhere). */
    private fun SemanticsNodeInteraction.scrolledTo(): SemanticsNodeInteraction = apply { runCatching { performScrollTo() } }

    /** Lets the app's replies and animations run for a moment. */
    private fun settle() {
        repeat(10) {
            compose.waitForIdle()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
        compose.waitForIdle()
    }

    private fun waitUntil(what: String, timeoutMs: Long = 20_000, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (true) {
            compose.waitForIdle()
            if (condition()) return
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
    }

    /** Prints the texts on screen, top to bottom, when they differ from the last print. */
    private fun printScreen() {
        val root = compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().firstOrNull() ?: return
        val window = root.boundsInRoot
        val texts = mutableListOf<Pair<Rect, String>>()
        fun walk(node: SemanticsNode) {
            val bounds = node.boundsInRoot
            if (bounds.width > 0f && bounds.height > 0f && bounds.overlaps(window)) {
                node.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += bounds to it.text }
                node.config.getOrNull(SemanticsProperties.EditableText)?.let { if (it.text.isNotEmpty()) texts += bounds to "[${it.text}]" }
            }
            node.children.forEach(::walk)
        }
        walk(root)
        val lines = texts.sortedWith(compareBy({ it.first.top }, { it.first.left })).map { it.second }.filter { it.isNotBlank() }
        if (lines == lastTexts) return
        lastTexts = lines
        println("--- screen ---")
        lines.forEach { println("  $it") }
    }

    /** Compose's captureToImage() times out under Robolectric; PixelCopy renders in NATIVE mode. */
    private fun captureWindow(activity: Activity): Bitmap {
        val decor = activity.window.decorView
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        var result = -1
        PixelCopy.request(activity.window, bitmap, { result = it }, Handler(Looper.getMainLooper()))
        ShadowLooper.idleMainLooper()
        check(result == PixelCopy.SUCCESS) { "PixelCopy failed: $result" }
        return bitmap
    }
}
