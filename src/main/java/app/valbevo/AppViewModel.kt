/*
 * Holds all UI state as Compose state and switches screens through one stage value: onboarding,
 * phone/OTP or guest sign-in, then chat, profile and call. At start it reads the stored token. If
 * the server accepts it, the model opens the realtime socket and loads the chat, as onAuthed does
 * after either sign-in path. Text and voice messages show at once as local bubbles, which socket
 * acks or HTTP replies later replace. Call timing, recording sampling and playback progress each
 * run as a cancellable job held in a field.
 */
package app.valbevo

import android.app.Application
import android.media.MediaPlayer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.valbevo.data.Api
import app.valbevo.data.AuthResponse
import app.valbevo.data.ChatSocket
import app.valbevo.data.CompanionDto
import app.valbevo.data.HttpError
import app.valbevo.data.MessageData
import app.valbevo.data.MessageDto
import app.valbevo.data.PlanDto
import app.valbevo.data.TokenStore
import app.valbevo.data.UserDto
import app.valbevo.data.VoiceRecorder
import app.valbevo.data.ok
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * Extends AndroidViewModel so the Application can be handed to TokenStore and VoiceRecorder, and
 * every coroutine runs in viewModelScope, which is cancelled when the model is cleared.
 */
class AppViewModel(app: Application) : AndroidViewModel(app) {

    private val api = Api()
    private val store = TokenStore(app)

    /**
     * Only this class changes stage. Every screen switch goes through it, and it starts at
     * ONBOARDING until bootstrap has read the store.
     */
    var stage by mutableStateOf(Stage.ONBOARDING)
        private set

    // onboarding
    var onboardIndex by mutableStateOf(0)

    // login
    var phone by mutableStateOf("")
    var otp by mutableStateOf("")
    var otpSent by mutableStateOf(false)
    var loading by mutableStateOf(false)
    var error by mutableStateOf<String?>(null)
    var notice by mutableStateOf<String?>(null)

    // session + chat
    var user by mutableStateOf<UserDto?>(null)
    var companion by mutableStateOf(CompanionDto())
    var greeting by mutableStateOf<String?>(null)
    var typing by mutableStateOf(false)
    var showPaywall by mutableStateOf(false)
    /**
     * Set only by an AUTH_OK frame and cleared again by logout.
     */
    var live by mutableStateOf(false)   // socket authenticated
    /**
     * Ordered chat history. Bubbles created on this device carry mids starting with local- until a
     * server id or server message replaces them.
     */
    val messages = mutableStateListOf<MessageDto>()
    var plans by mutableStateOf<List<PlanDto>>(emptyList())

    // settings
    var mood by mutableStateOf<String?>(null)
    var disappearing by mutableStateOf(false)
    var profileName by mutableStateOf("")

    // call
    var inCall by mutableStateOf(false)
    var callConnecting by mutableStateOf(false)
    var callRoom by mutableStateOf("")
    var callSeconds by mutableStateOf(0)
    /**
     * -1 marks an unknown allowance. The call timer only counts down values above zero, so -1 and
     * 0 never change while ticking.
     */
    var callRemaining by mutableStateOf(-1)
    var callUnlimited by mutableStateOf(false)
    var callMuted by mutableStateOf(false)
    var callSpeaker by mutableStateOf(false)
    var callError by mutableStateOf<String?>(null)

    // voice notes
    var recording by mutableStateOf(false)
        private set
    var recordMs by mutableStateOf(0L)
        private set
    /**
     * One amplitude per 100 ms sample while recording, passed through normalise when the note is
     * sent.
     */
    val recordAmps = mutableStateListOf<Int>()
    /**
     * Mid of the voice note now playing. It is set only once the player has prepared.
     */
    var playingMid by mutableStateOf<String?>(null)
        private set
    var playProgress by mutableStateOf(0f)
        private set

    /**
     * Replaced on each connectSocket, which closes the previous socket first.
     */
    private var socket: ChatSocket? = null
    private var callTimer: Job? = null
    private var ampJob: Job? = null
    private var recorder: VoiceRecorder? = null
    private var player: MediaPlayer? = null
    private var playerJob: Job? = null

    /**
     * Runs once per model instance, so the stored session is checked a single time per launch.
     */
    init {
        viewModelScope.launch { bootstrap() }
    }

    /**
     * With no stored token, the onboarded flag picks login or onboarding. With a token, it is
     * tested by fetching the user. On success loading stays true until loadChat finishes or fails.
     */
    private suspend fun bootstrap() {
        val token = store.access()
        val onboarded = store.onboarded()
        if (token.isNullOrBlank()) {
            stage = if (onboarded) Stage.LOGIN else Stage.ONBOARDING
        } else {
            api.token = token
            loading = true
            runCatching { api.userInfo() }
                .onSuccess {
                    user = it
                    profileName = it.name ?: ""
                    stage = Stage.CHAT
                    connectSocket(token)
                    loadChat()
                }
                .onFailure {
                    // A rejected stored token is discarded and the user is sent back to sign in;
                    // when the server can't be reached or fails, the token is kept for the next launch.
                    if ((it as? HttpError)?.status in setOf(401, 403)) store.clearSession()
                    api.token = null
                    stage = if (onboarded) Stage.LOGIN else Stage.ONBOARDING
                    loading = false
                }
        }
    }

    // onboarding
    fun finishOnboarding() {
        // The flag is saved in a background coroutine while the stage changes at once, so the next
        // bootstrap opens on login.
        viewModelScope.launch { store.setOnboarded() }
        stage = Stage.LOGIN
    }

    fun backToOnboarding() { stage = Stage.ONBOARDING }

    /**
     * Goes back from code entry to phone entry, discarding the typed code and any error or notice.
     */
    fun editPhone() {
        otpSent = false; otp = ""; error = null; notice = null
    }

    /** Connects the realtime socket for the given access token. */
    private fun connectSocket(token: String) {
        socket?.close()
        // Each incoming frame is handled in its own coroutine on viewModelScope, so its state
        // changes run through the same scope as the rest of the model.
        val ws = ChatSocket(token) { frame -> viewModelScope.launch { handleFrame(frame) } }
        socket = ws
        ws.connect()
    }

    /** Applies a frame pushed by the chat socket. */
    private fun handleFrame(frame: JsonObject) {
        // Frames without an action string are ignored. Uppercasing lets a lower-case action such
        // as message_ack still match.
        val action = frame["action"]?.jsonPrimitive?.contentOrNull?.uppercase() ?: return
        val p = frame["data"]?.jsonObject
        when (action) {
            "TYPING" -> typing = p?.get("isTyping")?.jsonPrimitive?.booleanOrNull ?: false
            "AUTH_OK" -> { live = true; socket?.markConnected() }
            "MESSAGE_ACK" -> {
                // mark the optimistic local bubble as sent under the server's id
                val mid = p?.get("mid")?.jsonPrimitive?.contentOrNull ?: return
                val cTs = p?.get("cTs")?.jsonPrimitive?.longOrNull
                // Takes the first bubble whose mid starts with local-, voice bubbles included,
                // that has the same client timestamp. With no cTs in the ack, the first pending
                // local bubble is taken. Example: with local-1000 and local-2000 pending, an ack
                // carrying cTs 2000 updates the second.
                val idx = messages.indexOfFirst { it.mid.startsWith("local-") && (cTs == null || it.cTs == cTs) }
                if (idx >= 0) messages[idx] = messages[idx].copy(mid = mid, sts = "SENT")
            }
            "MESSAGE" -> {
                // Only messages from the ai sender are appended, since the user's own messages are
                // already in the list as local bubbles. An ai message also ends the typing
                // indicator.
                if (p?.get("sid")?.jsonPrimitive?.contentOrNull == "ai") {
                    typing = false
                    messages.add(
                        MessageDto(
                            mid = p?.get("mid")?.jsonPrimitive?.contentOrNull ?: "",
                            cid = p?.get("cid")?.jsonPrimitive?.longOrNull ?: 0L,
                            sid = "ai",
                            typ = p?.get("typ")?.jsonPrimitive?.contentOrNull?.toIntOrNull() ?: 1,
                            msg = p?.get("msg")?.jsonPrimitive?.contentOrNull,
                            sts = p?.get("sts")?.jsonPrimitive?.contentOrNull ?: "SENT"
                        )
                    )
                }
            }
        }
    }

    // ---- login ----
    fun requestOtp() {
        // Spaces, dashes, brackets and plus signs are stripped before the length check. For
        // example, (555) 010-1234 becomes 5550101234, ten digits, which passes.
        val raw = phone.filter { it.isDigit() }
        if (raw.length < 10) { error = "Enter your mobile number"; return }
        loading = true; error = null
        viewModelScope.launch {
            // The notice shows devOtp when the response carries one, otherwise a plain
            // confirmation.
            runCatching { api.requestOtp(raw) }
                .onSuccess { res -> otpSent = true; loading = false; notice = res.devOtp?.let { "Dev OTP: $it" } ?: "OTP sent" }
                .onFailure { fail(it) }
        }
    }

    fun verifyOtp() {
        val raw = phone.filter { it.isDigit() }
        val code = otp.filter { it.isDigit() }
        // Only the code length is checked here. The phone digits are sent as they stand, without
        // rechecking the ten-digit minimum.
        if (code.length < 4) { error = "Enter the OTP"; return }
        loading = true; error = null
        viewModelScope.launch {
            runCatching { api.verifyOtp(raw, code) }
                .onSuccess { onAuthed(it) }
                .onFailure { fail(it) }
        }
    }

    fun guestLogin() {
        loading = true; error = null
        viewModelScope.launch {
            // The device label is built from the current time, so two guest logins send different
            // values.
            runCatching { api.guestLogin("device-${System.currentTimeMillis()}") }
                .onSuccess { onAuthed(it) }
                .onFailure { fail(it) }
        }
    }

    /**
     * Shared end of OTP and guest sign-in. The token goes to api and the socket opens right away,
     * while saving both tokens runs in its own coroutine. loading stays true until loadChat ends.
     */
    private fun onAuthed(auth: AuthResponse) {
        api.token = auth.accessToken
        user = auth.user
        profileName = auth.user.name ?: ""
        stage = Stage.CHAT
        viewModelScope.launch { store.save(auth.accessToken, auth.refreshToken) }
        connectSocket(auth.accessToken)
        loadChat()
    }

    /**
     * Fetches chat state and then the first message page inside one runCatching. If either call
     * throws, nothing is updated and the error goes to fail.
     */
    fun loadChat() {
        viewModelScope.launch {
            runCatching {
                val c = api.chatState()
                val page = api.messages()
                c to page
            }.onSuccess { (c, page) ->
                companion = c.companion
                greeting = c.greeting
                mood = c.mood
                disappearing = c.disappearing
                // The list is replaced, not merged, so any pending local bubbles are dropped on
                // reload.
                messages.clear()
                messages.addAll(page.messages)
                // An empty history with a greeting gets a synthetic ai message with mid greeting,
                // so the chat is not blank.
                if (page.messages.isEmpty() && c.greeting != null) {
                    messages.add(
                        MessageDto(mid = "greeting", sid = "ai",
                            msg = c.greeting, sts = "SENT")
                    )
                }
                loading = false
            }.onFailure { fail(it) }
        }
    }

    fun send(text: String) {
        val clean = text.trim()
        if (clean.isEmpty()) return
        // The send time serves as the bubble id suffix and as the cTs that a MESSAGE_ACK uses to
        // find this bubble.
        val cTs = System.currentTimeMillis()
        val bubble = MessageDto(mid = "local-$cTs", sid = "user",
            msg = clean, sts = "SENDING", cTs = cTs)
        messages.add(bubble)
        // Set before sending. On the socket path it is cleared only by a TYPING frame or an ai
        // MESSAGE frame.
        typing = true

        // Realtime first; falls back to HTTP if the socket isn't connected.
        val ws = socket
        // On the socket path the method returns at once, and the bubble stays SENDING until an ack
        // renames it.
        if (ws != null && ws.connected) {
            ws.sendMessage(clean, companion.id, cTs)
            return
        }
        viewModelScope.launch {
            runCatching { api.sendMessage(companion.id, clean, cTs) }
                .onSuccess { r ->
                    val i = messages.indexOfFirst { it.mid == bubble.mid }
                    if (i >= 0) messages[i] = r.message
                    r.reply?.let { messages.add(it) }
                    typing = false
                }
                .onFailure { e ->
                    val i = messages.indexOfFirst { it.mid == bubble.mid }
                    // The failed bubble keeps its local mid and text, so it stays visible marked
                    // FAILED.
                    if (i >= 0) messages[i] = bubble.copy(sts = "FAILED")
                    typing = false
                    error = e.message
                }
        }
    }

    fun clearChat() {
        viewModelScope.launch {
            // Messages are cleared only after the server confirms. The greeting becomes the
            // companion's tagline, or null when that is blank, and no greeting bubble is added.
            runCatching { api.clearMessages(companion.id).ok() }
                .onSuccess {
                    messages.clear()
                    greeting = companion.tagline.takeIf { it.isNotBlank() }
                }
                .onFailure { fail(it) }
        }
    }

    /**
     * The local value changes before the request. A failed request is swallowed by runCatching, so
     * the new value stays either way.
     */
    fun applyMood(value: String) {
        mood = value
        viewModelScope.launch { runCatching { api.setMood(value, companion.id) } }
    }

    /**
     * Same pattern as applyMood: local toggle first, with any request failure ignored.
     */
    fun updateDisappearing(enabled: Boolean) {
        disappearing = enabled
        viewModelScope.launch { runCatching { api.setDisappearing(enabled, companion.id) } }
    }

    /**
     * profileName changes at once, but user is updated only after the server confirms.
     */
    fun saveName(name: String) {
        profileName = name
        viewModelScope.launch {
            runCatching { api.updateProfile(name).ok() }
                .onSuccess { user = user?.copy(name = name) }
                .onFailure { fail(it) }
        }
    }

    /**
     * A blank message sends nothing and shows no error.
     */
    fun sendFeedback(message: String) {
        if (message.isBlank()) return
        viewModelScope.launch {
            runCatching { api.sendFeedback(message).ok() }
                .onSuccess { notice = "Thanks for your feedback!" }
                .onFailure { fail(it) }
        }
    }

    fun openProfile() { stage = Stage.PROFILE }

    fun closeProfile() { stage = Stage.CHAT }

    // ---- call ----
    fun startCall() {
        // Prevents a second call while one is active or still fetching its token.
        if (inCall || callConnecting) return
        callError = null
        callConnecting = true
        viewModelScope.launch {
            runCatching { api.callToken(companion.id) }
                .onSuccess { t ->
                    callConnecting = false
                    inCall = true; callRoom = t.room; callSeconds = 0
                    callRemaining = t.remainingSeconds; callUnlimited = t.unlimited
                    callMuted = false; callSpeaker = false
                    stage = Stage.CALL
                    tickCall()
                }
                .onFailure { e ->
                    // still show the call screen so the user can see the state
                    callConnecting = false
                    callError = e.message
                    inCall = true; callRoom = ""; callSeconds = 0
                    callRemaining = -1; callUnlimited = false
                    stage = Stage.CALL
                    tickCall()
                }
        }
    }

    /**
     * Cancels any earlier timer so only one loop ticks. The loop exits on the first check after
     * inCall turns false. Example: a limited call with 3 seconds left reads 0 after three ticks
     * and stays 0 while callSeconds keeps rising.
     */
    private fun tickCall() {
        callTimer?.cancel()
        callTimer = viewModelScope.launch {
            while (inCall) {
                delay(1000L)
                callSeconds += 1
                if (!callUnlimited && callRemaining > 0) callRemaining -= 1
            }
        }
    }

    fun toggleMute() { callMuted = !callMuted }
    fun toggleSpeaker() { callSpeaker = !callSpeaker }

    /**
     * Stops the timer before leaving the call screen. The server is told the room ended only when
     * a room was issued, and a failure of that request is ignored.
     */
    fun endCall() {
        callTimer?.cancel(); callTimer = null
        val room = callRoom
        inCall = false; callConnecting = false
        stage = Stage.CHAT
        if (room.isNotBlank()) {
            viewModelScope.launch { runCatching { api.callEnd(room) } }
        }
    }

    // ---- voice notes ----
    fun startVoiceRecording(): Boolean {
        // A call while already recording returns true without creating a second recorder.
        if (recording) return true
        val r = VoiceRecorder(getApplication<Application>())
        // A null from start means recording could not begin. Nothing is stored and the caller gets
        // false.
        if (r.start() == null) { error = "Microphone unavailable"; return false }
        recorder = r
        recordMs = 0L
        recordAmps.clear()
        recording = true
        ampJob?.cancel()
        ampJob = viewModelScope.launch {
            // sample elapsed time and amplitude until stopped or past two minutes
            while (recording) {
                delay(100L)
                recordMs = r.elapsedMs()
                recordAmps.add(r.amplitude())
                // At 100 ms per sample, the 120000 ms cut-off ends sampling after about 1200
                // samples.
                if (recordMs > 120000L) break
            }
        }
        return true
    }

    /**
     * With no active recorder this only resets state, which lets logout call it unconditionally.
     */
    fun cancelVoiceRecording() {
        ampJob?.cancel(); ampJob = null
        recorder?.cancel()
        recorder = null
        recording = false
        recordMs = 0L
        recordAmps.clear()
    }

    fun sendVoiceRecording() {
        val r = recorder ?: return
        ampJob?.cancel(); ampJob = null
        // Elapsed time is read before stop so the duration covers the whole take.
        val durationMs = r.elapsedMs()
        val file = r.stop()
        recorder = null
        recording = false
        // Takes shorter than 600 ms, or with no file, are discarded along with their samples. A
        // 450 ms press ends here.
        if (file == null || durationMs < 600L) {
            file?.delete()
            recordMs = 0L
            recordAmps.clear()
            error = "Hold a bit longer to record"
            return
        }
        // Whole seconds rounded down, with a floor of one: 600 to 1999 ms gives 1, and 2500 ms
        // gives 2.
        val duration = (durationMs / 1000).toInt().coerceAtLeast(1)
        val amps = normalise(recordAmps.toList())
        recordMs = 0L
        recordAmps.clear()
        val cTs = System.currentTimeMillis()
        val bubble = MessageDto(mid = "local-voice-$cTs", sid = "user", typ = 3,
            sts = "SENDING", cTs = cTs,
            data = MessageData(file.toURI().toString(), duration, amps))
        messages.add(bubble)
        typing = true
        viewModelScope.launch {
            runCatching {
                // Upload and send run in order inside one runCatching. A failure in either marks
                // the bubble FAILED and leaves the local file in place.
                val upload = api.uploadVoice(file)
                api.sendVoice(companion.id, upload.url, duration, amps, cTs)
            }
                .onSuccess { res ->
                    val i = messages.indexOfFirst { it.mid == bubble.mid }
                    if (i >= 0) messages[i] = res.message
                    res.reply?.let { messages.add(it) }
                    typing = false
                    // The local file is deleted only after the server message has replaced the
                    // bubble.
                    runCatching { file.delete() }
                }
                .onFailure { e ->
                    val i = messages.indexOfFirst { it.mid == bubble.mid }
                    if (i >= 0) messages[i] = bubble.copy(sts = "FAILED")
                    typing = false
                    error = e.message
                }
        }
    }

    /**
     * Tapping the note that is playing stops it. Tapping another note stops the current one first,
     * then starts the new one.
     */
    fun toggleVoicePlayback(m: MessageDto) {
        if (playingMid == m.mid) { stopVoicePlayback(); return }
        stopVoicePlayback()
        // data.url is preferred over msg, and with neither there is nothing to play. A relative
        // path such as /media/a.m4a is prefixed with API_BASE minus any trailing slash. Sources
        // starting with file:, content:, /data/ or http, which also covers https, are used
        // unchanged.
        val raw = m.data?.url ?: m.msg ?: return
        // relative paths are served by the backend
        val src = if (raw.startsWith("file:") || raw.startsWith("/data/") ||
            raw.startsWith("content:") || raw.startsWith("http")
        ) raw else BuildConfig.API_BASE.trimEnd('/') + raw
        val p = MediaPlayer()
        try {
            p.setDataSource(src)
            // Playback state is set only when preparation finishes, so the note shows as playing
            // once audio actually starts.
            p.setOnPreparedListener {
                it.start()
                playingMid = m.mid
                playProgress = 0f
            }
            p.setOnCompletionListener {
                it.release()
                // The identity check stops a late callback from an old player clearing a newer
                // one.
                if (player === it) player = null
                playingMid = null
                playProgress = 0f
            }
            p.setOnErrorListener { mp, _, _ ->
                runCatching { mp.release() }
                if (player === mp) player = null
                playingMid = null
                playProgress = 0f
                error = "Could not play this voice note"
                // Returning true tells MediaPlayer the error was handled.
                true
            }
            p.prepareAsync()
            player = p
            playerJob?.cancel()
            playerJob = viewModelScope.launch {
                // Polls every 120 ms while this player is still the current one. Example: position
                // 3000 of 12000 ms gives 0.25. A duration of 0 leaves progress unchanged.
                while (player === p) {
                    delay(120L)
                    val mp = player ?: break
                    val total = runCatching { mp.duration }.getOrDefault(0)
                    val pos = runCatching { mp.currentPosition }.getOrDefault(0)
                    if (total > 0) playProgress = (pos.toFloat() / total).coerceIn(0f, 1f)
                }
            }
        } catch (e: Throwable) {
            // A failure from setDataSource or prepareAsync releases the player and shows the same
            // message as a playback error.
            runCatching { p.release() }
            player = null
            playingMid = null
            error = "Could not play this voice note"
        }
    }

    /**
     * With nothing playing this only resets fields. stop and release are each wrapped, so a player
     * in a bad state still gets released.
     */
    fun stopVoicePlayback() {
        playerJob?.cancel(); playerJob = null
        player?.let { mp ->
            runCatching { mp.stop() }
            runCatching { mp.release() }
        }
        player = null
        playingMid = null
        playProgress = 0f
    }

    /** Thins the amplitudes and scales them against the peak into 8..100; a flat placeholder when empty. */
    private fun normalise(amps: List<Int>): List<Int> {
        // Example: 400 samples give step 10, so 40 values are kept. With a peak of 50, a sample of
        // 25 maps to 45, a sample of 1 maps to 1.8, truncated and raised to 8, and the peak maps
        // to 90.
        if (amps.isEmpty()) return List(28) { 12 }
        val peak = amps.max().coerceAtLeast(1)
        val step = (amps.size / 40).coerceAtLeast(1)
        val picked = amps.filterIndexed { i, _ -> i % step == 0 }
        return picked.map { (it.toFloat() / peak * 90f).toInt().coerceIn(8, 100) }
    }

    // ---- paywall ----
    fun openPaywall() {
        showPaywall = true
        // Plans are fetched only on the first opening, and later openings reuse the loaded list.
        if (plans.isEmpty()) viewModelScope.launch {
            runCatching { api.plans() }.onSuccess { plans = it.plans }.onFailure { fail(it) }
        }
    }

    fun closePaywall() { showPaywall = false }

    /**
     * Creates an order and verifies it in one runCatching, so any throw goes to fail. Success
     * closes the paywall and reloads chat state.
     */
    fun buy(plan: PlanDto) {
        loading = true
        viewModelScope.launch {
            runCatching {
                val order = api.createOrder(plan.code)
                api.verifyOrder(order.orderId).ok()
            }.onSuccess {
                notice = "Premium activated ✨"
                showPaywall = false
                loading = false
                loadChat()
            }.onFailure { fail(it) }
        }
    }

    fun deleteAccount() {
        viewModelScope.launch {
            // Local sign-out happens only after the server confirms deletion. clearAll selects
            // store.clear over clearSession and ends on onboarding.
            runCatching { api.deleteAccount().ok() }
                .onSuccess { logout(clearAll = true) }
                .onFailure { fail(it) }
        }
    }

    // session
    fun logout(clearAll: Boolean = false) {
        // Live resources are torn down at once. The server logout, store clearing and state reset
        // follow in a coroutine, and a failed server logout is ignored.
        socket?.close(); socket = null; live = false
        callTimer?.cancel(); inCall = false
        cancelVoiceRecording()
        stopVoicePlayback()
        viewModelScope.launch {
            runCatching { api.logout() }
            if (clearAll) store.clear() else store.clearSession()
            // api.token is dropped only after the logout call, so that call still runs with it
            // set.
            api.token = null
            messages.clear()
            user = null
            otpSent = false
            otp = ""
            phone = ""
            typing = false
            mood = null
            disappearing = false
            showPaywall = false
            // clearAll returns to onboarding; a plain sign-out returns to the
            // phone/OTP login instead.
            stage = if (clearAll) Stage.ONBOARDING else Stage.LOGIN
        }
    }

    /**
     * Stops the socket, timer, sampling, recorder and player before the scope is cancelled.
     */
    override fun onCleared() {
        socket?.close()
        callTimer?.cancel()
        ampJob?.cancel()
        recorder?.cancel()
        stopVoicePlayback()
        super.onCleared()
    }

    /**
     * Every failure path ends here, so loading is always cleared and error falls back to a generic
     * text when the throwable has no message.
     */
    private fun fail(t: Throwable) { error = t.message ?: "Something went wrong"; loading = false }
}
