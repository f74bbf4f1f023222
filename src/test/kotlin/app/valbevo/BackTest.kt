/*
 * Checks that system back closes the topmost layer each time and returns to the chat: the paywall,
 * then the profile under it, then an open call.
 */
package app.valbevo

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class BackTest : AppTest() {
    /**
     * Goes through the activity's dispatcher, the same path the system back gesture takes.
     */
    private fun back() = scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }

    @Test fun systemBackClosesTheTopmostScreen() {
        signIn()
        press("More")
        click("Premium")
        waitFor("Choose your plan")
        back()
        waitFor("Message…")
        assertFalse(vm.showPaywall)
        press("More")
        click("Profile")
        click("Premium Plan")
        waitFor("Choose your plan")
        back()
        waitFor("Your Profile")
        back()
        waitFor("Message…")
        press("Call")
        waitFor("00:00")
        back()
        waitFor("Message…")
        assertEquals(Stage.CHAT, vm.stage)
    }
}
