/*
 * Tests voice calls against the backend's daily allowance of DAILY_CALL_SECONDS: the on-screen
 * countdown, the call that opens when the allowance is spent, and a premium user's counter that
 * stays still.
 */
package app.valbevo

import androidx.compose.ui.test.hasText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import app.valbevo.stubs.Backend

class CallTest : AppTest() {
    @Test fun callsTheCompanion() {
        signIn()
        press("Call")
        waitFor("Voice call · 5m left today")
        waitFor("00:00")
        press("Mute")
        waitFor("Unmute")
        press("Speaker")
        assertTrue(vm.callMuted && vm.callSpeaker)
        elapse(2000)
        waitFor("00:02")
        // Five minutes left means callRemaining starts at 300, so two seconds in it reads 298.
        assertEquals(298, vm.callRemaining)
        // elapse moves only Robolectric's clock; this real second passes before ending, and the
        // backend is then expected to count at least one second used.
        Thread.sleep(1100)
        press("End call")
        until { vm.stage == Stage.CHAT }
        until { user().callUsed >= 1 }
    }

    @Test fun aRefusedTokenStillOpensTheCall() {
        signIn()
        user().callUsed = Backend.DAILY_CALL_SECONDS
        press("Call")
        waitFor("No call minutes left today")
        assertEquals(Stage.CALL, vm.stage)
        // -1 marks an unknown allowance: it stays put as time passes and no allowance line is
        // drawn.
        assertEquals(-1, vm.callRemaining)
        elapse(2000)
        waitFor("00:02")
        assertEquals(-1, vm.callRemaining)
        assertFalse(ui.onAllNodes(hasText("Voice call ·", substring = true)).fetchSemanticsNodes().any())
    }

    @Test fun onlyAKnownLimitedAllowanceCountsDown() {
        signIn()
        user().callUsed = Backend.DAILY_CALL_SECONDS - 1
        press("Call")
        until { vm.callRemaining == 1 }
        elapse(3000)
        // One second left and three elapsed give 0, not -2, because the count stops at zero.
        assertEquals(0, vm.callRemaining)
        press("End call")
        user().premiumUntil = System.currentTimeMillis() + 86_400_000L
        press("Call")
        until { vm.stage == Stage.CALL && vm.callUnlimited }
        val left = vm.callRemaining
        elapse(2000)
        // On an unlimited call the counter does not move.
        assertEquals(left, vm.callRemaining)
        assertFalse(ui.onAllNodes(hasText("Voice call ·", substring = true)).fetchSemanticsNodes().any())
    }
}
