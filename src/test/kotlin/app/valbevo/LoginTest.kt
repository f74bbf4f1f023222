/*
 * Drives the sign-in screens and checks both what they show and the view model's state: requesting
 * an OTP and backing out, a wrong code then a resent one, signing in as a guest, and the input
 * checks.
 */
package app.valbevo

import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performTextClearance
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class LoginTest : AppTest() {
    @Test fun requestsAnOtpAndGoesBack() {
        launch()
        click("Skip")
        // The field keeps digits only, capped at ten: this input holds the digits 9876543210999,
        // and only the first ten remain.
        type("98a76-54321 0999")
        ui.onNode(hasSetTextAction()).assertTextEquals("9876543210")
        click("Continue")
        waitFor("+91 98765 43210")
        assertTrue(vm.notice!!.matches(Regex("Dev OTP: \\d{6}")))
        press("Back")
        waitFor("Your new\nbest friend")
        assertFalse(vm.otpSent)
        click("Continue")
        waitFor("Enter the OTP")
        // The system back must leave the OTP screen just as the on-screen Back does, and the
        // number must stay filled in.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        waitFor("Your new\nbest friend")
        assertEquals("9876543210", vm.phone)
    }

    @Test fun verifiesTheOtpAndResends() {
        val code = requestOtp()
        // Makes a wrong code by adding one to the last digit modulo ten, so 123459 becomes 123450:
        // it always differs from the real code and stays six digits long.
        type(code.dropLast(1) + ((code.last() - '0' + 1) % 10))
        click("Verify")
        waitFor("Invalid or expired OTP")
        assertEquals(Stage.LOGIN, vm.stage)
        waitFor("Resend in ")
        ui.mainClock.advanceTimeBy(31_000)
        click("Resend")
        until { vm.notice != null && vm.notice != "Dev OTP: $code" && !vm.loading }
        ui.onNode(hasSetTextAction()).performTextClearance()
        type(vm.notice!!.removePrefix("Dev OTP: "))
        click("Verify")
        waitFor("How's your day going?")
        assertEquals(Stage.CHAT, vm.stage)
    }

    @Test fun continuesAsGuest() {
        launch()
        click("Skip")
        click("Continue as guest")
        waitFor("How's your day going?")
        assertTrue(vm.user!!.isGuest)
        press("More")
        click("Profile")
        waitFor("Guest account")
    }

    @Test fun phoneAndOtpChecks() {
        launch()
        click("Skip")
        // Calling the view model directly skips the field's digit filter, so a nine-digit number
        // and a code with a letter reach the checks, which refuse both without starting to load.
        vm.phone = "98765 4321"
        vm.requestOtp()
        assertEquals("Enter your mobile number", vm.error)
        assertFalse(vm.otpSent)
        vm.otp = "12a3"
        vm.verifyOtp()
        assertEquals("Enter the OTP", vm.error)
        assertFalse(vm.loading)
    }
}
