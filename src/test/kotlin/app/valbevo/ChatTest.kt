/*
 * Tests the chat against the backend: the greeting and the reloaded history, a send over the
 * socket, clearing, and the HTTP fallback with its failure state. It also calls the private
 * handleFrame by reflection with hand-written socket frames.
 */
package app.valbevo

import app.valbevo.data.MessageDto
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ChatTest : AppTest() {
    @Test fun showsTheCompanionGreetingThenHistory() {
        signIn()
        waitFor("AU")
        until { vm.live }
        waitFor("Online")
        // After sign-in the greeting is the only message, under the mid greeting; after a relaunch
        // it is gone and only the loaded history remains.
        assertEquals("greeting", vm.messages.single().mid)
        type("Hi")
        press("Send")
        waitFor("\"Hi\" — tell me more!")
        launch()
        waitFor("\"Hi\" — tell me more!")
        assertEquals(listOf("Hi", "\"Hi\" — tell me more!"), vm.messages.map { it.msg })
    }

    @Test fun sendsTextOverTheSocket() {
        signIn()
        until { vm.live }
        type("Hello there")
        press("Send")
        waitFor("\"Hello there\" — tell me more!")
        val mine = vm.messages.single { it.msg == "Hello there" }
        assertEquals("SENT", mine.sts)
        // The ack swaps the local- mid for the one the backend stored.
        assertFalse(mine.mid.startsWith("local-"))
        assertEquals(mine.mid, user().history.first { it.msg == "Hello there" }.mid)
        assertFalse(vm.typing)
        waitFor("sent")
    }

    @Test fun clearsTheChat() {
        signIn()
        type("Remember this")
        press("Send")
        waitFor("\"Remember this\" — tell me more!")
        press("More")
        click("Clear chat")
        waitFor("Your AI friend, always here")
        assertTrue(vm.messages.isEmpty())
        assertTrue(user().history.isEmpty())
    }

    @Test fun sendFallsBackToHttpAndMarksAFailure() {
        signIn()
        val blank = vm.messages.size
        vm.send("   ")
        assertEquals(blank, vm.messages.size)
        // Nulling the private socket forces send onto HTTP; the message shows as SENDING and
        // typing turns on before any reply arrives.
        AppViewModel::class.java.getDeclaredField("socket").apply { isAccessible = true }.set(vm, null)
        vm.send("Over HTTP")
        assertEquals("SENDING", vm.messages.last().sts)
        assertTrue(vm.typing)
        waitFor("\"Over HTTP\" — tell me more!")
        assertEquals("SENT", vm.messages[vm.messages.size - 2].sts)
        assertFalse(vm.typing)
        // A token the backend refuses makes the send end as FAILED with an HTTP 401 error.
        api().token = "revoked"
        vm.send("Lost")
        waitFor("failed")
        assertEquals("FAILED", vm.messages.last().sts)
        assertTrue(vm.error!!.startsWith("HTTP 401"))
    }

    @Test fun framesFromTheSocket() {
        launch()
        val handle = AppViewModel::class.java.getDeclaredMethod("handleFrame", JsonObject::class.java).apply { isAccessible = true }
        fun frame(s: String) = handle.invoke(vm, Json.parseToJsonElement(s).jsonObject)
        vm.messages += listOf(MessageDto(mid = "local-1", cTs = 1, sts = "SENDING"), MessageDto(mid = "local-2", cTs = 2, sts = "SENDING"))
        // The ack is matched by cTs: cTs 2 finds local-2 and gives it mid m2 and SENT, while
        // local-1 stays sending.
        frame("""{"action":"message_ack","data":{"mid":"m2","cTs":2}}""")
        assertEquals(listOf("local-1" to "SENDING", "m2" to "SENT"), vm.messages.map { it.mid to it.sts })
        // Action names match in any case, and an ack without cTs still reaches local-1, the one
        // still sending.
        frame("""{"action":"MESSAGE_ACK","data":{"mid":"m1"}}""")
        assertEquals("m1", vm.messages[0].mid)
        frame("""{"action":"Typing","data":{"isTyping":true}}""")
        assertTrue(vm.typing)
        frame("""{"action":"MESSAGE","data":{"mid":"u","sid":"user","msg":"echo"}}""")
        frame("""{"data":{"mid":"x","sid":"ai","msg":"no action"}}""")
        // Neither the user's echo nor the frame without an action was added.
        assertEquals(2, vm.messages.size)
        frame("""{"action":"MESSAGE","data":{"mid":"r","cid":1,"sid":"ai","typ":1,"msg":"Hey","sts":"SENT"}}""")
        // An ai MESSAGE frame is appended field for field and ends typing.
        assertEquals(MessageDto(mid = "r", cid = 1, sid = "ai", typ = 1, msg = "Hey", sts = "SENT"), vm.messages.last())
        assertFalse(vm.typing)
    }
}
