package app.valbevo

import androidx.test.core.app.ApplicationProvider
import app.valbevo.data.TokenStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class LaunchTest : AppTest() {
    private val store get() = TokenStore(ApplicationProvider.getApplicationContext())

    private fun launchAt(stage: Stage) { launch(); until { vm.stage == stage && !vm.loading } }

    @Test fun aStoredTokenOpensTheChat() {
        signIn()
        launch()
        waitFor("How's your day going?")
        assertEquals(Stage.CHAT, vm.stage)
        assertEquals("91$phone", vm.user?.phone)
        until { vm.live }
    }

    @Test fun withoutAnAcceptedTokenTheOnboardedFlagChooses() {
        launchAt(Stage.ONBOARDING)
        waitFor("Skip")
        store.save("rejected", "rejected")
        launchAt(Stage.ONBOARDING)
        assertNull(store.access())
        store.setOnboarded()
        launchAt(Stage.LOGIN)
        store.save("rejected", "rejected")
        launchAt(Stage.LOGIN)
        assertNull(store.access())
        assertTrue(store.onboarded())
    }

    @Test fun onboardingPagesOnAndIsKept() {
        launch()
        waitFor("Chat anytime, about anything.")
        click("Continue")
        waitFor("Instant replies, day or night.")
        click("Continue")
        waitFor("End-to-end encrypted.")
        click("Get Started")
        waitFor("Enter your mobile number")
        launchAt(Stage.LOGIN)
    }
}
