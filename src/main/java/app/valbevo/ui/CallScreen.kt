/*
 * Draws the in-call screen from the call state held on AppViewModel. Each recomposition reads the
 * connecting flag, elapsed seconds, remaining allowance, error text, mute and speaker flags, and
 * taps go back to toggleMute, endCall and toggleSpeaker. The root Box stacks three layers in
 * declaration order: the background image, then a gradient over it, then the content column.
 * CallAvatar, CallControl and EndCallButton draw the avatar and the buttons, and fmt turns the
 * seconds count into a clock string.
 */
package app.valbevo.ui

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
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
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.valbevo.AppViewModel
import app.valbevo.R
import app.valbevo.ui.theme.accentDeep
import app.valbevo.ui.theme.accentSoft
import app.valbevo.ui.theme.bg
import app.valbevo.ui.theme.danger
import app.valbevo.ui.theme.displaySerif
import app.valbevo.ui.theme.figtree
import app.valbevo.ui.theme.online
import app.valbevo.ui.theme.textDim
import app.valbevo.ui.theme.textMain

/**
 * In-call screen: full-bleed image background with a dark overlay,
 * "End-to-end encrypted" banner, a glowing pulsing avatar, the companion name,
 * the elapsed call time and the call controls.
 */
@Composable
fun CallScreen(vm: AppViewModel) {
    // A blank companion name falls back to the literal "AU", so the title never renders empty.
    val name = vm.companion.name.ifBlank { "AU" }
    Box(Modifier.fillMaxSize().background(bg), contentAlignment = Alignment.TopStart) {
        // Full-bleed background image with a dark top-to-middle overlay so the
        // text stays readable.
        Image(
            painter = painterResource(R.drawable.call_bg),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )
        // This is declared after the image, so it draws on top of it. The first stop is a
        // translucent purple at the top, and the two bg stops make the lower two thirds of the
        // screen blend into the theme background.
        Box(
            Modifier.fillMaxSize().background(
                Brush.verticalGradient(
                    listOf(Color(0xFF241540).copy(alpha = 0.85f), bg, bg)
                )
            )
        )
        Column(
            modifier = Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().padding(horizontal = 24.dp),
            verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Spacer(Modifier.height(26.dp))
            // E2E banner
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Rounded.Lock, null, modifier = Modifier.size(13.dp), tint = online)
                Spacer(Modifier.width(5.dp))
                Text("End-to-end encrypted", color = online, fontSize = 12.sp, fontWeight = FontWeight.Medium, fontFamily = figtree)
            }

            Spacer(Modifier.height(40.dp))
            // Glowing pulsing avatar
            CallAvatar()
            Spacer(Modifier.height(24.dp))
            Text(name, color = textMain, fontSize = 30.sp, fontWeight = FontWeight.Bold, fontFamily = displaySerif)
            Spacer(Modifier.height(8.dp))
            // While connecting, the dim "Connecting…" label shows. After that, the elapsed seconds
            // go through fmt, so a callSeconds of 125 reads "02:05" in the accent colour.
            val statusText = if (vm.callConnecting) "Connecting…" else fmt(vm.callSeconds)
            Text(statusText, color = if (vm.callConnecting) textDim else accentSoft,
                fontSize = 15.sp, fontWeight = FontWeight.Medium, fontFamily = figtree)
            // The allowance line appears only for limited calls with a non-negative callRemaining,
            // so a negative value hides it. Integer division floors the minutes: 119 seconds shows
            // "1m left today".
            if (!vm.callUnlimited && vm.callRemaining >= 0) {
                Spacer(Modifier.height(4.dp))
                Text("Voice call · ${vm.callRemaining / 60}m left today",
                    color = textDim, fontSize = 12.sp, fontFamily = figtree)
            }

            // This weighted spacer takes all the leftover height and pushes the error text and
            // controls to the bottom edge.
            Spacer(Modifier.weight(1f))
            // The error line is added only when callError is non-null, and it sits directly above
            // the controls.
            vm.callError?.let {
                Text(it, color = textDim, fontSize = 12.sp, fontFamily = figtree,
                    textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth().padding(horizontal = 10.dp).padding(bottom = 18.dp))
            }
            // Controls
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                // The label names the action the tap will perform, while active shows the current
                // state. When muted, the button is highlighted and reads "Unmute".
                CallControl(icon = R.drawable.vx_ic_mic, label = if (vm.callMuted) "Unmute" else "Mute", active = vm.callMuted, onClick = { vm.toggleMute() })
                EndCallButton(onClick = { vm.endCall() })
                // A vector is passed here, so CallControl draws the VolumeUp icon and the vx_play
                // drawable is never painted.
                CallControl(icon = R.drawable.vx_play, vector = Icons.Rounded.VolumeUp, label = "Speaker", active = vm.callSpeaker, onClick = { vm.toggleSpeaker() })
            }
            Spacer(Modifier.height(34.dp))
        }
    }
}

@Composable
private fun CallAvatar() {
    val pulse = rememberInfiniteTransition(label = "pulse")
    // The scale runs from 1 to 1.12 over 1400 ms, then reverses back, repeating forever for as
    // long as the avatar is composed.
    val ring by pulse.animateFloat(
        initialValue = 1f, targetValue = 1.12f,
        animationSpec = infiniteRepeatable(animation = tween(1400), repeatMode = RepeatMode.Reverse), label = "ring"
    )
    // The 190 dp glow is scaled at draw time, so its pulse grows past its layout bounds without
    // moving the text below. Its 0.35 layer alpha multiplies the 0.35 colour alpha. The 148 dp
    // image inside the 160 dp disc leaves a 6 dp tinted rim.
    Box(contentAlignment = Alignment.Center) {
        // outer pulsing glow ring
        Box(Modifier.size(190.dp).scale(ring).alpha(0.35f).clip(CircleShape).background(accentDeep.copy(alpha = 0.35f)))
        Box(Modifier.size(160.dp).clip(CircleShape).background(accentDeep.copy(alpha = 0.22f)), contentAlignment = Alignment.Center) {
            Image(
                painter = painterResource(R.drawable.companion_avatar),
                contentDescription = "Companion",
                modifier = Modifier.size(148.dp).clip(CircleShape),
                contentScale = ContentScale.Crop
            )
        }
    }
}

@Composable
private fun CallControl(icon: Int, label: String, active: Boolean, onClick: () -> Unit, vector: ImageVector? = null) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        // The background is set before clickable, and the clip comes first, so both the fill and
        // the touch ripple are circular. The active state swaps the dark grey fill for accentDeep.
        Box(
            Modifier.size(62.dp).clip(CircleShape).background(if (active) accentDeep else Color(0xFF1E1E26)).clickable(onClick = onClick),
            contentAlignment = Alignment.Center
        ) {
            // A supplied vector takes precedence over the icon resource. Both branches use the
            // same size and active-dependent tint, and the label doubles as the content
            // description.
            if (vector != null) Icon(vector, label, modifier = Modifier.size(24.dp), tint = if (active) Color.White else textMain)
            else Icon(painterResource(icon), label, modifier = Modifier.size(24.dp), tint = if (active) Color.White else textMain)
        }
        Spacer(Modifier.height(8.dp))
        Text(label, color = textDim, fontSize = 12.sp, fontFamily = figtree)
    }
}

@Composable
private fun EndCallButton(onClick: () -> Unit) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Box(
            Modifier.size(68.dp).clip(CircleShape).background(danger).clickable(onClick = onClick),
            contentAlignment = Alignment.Center
        ) {
            // The call drawable is turned 135 degrees and tinted white against the danger-coloured
            // 68 dp circle, which is slightly larger than the 62 dp side controls.
            Icon(painterResource(R.drawable.vx_ic_call), "End call", modifier = Modifier.size(26.dp).rotate(135f), tint = Color.White)
        }
        Spacer(Modifier.height(8.dp))
        Text("End", color = textDim, fontSize = 12.sp, fontFamily = figtree)
    }
}

/**
 * Splits a count of seconds into zero-padded minutes and seconds. Minutes are not wrapped into
 * hours, so 3725 gives "62:05".
 */
private fun fmt(total: Int): String {
    val m = total / 60
    val s = total % 60
    return "%02d:%02d".format(m, s)
}
