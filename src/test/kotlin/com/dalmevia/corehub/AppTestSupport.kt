package com.dalmevia.corehub

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import com.dalmevia.corehub.data.CenterProfile
import com.dalmevia.corehub.data.UIHSStore
import com.dalmevia.corehub.data.UIHSStoreViewModel
import com.dalmevia.corehub.stubs.StandInCenter
import com.dalmevia.corehub.stubs.StandInKeystore
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

// Shared by the UI tests: MainActivity started with the stand-ins, and the few steps that bring the
// app to a state (a local account, the stand-in center bound and signed in, synced).

typealias AppRule = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

/**
 * The compose rule that launches MainActivity on a phone-sized screen, with the keystore stand-in
 * installed (and not refusing) first. Use as `@get:Rule val compose = appRule()`.
 */
fun appRule(): AppRule {
    StandInKeystore.install()
    // refuse is a flag on a shared object, so it is reset here in case an earlier test left it on.
    StandInKeystore.refuse = false
    // Qualifiers are set before the rule is created, so the activity it launches already uses this
    // screen size.
    RuntimeEnvironment.setQualifiers(PHONE_SCREEN)
    // Lifecycle caches its AndroidViewModelFactory, with the Application it was made for, in a
    // static field. Within one Robolectric sandbox that is an earlier test's Application, so the
    // store would read that test's preferences; dropping the cache gives each test its own.
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
        .apply { isAccessible = true }
        .set(null, null)
    return createAndroidComposeRule<MainActivity>()
}

/**
 * Robolectric's default screen (320x470 dp) cuts the login form; this one is taller. A wider one
 * would hang every dialog holding a text field under Robolectric (robolectric#8460).
 */
const val PHONE_SCREEN = "w320dp-h780dp"

/**
 * The stand-in center on a loopback port, started from its seed file on first use and stopped
 * after the test. Use as `@get:Rule val centerRule = CenterRule()`, then `centerRule.center`.
 */
class CenterRule(val username: String = "operator", val password: String = "center-pass") : ExternalResource() {
    /**
     * Stays null until center is first read, and after() stops the center only if it was started,
     * so tests that never read center start no server.
     */
    private var started: StandInCenter? = null
    val center: StandInCenter
        get() = started ?: StandInCenter.start(File(StandInCenter.DEFAULT_SEED_PATH), username, password)
            .also { started = it }

    override fun after() {
        started?.stop()
        started = null
    }
}

/** The store MainActivity shows, from its ViewModel. */
val AppRule.store: UIHSStore
    get() = checkNotNull(storeModel.store) { "no store: storage failed" }

/**
 * ViewModelProvider on the activity returns the ViewModel held by MainActivity's ViewModel store,
 * so it is the same store across reopen().
 */
val AppRule.storeModel: UIHSStoreViewModel
    get() = ViewModelProvider(activity)[UIHSStoreViewModel::class.java]

/**
 * Runs main-thread work (the store's replies), recomposes and lets Robolectric's clock move on,
 * until [condition] holds.
 */
fun AppRule.waitFor(what: String, timeoutMs: Long = 15_000, condition: () -> Boolean) {
    // The deadline uses the wall clock because the Robolectric clock is advanced by this loop
    // itself. The condition is tested before the deadline, so a condition met on the last pass
    // still succeeds.
    val deadline = System.currentTimeMillis() + timeoutMs
    while (true) {
        waitForIdle()
        if (condition()) return
        check(System.currentTimeMillis() < deadline) { "timed out waiting for $what; on screen: ${screenTexts()}" }
        // Each pass moves the main looper 50 ms forward, which fires posted and delayed callbacks,
        // then sleeps 10 ms of real time for work on other threads.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(10)
    }
}

fun AppRule.waitForText(text: String, timeoutMs: Long = 15_000) =
    waitFor("text \"$text\"", timeoutMs) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

/** The texts on screen, for failure messages. */
fun AppRule.screenTexts(): List<String> =
    onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)).fetchSemanticsNodes()
        .flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }

/** Registers and signs in a local account through the store. */
fun AppRule.registerAccount(
    name: String = "林一",
    account: String = "13800000000",
    password: String = "secret123",
) {
    // "pending" marks a reply that has not yet arrived, because the callback reports null on
    // success and a message on failure.
    var result: String? = "pending"
    store.registerUserAsync(name, account, password, password) { result = it }
    waitFor("registration") { result != "pending" }
    check(result == null) { "registration failed: $result" }
}

/**
 * Binds the stand-in center as the active center, signs in to it with the stand-in's account and
 * waits for the first sync.
 */
fun AppRule.bindAndSignIn(center: CenterRule) {
    val store = store
    check(store.bindCenter(CenterProfile(id = "", name = "", address = "", apiBaseUrl = center.center.baseUrl), activate = true))
    var result: String? = "pending"
    store.authenticateCenter(center.username, center.password) { result = it }
    waitFor("center sign-in") { result != "pending" }
    check(result == null) { "center sign-in failed: $result" }
    // Sign-in success alone is not enough: setUpHome and the tests expect the store to hold
    // controllers.
    waitUntilSynced()
}

fun AppRule.waitUntilSynced() =
    waitFor("center sync") { store.centerConnected && !store.centerChecking && store.controllers.isNotEmpty() }

/** The app as a user has set it up: account, Wi-Fi, the stand-in center; then reopened at home. */
fun AppRule.setUpHome(center: CenterRule) {
    // The order follows setup: the account first, then the saved Wi-Fi, then the center; reopen
    // brings the app back to the home screen.
    registerAccount()
    store.saveWifi("UIHS-Home")
    bindAndSignIn(center)
    reopen()
}

/** Recreates MainActivity, as when the app is reopened; the store lives on in its ViewModel. */
fun AppRule.reopen() {
    // recreate keeps the activity's ViewModel store, so the store and its state survive while the
    // UI is rebuilt.
    activityRule.scenario.recreate()
    waitForIdle()
}
