// The README's start command: starts the stand-in backend on 127.0.0.1, points the app at it,
// launches MainActivity under Robolectric and prints the texts of its first screen. It asserts nothing.
package app.valbevo

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import app.valbevo.stubs.Backend
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Runs under Robolectric, so the activity and its Compose UI run on the JVM with no device.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    /**
     * Order 0 puts this rule outside the compose rule, so Backend.start() runs before MainActivity
     * is launched and the app's first requests find a server.
     */
    @get:Rule(order = 0) val backend = object : ExternalResource() { override fun before() { Backend.start() } }
    @get:Rule(order = 1) val app = createAndroidComposeRule<MainActivity>()

    @Test fun start() {
        // Lets the first composition and the work it posts settle before the screen is read.
        app.waitForIdle()
        println("Backend: " + BuildConfig.API_BASE)
        // Every node with a Text property holds a list of strings; they are flattened into one
        // printed line per string.
        app.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)).fetchSemanticsNodes()
            .flatMap { it.config[SemanticsProperties.Text] }
            .forEach { println(it.text) }
    }
}
