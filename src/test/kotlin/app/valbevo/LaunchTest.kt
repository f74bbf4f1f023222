/*
 * Tests what a cold launch shows: a stored token opens the chat, an unreachable server leaves the
 * token stored, a rejected token is dropped, and without a token the onboarded flag picks
 * onboarding or login.
 */
package app.valbevo

import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class LaunchTest : AppTest() {
    /**
     * Waits for the stage and for loading to finish, so later checks see the settled result.
     */
    private fun launchAt(stage: Stage) { launch(); until { vm.stage == stage && !vm.loading } }

    @Test fun aStoredTokenOpensTheChat() {
        signIn()
        launch()
        waitFor("How's your day going?")
        assertEquals(Stage.CHAT, vm.stage)
        assertEquals("91$phone", vm.user?.phone)
        until { vm.live }
    }

    @Test fun aStoredTokenOutlivesAnUnreachableServer() {
        signIn()
        val token = store.access()
        // Offline: every connection goes through a proxy that isn't there.
        val proxy = mapOf("http.proxyHost" to "127.0.0.1", "http.proxyPort" to "${ServerSocket(0).use { it.localPort }}", "http.nonProxyHosts" to "")
        proxy.forEach { (k, v) -> System.setProperty(k, v) }
        // finally clears the properties even if the wait times out, so later launches reach the
        // backend again.
        try { launchAt(Stage.LOGIN) } finally { proxy.keys.forEach { System.clearProperty(it) } }
        assertEquals(token, store.access())
        launch()
        waitFor("How's your day going?")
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
        // A rejected token is removed, while the onboarded flag is kept.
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
        // The flag was saved, so the next launch goes straight to login.
        launchAt(Stage.LOGIN)
    }
}
