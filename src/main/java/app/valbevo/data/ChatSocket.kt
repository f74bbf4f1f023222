package app.valbevo.data

import app.valbevo.BuildConfig
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.plugins.websocket.webSocket
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import io.ktor.websocket.readText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/**
 * Live chat socket. Every frame is {action, data}:
 *   OUT: {action:"AUTH", data:{token, versionCode}}
 *        {action:"MESSAGE", data:{msg, companionId, cTs}}
 *        {action:"TYPING", data:{isTyping, companionId}}
 *        {action:"HEARTBEAT", data:{ts}}
 *   IN : text frames are parsed as JSON objects and passed to onFrame.
 */
class ChatSocket(
    private val token: String,
    private val onFrame: (JsonObject) -> Unit,
) {
    /**
     * SupervisorJob keeps a failed send coroutine from cancelling the reader coroutine, and the
     * reverse.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }
    private val client = HttpClient(OkHttp) { install(WebSockets) }
    @Volatile private var session: DefaultClientWebSocketSession? = null
    @Volatile var connected: Boolean = false
        private set

    fun connect() {
        scope.launch {
            try {
                client.webSocket("${BuildConfig.WS_URL}?token=$token") {
                    session = this
                    // First action is AUTH.
                    send(action("AUTH", buildJsonObject {
                        put("token", token)
                        put("versionCode", "1")
                    }))

                    for (frame in incoming) {
                        if (frame is Frame.Text) {
                            try {
                                // A text frame that is not a JSON object throws here and is
                                // skipped. An exception thrown by onFrame is swallowed the same
                                // way.
                                val obj = json.parseToJsonElement(frame.readText()).jsonObject
                                onFrame(obj)
                            } catch (_: Throwable) { /* ignore malformed */ }
                        }
                    }
                }
            } catch (_: Exception) {
            } finally {
                // This runs on a normal close, a failure or a cancellation, so later sends become
                // no-ops.
                connected = false
                session = null
            }
        }
    }

    fun sendMessage(text: String, companionId: Int, clientTs: Long) {
        send(action("MESSAGE", buildJsonObject {
            put("msg", text)
            put("companionId", companionId)
            put("cTs", clientTs)
        }))
    }

    fun sendTyping(isTyping: Boolean) {
        send(action("TYPING", buildJsonObject {
            put("isTyping", isTyping)
            put("companionId", 1)
        }))
    }

    fun heartbeat(ts: Long) {
        send(action("HEARTBEAT", buildJsonObject {
            put("ts", ts)
        }))
    }

    /**
     * Nothing in this class sets connected to true; callers flag it here while the session is open,
     * and the socket's end clears it.
     */
    fun markConnected() { connected = session != null }

    private fun action(name: String, data: JsonObject) = Frame.Text(buildJsonObject {
        put("action", name)
        put("data", data)
    }.toString())

    private fun send(frame: Frame.Text) {
        // Sends made before the socket opens or after it ends are dropped silently, because
        // session is null then.
        val s = session ?: return
        // Each send runs in its own coroutine, so callers never suspend, and send errors are
        // discarded.
        scope.launch {
            try { s.send(frame) } catch (_: Throwable) { /* drop */ }
        }
    }

    fun close() {
        // The session is read before it is cleared below; the scope ends once the server has
        // answered the close, or at once when no session is open yet.
        val s = session
        scope.launch { try { s?.close(); s?.closeReason?.await() } catch (_: Throwable) { } finally { scope.cancel() } }
        try { client.close() } catch (_: Throwable) { }
        connected = false
        session = null
    }
}
