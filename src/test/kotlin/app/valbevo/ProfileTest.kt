/*
 * Opens the profile from chat and checks its edits, logout and account deletion against both the
 * screen and the stub backend's record for the signed-in user.
 */
package app.valbevo

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import app.valbevo.stubs.Backend
import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ProfileTest : AppTest() {
    private fun openProfile() {
        signIn()
        press("More")
        click("Profile")
        waitFor("Your Profile")
    }

    // The dialog is the last root, so its button is the last node with the text.
    private fun confirm(text: String) = ui.onAllNodesWithText(text).onLast().performClick()

    @Test fun editsTheProfile() {
        openProfile()
        waitFor("You")
        waitFor("+91$phone")
        waitFor("Free plan")
        click("Edit name")
        type("Riya")
        click("Save")
        waitFor("Riya")
        // Waits until the change reaches the user's stored record, not just the screen.
        until { user().name == "Riya" }
        click("Set Mood")
        click("Chill")
        until { user().mood == "Chill" }
        assertEquals("Chill", vm.mood)
        click("Disappearing Chats")
        waitFor("Disappearing Chats · On")
        until { user().disappearing }
        click("Feedback")
        // Sending with nothing typed stores no feedback: only the later Love it ends up in the
        // list.
        confirm("Send")
        click("Feedback")
        type("Love it")
        confirm("Send")
        waitFor("Thanks for your feedback!")
        assertEquals(listOf("Love it"), user().feedback)
        press("Back")
        until { vm.stage == Stage.CHAT }
    }

    @Test fun logsOut() {
        openProfile()
        // Kept so the old token can be tried against the server after logout.
        val token = store.access()
        click("Logout")
        waitFor("Logout?")
        confirm("Logout")
        waitFor("Your 10-digit Mobile Number")
        assertEquals("", vm.phone)
        assertFalse(vm.otpSent)
        assertNull(store.access())
        assertTrue(store.onboarded())
        // A 401 for the old token shows that logout revoked it on the server, not only in the
        // local store.
        val res = URL(BuildConfig.API_BASE + "/api/v1/user/info").openConnection() as HttpURLConnection
        res.setRequestProperty("Authorization", "Bearer $token")
        assertEquals(401, res.responseCode)
    }

    @Test fun deletesTheAccount() {
        openProfile()
        // A token the server doesn't know makes the delete fail with 401, and the app must stay on
        // the profile and keep the onboarding flag.
        api().token = "revoked"
        click("Delete account")
        confirm("Delete")
        waitFor("HTTP 401")
        assertEquals(Stage.PROFILE, vm.stage)
        assertTrue(store.onboarded())
        api().token = store.access()
        click("Delete account")
        waitFor("Delete account?")
        confirm("Delete")
        waitFor("Skip")
        assertFalse(Backend.users.containsKey("91$phone"))
        assertFalse(store.onboarded())
        launch()
        waitFor("Skip")
    }
}
