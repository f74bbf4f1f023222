/*
 * Draws the chat from AppViewModel state and sends every user action back to it. The screen has a
 * header with call and menu buttons, the message list or an empty-state greeting, a timed status
 * line and an input row. Only the typed text and the menu's open flag live in the composables;
 * everything else is read from vm on each recomposition. The input row switches on vm.recording
 * between a text field with a send-or-mic button and the recording controls, whose clock and level
 * bars come from vm.recordMs and vm.recordAmps.
 */
package app.valbevo.ui

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import app.valbevo.AppViewModel
import app.valbevo.R
import app.valbevo.data.MessageDto
import app.valbevo.ui.theme.accent
import app.valbevo.ui.theme.accentDeep
import app.valbevo.ui.theme.bg
import app.valbevo.ui.theme.danger
import app.valbevo.ui.theme.displaySerif
import app.valbevo.ui.theme.figtree
import app.valbevo.ui.theme.online
import app.valbevo.ui.theme.surfaceCol
import app.valbevo.ui.theme.textDim
import app.valbevo.ui.theme.textFaint
import app.valbevo.ui.theme.textMain
import kotlinx.coroutines.delay

/**
 * The main screen: the companion's header, the conversation, and the text and voice-note input.
 */
@Composable
fun ChatScreen(vm: AppViewModel) {
    // Cleared only after a send; it decides both the placeholder and which button shows.
    var text by remember { mutableStateOf("") }
    val context = LocalContext.current
    // Recording starts once the microphone permission is granted.
    val askMic = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) vm.startVoiceRecording()
    }
    val list = rememberLazyListState()
    // Follows the newest bubble, the typing bubble included.
    val count = vm.messages.size + if (vm.typing) 1 else 0
    // Keyed on the count, so it runs only when a bubble is added or removed. For example, 5
    // messages plus typing give 6 and scroll to index 5, the typing bubble; a message replaced in
    // place does not scroll.
    LaunchedEffect(count) { if (count > 0) list.scrollToItem(count - 1) }

    Box(Modifier.fillMaxSize().background(bg)) {
        // Drawn first, so the background image lies under the whole column.
        Image(painterResource(R.drawable.chat_bg), null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        // The insets keep the header below the status bar and lift the input row above the
        // keyboard.
        Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().imePadding()) {
            ChatHeader(vm)

            // weight(1f) gives the message area all the height left after the header, the status
            // line and the input row.
            Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                // Until there are messages, the greeting and, while loading, a spinner are centred
                // here in place of the list.
                if (vm.messages.isEmpty()) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier.padding(horizontal = 32.dp)) {
                        vm.greeting?.let {
                            Text(it, color = textDim, fontSize = 16.sp, fontFamily = displaySerif, textAlign = TextAlign.Center)
                        }
                        if (vm.loading) {
                            Spacer(Modifier.height(14.dp))
                            CircularProgressIndicator(Modifier.size(24.dp), accent, strokeWidth = 2.dp)
                        }
                    }
                } else {
                    LazyColumn(Modifier.fillMaxSize(), state = list) {
                        // Keys are message mids, which must be unique because LazyColumn rejects
                        // repeated keys; an ack that swaps a local- mid for the server's gives
                        // that bubble a new key.
                        items(vm.messages, key = { it.mid }) { Bubble(vm, it) }
                        // The typing bubble is the last item, and the scroll count above includes
                        // it.
                        if (vm.typing) item { TypingBubble() }
                    }
                }
            }

            // Draws nothing when there is neither an error nor a notice.
            StatusLine(vm)

            Row(
                Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // While recording, the text field is left out, but text is remembered above this
                // branch, so typed text reappears after send or cancel.
                if (vm.recording) {
                    RoundIcon(R.drawable.vx_ic_cross, "Cancel recording", surfaceCol) { vm.cancelVoiceRecording() }
                    Spacer(Modifier.width(10.dp))
                    Text(clock(vm.recordMs), color = danger, fontSize = 14.sp, fontFamily = figtree, fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.width(10.dp))
                    // The last samples, as level bars.
                    Bars(vm.recordAmps.takeLast(30).map { (it / 327.67f).toInt().coerceIn(8, 100) }, 1f, Modifier.weight(1f))
                    Spacer(Modifier.width(10.dp))
                    RoundIcon(R.drawable.vx_ic_sent, "Send voice note", accentDeep) { vm.sendVoiceRecording() }
                } else {
                    Box(
                        Modifier
                            .weight(1f)
                            .clip(RoundedCornerShape(24.dp))
                            .background(surfaceCol)
                            .padding(horizontal = 16.dp, vertical = 14.dp),
                    ) {
                        // Grows up to four lines, then scrolls inside the field.
                        BasicTextField(
                            value = text,
                            onValueChange = { text = it },
                            textStyle = TextStyle(color = textMain, fontSize = 15.sp, fontFamily = figtree),
                            cursorBrush = SolidColor(accent),
                            maxLines = 4,
                            modifier = Modifier.fillMaxWidth(),
                            decorationBox = { inner ->
                                if (text.isEmpty()) Text("Message…", color = textFaint, fontSize = 15.sp, fontFamily = figtree)
                                inner()
                            },
                        )
                    }
                    // Whitespace-only text counts as nothing typed, so it shows the mic and is
                    // never sent from here.
                    Spacer(Modifier.width(10.dp))
                    // With nothing typed the button records a voice note instead.
                    if (text.isBlank()) RoundIcon(R.drawable.vx_ic_mic, "Record voice note", accentDeep) {
                        // Checked on each tap: with the permission already granted, recording
                        // starts at once; otherwise the system prompt opens and askMic starts
                        // recording only on a grant.
                        val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
                            PackageManager.PERMISSION_GRANTED
                        if (granted) vm.startVoiceRecording() else askMic.launch(Manifest.permission.RECORD_AUDIO)
                    } else RoundIcon(R.drawable.vx_ic_sent, "Send", accentDeep) { vm.send(text); text = "" }
                }
            }
        }
    }
}

/**
 * Header row with the avatar, the companion's name and a status line, then the call and overflow
 * buttons; the menu's open flag is its only local state.
 */
@Composable
private fun ChatHeader(vm: AppViewModel) {
    var menu by remember { mutableStateOf(false) }
    Row(
        Modifier.fillMaxWidth().background(bg.copy(alpha = 0.85f)).padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Image(
            painterResource(R.drawable.companion_avatar), null,
            Modifier.size(42.dp).clip(CircleShape), contentScale = ContentScale.Crop,
        )
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(vm.companion.name, color = textMain, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, fontFamily = figtree)
            // typing wins over live; only when neither holds does the companion's tagline show, in
            // the dim colour.
            val status = when {
                vm.typing -> "typing…"
                vm.live -> "Online"
                else -> vm.companion.tagline
            }
            Text(status, color = if (vm.typing || vm.live) online else textDim, fontSize = 12.sp, fontFamily = figtree)
        }
        // While a call connects, the icon is dimmed to 0.4 and clicks are disabled, so a second
        // tap cannot call startCall() again.
        Icon(
            painterResource(R.drawable.vx_ic_call), "Call",
            tint = textMain,
            modifier = Modifier
                .size(40.dp)
                .clip(CircleShape)
                .clickable(enabled = !vm.callConnecting) { vm.startCall() }
                .padding(9.dp)
                .alpha(if (vm.callConnecting) 0.4f else 1f),
        )
        Box {
            Icon(
                painterResource(R.drawable.vx_more), "More",
                tint = textMain,
                modifier = Modifier.size(40.dp).clip(CircleShape).clickable { menu = true }.padding(9.dp),
            )
            DropdownMenu(expanded = menu, onDismissRequest = { menu = false }, containerColor = surfaceCol) {
                // Each item closes the menu before running its action.
                MenuItem("Profile") { menu = false; vm.openProfile() }
                MenuItem("Premium") { menu = false; vm.openPaywall() }
                MenuItem("Clear chat") { menu = false; vm.clearChat() }
            }
        }
    }
}

@Composable
private fun MenuItem(label: String, onClick: () -> Unit) {
    DropdownMenuItem(text = { Text(label, color = textMain, fontSize = 14.sp, fontFamily = figtree) }, onClick = onClick)
}

/** A text or voice bubble: the user's on the right with its state, the companion's on the left. */
@Composable
private fun Bubble(vm: AppViewModel, m: MessageDto) {
    // Any sid other than ai counts as the user's, and the bubble sits on the right.
    val mine = m.sid != "ai"
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 4.dp),
        horizontalArrangement = if (mine) Arrangement.End else Arrangement.Start,
    ) {
        // Capped at 290 dp wide so long text wraps; content is end-aligned in the bubbles of both
        // sides.
        Column(
            Modifier
                .widthIn(max = 290.dp)
                .clip(RoundedCornerShape(18.dp))
                .background(if (mine) accentDeep else surfaceCol)
                .padding(horizontal = 14.dp, vertical = 10.dp),
            horizontalAlignment = Alignment.End,
        ) {
            val voice = m.data
            // Only typ 3 with attached data draws as a voice note. Any other message, or a typ 3
            // without data, falls back to its text, or to empty text when msg is null.
            if (m.typ == 3 && voice != null) {
                // Only the bubble whose mid matches vm.playingMid shows pause and fills its bars
                // by vm.playProgress; every other voice bubble passes 0 and fills none.
                val playing = vm.playingMid == m.mid
                Row(verticalAlignment = Alignment.CenterVertically) {
                    RoundIcon(if (playing) R.drawable.vx_pause else R.drawable.vx_play, if (playing) "Pause" else "Play", Color.White.copy(alpha = 0.14f)) {
                        vm.toggleVoicePlayback(m)
                    }
                    Spacer(Modifier.width(8.dp))
                    Bars(voice.waveform, if (playing) vm.playProgress else 0f, Modifier.width(130.dp))
                    Spacer(Modifier.width(8.dp))
                    // duration is in seconds, so 65 shows 1:05.
                    Text(clock(voice.duration * 1000L), color = textMain, fontSize = 12.sp, fontFamily = figtree)
                }
            } else {
                Text(m.msg ?: "", color = textMain, fontSize = 15.sp, fontFamily = figtree, lineHeight = 21.sp)
            }
            if (mine) {
                // Only SENDING and FAILED have their own labels; any other sts reads sent, and
                // only FAILED turns red.
                val state = when (m.sts) { "SENDING" -> "sending"; "FAILED" -> "failed"; else -> "sent" }
                Text(state, color = if (m.sts == "FAILED") danger else textDim, fontSize = 10.sp, fontFamily = figtree)
            }
        }
    }
}

@Composable
private fun TypingBubble() {
    // A plain ellipsis bubble on the left, shown as the list's last item while vm.typing holds.
    Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 4.dp)) {
        Text(
            "…", color = textDim, fontSize = 18.sp, fontFamily = figtree,
            modifier = Modifier.clip(RoundedCornerShape(18.dp)).background(surfaceCol).padding(horizontal = 16.dp, vertical = 6.dp),
        )
    }
}

/** Waveform bars of 8..100; those before progress (0..1) are filled. */
@Composable
private fun Bars(levels: List<Int>, progress: Float, modifier: Modifier = Modifier) {
    // The row is a fixed 30 dp tall. A level of 100 draws 30 dp high and the floor of 8 draws 2.4
    // dp, so every bar stays visible.
    Row(modifier.height(30.dp), horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.CenterVertically) {
        levels.forEachIndexed { i, v ->
            val filled = i < progress * levels.size
            Box(
                Modifier
                    .width(3.dp)
                    .height((v.coerceIn(8, 100) * 0.3f).dp)
                    .clip(RoundedCornerShape(2.dp))
                    .background(if (filled) textMain else textMain.copy(alpha = 0.35f)),
            )
        }
    }
}

/**
 * A 44 dp filled circle around a 22 dp icon; label is its content description, which the tests use
 * to find and press it.
 */
@Composable
private fun RoundIcon(icon: Int, label: String, fill: Color, onClick: () -> Unit) {
    Box(
        Modifier.size(44.dp).clip(CircleShape).background(fill).clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(painterResource(icon), label, Modifier.size(22.dp), tint = textMain)
    }
}

/** The error, else the notice, for a few seconds; then it clears and the other may show. */
@Composable
fun StatusLine(vm: AppViewModel) {
    // An error hides any notice; the notice shows once the error is cleared.
    val message = vm.error ?: vm.notice ?: return
    // Keyed on the text, so a new message restarts the four-second timer and the same message does
    // not.
    LaunchedEffect(message) {
        delay(4000L)
        // Clears the field the shown text came from; after an error clears, a waiting notice shows
        // and gets its own four seconds.
        if (vm.error == message) vm.error = null else vm.notice = null
    }
    Text(
        message,
        color = if (vm.error != null) danger else online,
        fontSize = 13.sp, fontFamily = figtree, textAlign = TextAlign.Center,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 6.dp),
    )
}

/** 65000 ms gives "1:05". */
private fun clock(ms: Long): String {
    // Whole seconds only, with the remainder dropped, and minutes are not capped: 59999 ms shows
    // 0:59 and 3600000 ms shows 60:00.
    val s = ms / 1000
    return "%d:%02d".format(s / 60, s % 60)
}
