// Stand-in for the app's backend, which can't be had here: the REST API under /api/v1 and the live
// chat WebSocket, with the SMS sign-in, the AI companion and the billing provider as plain stand-ins.
// It holds its state in memory and serves 127.0.0.1 only. Written from the app's own calls.
package app.valbevo.stubs

import app.valbevo.data.AuthResponse
import app.valbevo.data.CallStatus
import app.valbevo.data.CallToken
import app.valbevo.data.ChatState
import app.valbevo.data.CompanionDto
import app.valbevo.data.MessageData
import app.valbevo.data.MessageDto
import app.valbevo.data.MessagesPage
import app.valbevo.data.OrderDto
import app.valbevo.data.OtpSent
import app.valbevo.data.PlanDto
import app.valbevo.data.PlansResponse
import app.valbevo.data.SendResult
import app.valbevo.data.SubDto
import app.valbevo.data.UserDto
import app.valbevo.data.VoiceUpload
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.PartData
import io.ktor.http.content.forEachPart
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.request.receive
import io.ktor.server.request.receiveMultipart
import io.ktor.server.response.respond
import io.ktor.server.response.respondBytes
import io.ktor.server.routing.RoutingContext
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.patch
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import io.ktor.utils.io.readRemaining
import io.ktor.websocket.CloseReason
import io.ktor.websocket.Frame
import io.ktor.websocket.WebSocketSession
import io.ktor.websocket.close
import io.ktor.websocket.readText
import java.time.Instant
import java.time.LocalDate
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import kotlinx.io.readByteArray
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

object Backend {
    const val DAILY_CALL_SECONDS = 300
    private val companion = CompanionDto(id = 1, name = "AU", tagline = "Your AI friend, always here")
    val plans = listOf(
        PlanDto("weekly", "Weekly", "Try it out", 49.0, 7, listOf("Unlimited chats")),
        PlanDto("monthly", "Monthly", "Most loved", 149.0, 30, listOf("Unlimited chats", "Voice calls"), badge = "POPULAR"),
        PlanDto("yearly", "Yearly", "Best value", 999.0, 365, listOf("Unlimited chats", "Voice calls", "Premium moods")),
    )

    class User(val id: String, val phone: String?) {
        var name: String? = null
        var mood: String? = null
        var disappearing = false
        var premiumUntil = 0L
        val premium get() = premiumUntil > System.currentTimeMillis()
        var callDay: LocalDate = LocalDate.now()
        var callUsed = 0
        val feedback = mutableListOf<String>()
        val history = mutableListOf<MessageDto>()
        fun dto() = UserDto(
            name, phone, phone == null,
            if (premium) SubDto("ACTIVE", Instant.ofEpochMilli(premiumUntil).toString(), false) else SubDto(),
        )
        fun callLeft(): Int {
            if (callDay != LocalDate.now()) { callDay = LocalDate.now(); callUsed = 0 }
            return (DAILY_CALL_SECONDS - callUsed).coerceAtLeast(0)
        }
    }

    class Order(val id: String, val user: User, val plan: PlanDto)

    private class Otp(val code: String, val expires: Long)

    private val otps = ConcurrentHashMap<String, Otp>()
    val users = ConcurrentHashMap<String, User>()          // by phone, or by id for guests
    private val tokens = ConcurrentHashMap<String, User>()
    private val media = ConcurrentHashMap<String, ByteArray>()
    private val rooms = ConcurrentHashMap<String, Pair<User, Long>>()
    val orders = ConcurrentHashMap<String, Order>()
    private val paid = ConcurrentHashMap.newKeySet<String>()
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private var server: EmbeddedServer<*, *>? = null

    /** Starts the stand-in once on 127.0.0.1 and points BuildConfig's setting at it; returns its base url. */
    @Synchronized fun start(): String {
        if (server == null) {
            val s = embeddedServer(CIO, port = 0, host = "127.0.0.1") { module() }.start(wait = false)
            val port = runBlocking { s.engine.resolvedConnectors().first().port }
            System.setProperty("api.base", "http://127.0.0.1:$port")
            System.setProperty("ws.url", "ws://127.0.0.1:$port/ws/chat")
            server = s
        }
        return System.getProperty("api.base")
    }

    /** The billing stand-in answers unpaid unless a test's own call marks the order paid. */
    fun markPaid(orderId: String) { paid += orderId }

    /** The companion's reply: a plain stand-in for the AI, made from what the user sent. */
    fun reply(user: User, text: String): String {
        val words = text.trim().split(Regex("\\s+")).filter { it.isNotBlank() }
        val who = user.name?.let { ", $it" } ?: ""
        return when {
            text.trim().endsWith("?") -> "Good question$who. What do you think about \"${text.trim()}\"?"
            words.size <= 3 -> "\"${text.trim()}\" — tell me more$who!"
            else -> "I hear you$who: ${words.size} words about \"${words.last()}\". How does that make you feel?"
        }
    }

    private fun message(user: User, sid: String, text: String?, cTs: Long, typ: Int = 1, data: MessageData? = null): MessageDto =
        synchronized(user) {
            MessageDto(mid = UUID.randomUUID().toString(), cid = 1, sid = sid, typ = typ, msg = text, sts = "SENT", cTs = cTs, data = data)
                .also { user.history += it }
        }

    private fun token(user: User): AuthResponse {
        val access = UUID.randomUUID().toString()
        tokens[access] = user
        return AuthResponse(access, UUID.randomUUID().toString(), user.dto())
    }

    private fun ApplicationCall.token() = request.headers["Authorization"]?.removePrefix("Bearer ")

    private fun ApplicationCall.bearer() = token()?.let { tokens[it] }

    /** Runs block for the signed-in user; 401 without a live token. */
    private suspend fun RoutingContext.authed(block: suspend RoutingContext.(User) -> Unit) {
        val user = call.bearer() ?: return call.respond(HttpStatusCode.Unauthorized, mapOf("error" to "Not signed in"))
        block(user)
    }

    private suspend fun RoutingContext.body(): JsonObject = call.receive<JsonObject>()

    private fun JsonObject.str(key: String) = this[key]?.jsonPrimitive?.contentOrNull

    private fun io.ktor.server.application.Application.module() {
        install(ContentNegotiation) { json(json) }
        install(WebSockets)
        routing {
            route("/api/v1") {
                post("/auth/otp/request") {
                    val phone = body().str("phone")?.filter { it.isDigit() }
                    if (phone == null || phone.length != 10) return@post call.respond(HttpStatusCode.BadRequest, mapOf("error" to "Invalid phone number"))
                    val code = Random.nextInt(100000, 1000000).toString()
                    otps[phone] = Otp(code, System.currentTimeMillis() + 300_000)
                    call.respond(OtpSent(true, 300, code))
                }
                post("/auth/otp/verify") {
                    val b = body()
                    val phone = b.str("phone") ?: ""
                    val otp = otps[phone]
                    if (otp == null || otp.code != b.str("otp") || otp.expires < System.currentTimeMillis()) {
                        return@post call.respond(HttpStatusCode.Unauthorized, mapOf("error" to "Invalid or expired OTP"))
                    }
                    otps.remove(phone)
                    val full = "91$phone"
                    call.respond(token(users.getOrPut(full) { User(UUID.randomUUID().toString(), full) }))
                }
                post("/auth/guest") {
                    val device = body().str("device_id") ?: UUID.randomUUID().toString()
                    call.respond(token(users.getOrPut("guest:$device") { User(UUID.randomUUID().toString(), null) }))
                }
                post("/auth/logout") {
                    call.token()?.let { tokens.remove(it) }
                    call.respond(mapOf("ok" to true))
                }

                get("/user/info") { authed { call.respond(it.dto()) } }
                patch("/user/info") {
                    authed { u -> body().str("name")?.let { u.name = it.trim().ifBlank { null } }; call.respond(u.dto()) }
                }
                post("/user/feedback") {
                    authed { u ->
                        val text = body().str("message")?.trim()
                        if (text.isNullOrEmpty()) return@authed call.respond(HttpStatusCode.BadRequest, mapOf("error" to "Feedback is empty"))
                        u.feedback += text
                        call.respond(mapOf("ok" to true))
                    }
                }
                delete("/user") {
                    authed { u ->
                        users.values.remove(u)
                        tokens.values.removeIf { it === u }
                        synchronized(u) { u.history.clear() }
                        call.respond(mapOf("ok" to true))
                    }
                }

                get("/chat/state") {
                    authed { u ->
                        val hello = "Hey${u.name?.let { " $it" } ?: ""}! I'm ${companion.name}. How's your day going?"
                        call.respond(ChatState(companion, u.mood, u.disappearing, u.history.size, hello, DAILY_CALL_SECONDS))
                    }
                }
                get("/chat/messages") {
                    authed { u ->
                        val page = call.parameters["page"]?.toIntOrNull()?.coerceAtLeast(1) ?: 1
                        val list = synchronized(u) {
                            val end = (u.history.size - (page - 1) * 50).coerceAtLeast(0)
                            u.history.subList((end - 50).coerceAtLeast(0), end).toList()
                        }
                        call.respond(MessagesPage(list))
                    }
                }
                post("/chat/messages") {
                    authed { u ->
                        val text = call.parameters["text"]?.trim()
                        if (text.isNullOrEmpty()) return@authed call.respond(HttpStatusCode.BadRequest, mapOf("error" to "Message is empty"))
                        val cTs = call.parameters["clientTs"]?.toLongOrNull() ?: System.currentTimeMillis()
                        val mine = message(u, "user", text, cTs)
                        call.respond(SendResult(mine, message(u, "ai", reply(u, text), System.currentTimeMillis())))
                    }
                }
                post("/chat/clearMessage") { authed { u -> synchronized(u) { u.history.clear() }; call.respond(mapOf("ok" to true)) } }
                post("/chat/voice/upload") {
                    authed {
                        var bytes: ByteArray? = null
                        call.receiveMultipart().forEachPart { part ->
                            if (part is PartData.FileItem && part.name == "file") bytes = part.provider().readRemaining().readByteArray()
                            part.dispose()
                        }
                        val data = bytes ?: return@authed call.respond(HttpStatusCode.BadRequest, mapOf("error" to "No file"))
                        val name = "${UUID.randomUUID()}.m4a"
                        media[name] = data
                        call.respond(VoiceUpload("/media/$name"))
                    }
                }
                post("/chat/voice") {
                    authed { u ->
                        val b = body()
                        val url = b.str("url")
                        if (url == null || media[url.substringAfterLast('/')] == null) {
                            return@authed call.respond(HttpStatusCode.BadRequest, mapOf("error" to "Unknown voice note"))
                        }
                        val duration = b["duration"]?.jsonPrimitive?.int ?: 0
                        val wave = b["waveform"]?.jsonArray?.map { it.jsonPrimitive.int } ?: emptyList()
                        val cTs = call.parameters["clientTs"]?.toLongOrNull() ?: System.currentTimeMillis()
                        val mine = message(u, "user", null, cTs, 3, MessageData(url, duration, wave))
                        val answer = "Got your ${duration}s voice note${u.name?.let { ", $it" } ?: ""}. Lovely to hear you!"
                        call.respond(SendResult(mine, message(u, "ai", answer, System.currentTimeMillis())))
                    }
                }
                post("/chat/mood/set") { authed { u -> u.mood = body().str("mood"); call.respond(mapOf("ok" to true)) } }
                post("/chat/disappearMode/set") {
                    authed { u -> u.disappearing = body()["enabled"]?.jsonPrimitive?.boolean ?: false; call.respond(mapOf("ok" to true)) }
                }

                get("/call/status") {
                    authed { u ->
                        val left = u.callLeft()
                        call.respond(CallStatus(DAILY_CALL_SECONDS, DAILY_CALL_SECONDS - left, left, u.premium))
                    }
                }
                post("/call/token") {
                    authed { u ->
                        val unlimited = u.premium
                        val left = u.callLeft()
                        if (!unlimited && left == 0) return@authed call.respond(HttpStatusCode.Forbidden, mapOf("error" to "No call minutes left today"))
                        val room = "room-${UUID.randomUUID()}"
                        rooms[room] = u to System.currentTimeMillis()
                        // The voice media server is not rebuilt: url and token are issued values.
                        call.respond(CallToken("wss://voice.invalid/$room", UUID.randomUUID().toString(), room, DAILY_CALL_SECONDS, left, unlimited))
                    }
                }
                post("/call/end") {
                    authed { u ->
                        val (owner, started) = rooms.remove(call.parameters["room"] ?: "")
                            ?: return@authed call.respond(HttpStatusCode.NotFound, mapOf("error" to "Unknown room"))
                        if (owner !== u) return@authed call.respond(HttpStatusCode.Forbidden, mapOf("error" to "Not your call"))
                        val seconds = ((System.currentTimeMillis() - started) / 1000).toInt()
                        u.callLeft()
                        u.callUsed += seconds
                        call.respond(mapOf("seconds" to seconds))
                    }
                }

                get("/payments/plans") { authed { call.respond(PlansResponse(plans)) } }
                post("/payments/create/order") {
                    authed { u ->
                        val code = body().str("plan_code")
                        val plan = plans.find { it.code == code }
                            ?: return@authed call.respond(HttpStatusCode.BadRequest, mapOf("error" to "Unknown plan"))
                        val id = "order-${orders.size + 1}"
                        orders[id] = Order(id, u, plan)
                        call.respond(OrderDto(id))
                    }
                }
                post("/payments/verify/order/{id}") {
                    authed { u ->
                        val order = orders[call.parameters["id"]]
                        if (order == null || order.user !== u) return@authed call.respond(HttpStatusCode.NotFound, mapOf("error" to "Unknown order"))
                        if (order.id !in paid) return@authed call.respond(HttpStatusCode.PaymentRequired, mapOf("error" to "Payment not received"))
                        u.premiumUntil = maxOf(u.premiumUntil, System.currentTimeMillis()) + order.plan.days * 86_400_000L
                        call.respond(u.dto())
                    }
                }
            }

            get("/media/{name}") {
                val bytes = media[call.parameters["name"]] ?: return@get call.respond(HttpStatusCode.NotFound, mapOf("error" to "Not found"))
                call.respondBytes(bytes, ContentType("audio", "mp4"))
            }

            webSocket("/ws/chat") { chat(this) }
        }
    }

    private suspend fun chat(ws: WebSocketSession) {
        var user: User? = null
        for (frame in ws.incoming) {
            if (frame !is Frame.Text) continue
            val obj = runCatching { json.parseToJsonElement(frame.readText()).jsonObject }.getOrNull() ?: continue
            val data = obj["data"]?.jsonObject ?: JsonObject(emptyMap())
            when (obj.str("action")?.uppercase()) {
                "AUTH" -> {
                    user = data.str("token")?.let { tokens[it] }
                        ?: return ws.close(CloseReason(CloseReason.Codes.VIOLATED_POLICY, "Bad token"))
                    ws.send(frame("AUTH_OK", buildJsonObject { }))
                }
                "MESSAGE" -> {
                    val u = user ?: return ws.close(CloseReason(CloseReason.Codes.VIOLATED_POLICY, "Not authenticated"))
                    val text = data.str("msg")?.trim().orEmpty()
                    if (text.isEmpty()) continue
                    val cTs = data["cTs"]?.jsonPrimitive?.longOrNull ?: System.currentTimeMillis()
                    val mine = message(u, "user", text, cTs)
                    ws.send(frame("MESSAGE_ACK", buildJsonObject { put("mid", mine.mid); put("cTs", cTs) }))
                    ws.send(frame("TYPING", buildJsonObject { put("isTyping", true) }))
                    val r = message(u, "ai", reply(u, text), System.currentTimeMillis())
                    ws.send(frame("MESSAGE", buildJsonObject {
                        put("mid", r.mid); put("cid", r.cid); put("sid", r.sid); put("typ", r.typ); put("msg", r.msg); put("sts", r.sts)
                    }))
                }
                // TYPING and HEARTBEAT are accepted and need no answer.
            }
        }
    }

    private fun frame(action: String, data: JsonObject) = Frame.Text(buildJsonObject { put("action", action); put("data", data) }.toString())
}
