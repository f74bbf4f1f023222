/*
 * Base for the UI tests. Each test starts the local Backend, resets the view-model factory and
 * launches MainActivity through ActivityScenario, so the app reads its real TokenStore and talks
 * to the backend over HTTP. The helpers find nodes by visible text or content description and wait
 * by polling while the main looper runs. requestOtp() and signIn() chain the helpers into the
 * login flow that most tests begin with.
 */
package app.valbevo

import android.os.Looper
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.valbevo.data.Api
import app.valbevo.data.TokenStore
import app.valbevo.stubs.Backend
import java.time.Duration
import kotlin.random.Random
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Starts the stand-in backend, then MainActivity as a user would; helpers type and click by the texts on screen. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    /**
     * An empty rule launches nothing; it only finds the composition of whatever activity launch()
     * starts.
     */
    @get:Rule val ui = createEmptyComposeRule()
    lateinit var scenario: ActivityScenario<MainActivity>
    lateinit var vm: AppViewModel
    /**
     * A 10-digit number starting with 9; the backend keys it with 91 in front, as user() and
     * LaunchTest expect.
     */
    val phone = "9" + Random.nextLong(100_000_000, 1_000_000_000)

    // The factory keeps the first Application it sees; each test gets its own, so each starts from a first run.
    @Before fun start() {
        Backend.start()
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    }

    @After fun closeApp() { if (::scenario.isInitialized) scenario.close() }

    fun launch() {
        // Closing first keeps a single activity alive, so the vm read next belongs to the one on
        // screen.
        if (::scenario.isInitialized) scenario.close()
        scenario = ActivityScenario.launch(MainActivity::class.java)
        // Read through the activity's own ViewModelProvider, so it is the same instance the screen
        // draws from.
        scenario.onActivity { vm = ViewModelProvider(it)[AppViewModel::class.java] }
    }

    /** Waits for cond, running what the network posts to the main looper meanwhile. */
    fun until(timeout: Long = 10_000, cond: () -> Boolean) = ui.waitUntil(timeout) { shadowOf(Looper.getMainLooper()).idle(); cond() }

    /** Moves Robolectric's clock on, running what falls due. */
    fun elapse(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    fun waitFor(text: String) = until { ui.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    /** Clicks the node with exactly this text, scrolled into view where it scrolls. */
    fun click(text: String) {
        waitFor(text)
        // performScrollTo fails on nodes outside a scrolling container; that failure is dropped
        // and the click still happens.
        ui.onNodeWithText(text).apply { runCatching { performScrollTo() } }.performClick()
    }

    fun press(description: String) {
        until { ui.onAllNodes(hasContentDescription(description)).fetchSemanticsNodes().isNotEmpty() }
        ui.onNodeWithContentDescription(description).performClick()
    }

    /**
     * onNode needs exactly one match, so this works only on screens with a single text field.
     */
    fun type(text: String) { ui.onNode(hasSetTextAction()).performTextInput(text) }

    /** Skips onboarding and asks for an OTP for phone; returns the code the stand-in made. */
    fun requestOtp(): String {
        launch()
        click("Skip")
        type(phone)
        click("Continue")
        waitFor("Dev OTP: ")
        // The OTP arrives as the notice, for example Dev OTP: 123456, and the prefix is cut off.
        return vm.notice!!.removePrefix("Dev OTP: ")
    }

    /** Signs in through the OTP steps and waits for the chat. */
    fun signIn() {
        type(requestOtp())
        click("Verify")
        waitFor("How's your day going?")
    }

    /**
     * !! fails the test when the backend has no user for this phone.
     */
    fun user() = Backend.users["91$phone"]!!

    /** The app's own store, as the next launch reads it. */
    val store get() = TokenStore(ApplicationProvider.getApplicationContext())

    /** The view model's own Api, to revoke its token. */
    fun api() = AppViewModel::class.java.getDeclaredField("api").apply { isAccessible = true }.get(vm) as Api
}
