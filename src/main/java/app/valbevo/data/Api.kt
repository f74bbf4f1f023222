/*
 * Wraps the backend's auth, user, chat, call and payment endpoints as suspend functions on one
 * shared Ktor client that resolves paths against BuildConfig.API_BASE and sends JSON by default.
 * Calls that return a typed DTO go through okBody, which runs ok() and then decodes the body.
 * Calls that return HttpResponse leave status handling to the caller. The mutable token is the
 * only shared state, and it is read each time a request is built. Once a caller sets it, every
 * later request carries it as a Bearer header.
 */
package app.valbevo.data

import app.valbevo.BuildConfig
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.request.delete
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.forms.formData
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.patch
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** A non-2xx response: its status, and its body read as text in the message, "HTTP 401: {...}". */
class HttpError(val status: Int, body: String) : IllegalStateException("HTTP $status: $body")

/** Turns a non-2xx response into an HttpError. */
suspend fun HttpResponse.ok(): HttpResponse = also { if (!status.isSuccess()) throw HttpError(status.value, bodyAsText()) }

/**
 * API client for the backend. expectSuccess is off; okBody turns non-2xx responses
 * into errors, so error bodies are never parsed as success types.
 */
class Api {
    /**
     * Read inside defaultRequest for each outgoing request, so assigning it takes effect on the
     * next call without rebuilding the client. Volatile makes a write on one thread visible to
     * requests started on another. Null sends no Authorization header.
     */
    @Volatile var token: String? = null

    /**
     * ignoreUnknownKeys lets responses carry fields the DTOs lack without failing decoding.
     * encodeDefaults makes default-valued properties go out in request bodies instead of being
     * dropped.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true; encodeDefaults = true }

    private val client = HttpClient(OkHttp) {
        install(ContentNegotiation) { json(json) }
        defaultRequest {
            url(BuildConfig.API_BASE)
            contentType(ContentType.Application.Json)
            // Evaluated per request, not once at client build time, which is why the token is
            // picked up after login.
            token?.let { header(HttpHeaders.Authorization, "Bearer $it") }
        }
        // With this off, Ktor returns non-2xx responses instead of throwing, leaving status checks
        // to ok().
        expectSuccess = false
    }

    /**
     * Inline and reified so body() knows the concrete DTO type T at runtime for deserialization.
     */
    private suspend inline fun <reified T> okBody(res: HttpResponse): T {
        return res.ok().body()
    }

    // auth
    suspend fun requestOtp(phone: String): OtpSent =
        okBody(client.post("/api/v1/auth/otp/request") { setBody(mapOf("phone" to phone)) })

    suspend fun verifyOtp(phone: String, otp: String): AuthResponse =
        okBody(client.post("/api/v1/auth/otp/verify") { setBody(mapOf("phone" to phone, "otp" to otp)) })

    suspend fun guestLogin(deviceId: String): AuthResponse =
        okBody(client.post("/api/v1/auth/guest") { setBody(mapOf("device_id" to deviceId)) })

    // user
    suspend fun userInfo(): UserDto = okBody(client.get("/api/v1/user/info"))
    /**
     * Returns the raw response without okBody, so a non-2xx status does not throw and the caller
     * must check it, with ok(). The same holds for every other HttpResponse-returning call here.
     */
    suspend fun updateProfile(name: String?): HttpResponse =
        client.patch("/api/v1/user/info") { setBody(buildMap<String, String> { name?.let { put("name", it) } }) }
    /**
     * Returns the raw response, like every HttpResponse call here.
     */
    suspend fun sendFeedback(message: String): HttpResponse =
        client.post("/api/v1/user/feedback") { setBody(mapOf("message" to message)) }

    // chat
    suspend fun chatState(companionId: Int = 1): ChatState =
        okBody(client.get("/api/v1/chat/state") { parameter("companionId", companionId) })

    suspend fun messages(companionId: Int = 1, page: Int = 1): MessagesPage =
        okBody(client.get("/api/v1/chat/messages") {
            // Both values go in the query string, for example ?companionId=1&page=2.
            parameter("companionId", companionId); parameter("page", page)
        })

    suspend fun sendMessage(companionId: Int, text: String, clientTs: Long): SendResult =
        okBody(client.post("/api/v1/chat/messages") {
            // The message text travels as a query parameter, not in a JSON body.
            parameter("companionId", companionId); parameter("text", text); parameter("clientTs", clientTs)
        })

    suspend fun clearMessages(companionId: Int = 1): HttpResponse =
        client.post("/api/v1/chat/clearMessage") { parameter("companionId", companionId) }

    /**
     * Reads the whole file into memory. The part is always labelled audio/mp4 with filename
     * voice.m4a, whatever the file's real name or format.
     */
    suspend fun uploadVoice(file: File): VoiceUpload = okBody(client.post("/api/v1/chat/voice/upload") {
        setBody(
            MultiPartFormDataContent(
                formData {
                    append("file", file.readBytes(), Headers.build {
                        append(HttpHeaders.ContentType, "audio/mp4")
                        append(HttpHeaders.ContentDisposition, "form-data; name=\"file\"; filename=\"voice.m4a\"")
                    })
                }
            )
        )
    })

    suspend fun sendVoice(companionId: Int, url: String, duration: Int, waveform: List<Int>, clientTs: Long): SendResult =
        okBody(client.post("/api/v1/chat/voice") {
            // Routing values go in the query string and the voice data in the JSON body.
            parameter("companionId", companionId); parameter("clientTs", clientTs)
            setBody(buildJsonObject {
                put("url", url)
                put("duration", duration)
                // Each amplitude becomes a JSON number, so [3, 7] is sent as "waveform":[3,7].
                put("waveform", JsonArray(waveform.map { JsonPrimitive(it) }))
            })
        })

    /**
     * The mood is sent in the body while companionId goes in the query string, defaulting to 1 as
     * in the other chat calls.
     */
    suspend fun setMood(mood: String, companionId: Int = 1): HttpResponse =
        client.post("/api/v1/chat/mood/set") {
            parameter("companionId", companionId); setBody(mapOf("mood" to mood))
        }

    suspend fun setDisappearing(enabled: Boolean, companionId: Int = 1): HttpResponse =
        client.post("/api/v1/chat/disappearMode/set") {
            parameter("companionId", companionId); setBody(mapOf("enabled" to enabled))
        }

    suspend fun logout(): HttpResponse = client.post("/api/v1/auth/logout")

    suspend fun deleteAccount(): HttpResponse = client.delete("/api/v1/user")

    // calls
    suspend fun callStatus(): CallStatus = okBody(client.get("/api/v1/call/status"))

    suspend fun callToken(companionId: Int = 1): CallToken =
        okBody(client.post("/api/v1/call/token") { parameter("companionId", companionId) })

    suspend fun callEnd(room: String): HttpResponse =
        client.post("/api/v1/call/end") { parameter("room", room) }

    // payments
    suspend fun plans(): PlansResponse = okBody(client.get("/api/v1/payments/plans"))

    suspend fun createOrder(planCode: String): OrderDto =
        okBody(client.post("/api/v1/payments/create/order") {
            // The provider field is always "upi". Only the plan code varies.
            setBody(mapOf("plan_code" to planCode, "provider" to "upi"))
        })

    /**
     * The order id appears twice, once in the path and again as order_id in the body.
     */
    suspend fun verifyOrder(orderId: String): HttpResponse =
        client.post("/api/v1/payments/verify/order/$orderId") { setBody(mapOf("order_id" to orderId)) }
}
