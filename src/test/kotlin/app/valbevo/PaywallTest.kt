/*
 * Checks that Premium is granted only once the order is paid: an unpaid attempt fails and the
 * status stays NONE, then a retry whose order is marked paid in advance activates it.
 */
package app.valbevo

import app.valbevo.stubs.Backend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class PaywallTest : AppTest() {
    @Test fun buysPremiumOnlyWhenPaid() {
        signIn()
        press("More")
        click("Premium")
        waitFor("Monthly")
        click("Start by paying ₹149")
        waitFor("Payment not received")
        assertTrue(vm.showPaywall)
        assertEquals("NONE", user().dto().subscription?.status)
        // The stub numbers orders by map size, so after the one unpaid order this names order-2,
        // the order the retry creates.
        Backend.markPaid("order-${Backend.orders.size + 1}")
        click("Start by paying ₹149")
        waitFor("Premium activated ✨")
        assertEquals("ACTIVE", user().dto().subscription?.status)
        assertEquals(Stage.CHAT, vm.stage)
        press("More")
        click("Profile")
        click("Premium Plan")
        waitFor("Choose your plan")
        press("Close")
        waitFor("Your Profile")
    }
}
