/*
 * Runs the sign-in and onboarding screens for an AppViewModel. LoginScreen reads vm.otpSent to
 * choose between phone entry and code entry. PhoneScreen cleans the typed digits into vm.phone and
 * calls vm.requestOtp. OtpScreen fills vm.otp through OtpBoxes, counts down a resend timer, and
 * calls vm.verifyOtp, vm.requestOtp or vm.editPhone. OnboardingScreen pages through
 * onboardingPages and calls vm.finishOnboarding; every screen shares GradientButton and reads
 * vm.loading, vm.error and vm.notice as the view model sets them.
 */
package app.valbevo.ui

import androidx.annotation.DrawableRes
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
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
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.valbevo.AppViewModel
import app.valbevo.R
import app.valbevo.ui.theme.accent
import app.valbevo.ui.theme.accentDeep
import app.valbevo.ui.theme.accentSoft
import app.valbevo.ui.theme.bg
import app.valbevo.ui.theme.danger
import app.valbevo.ui.theme.displaySerif
import app.valbevo.ui.theme.figtree
import app.valbevo.ui.theme.onboardBg
import app.valbevo.ui.theme.onboardBody
import app.valbevo.ui.theme.onboardDot
import app.valbevo.ui.theme.online
import app.valbevo.ui.theme.surfaceCol
import app.valbevo.ui.theme.textDim
import app.valbevo.ui.theme.textFaint
import app.valbevo.ui.theme.textMain
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Login flow (phone number, then OTP) and the skippable onboarding pager.
 */

private data class OnboardPage(@DrawableRes val art: Int, val caption: String)

/**
 * The order of this list is the pager order. Page count, dot count and the last-page test in
 * OnboardingScreen all come from its size, so a new entry adds a page and a dot with no other
 * change.
 */
private val onboardingPages = listOf(
    OnboardPage(R.drawable.hero, "Chat anytime, about anything.\nAlways here for you."),
    OnboardPage(R.drawable.chat247, "Instant replies, day or night.\nNever feel alone."),
    OnboardPage(R.drawable.ob3, "End-to-end encrypted.\nYour conversation, your choice."),
)

// ───────────────────────── LOGIN ─────────────────────────

@Composable
fun LoginScreen(vm: AppViewModel) {
    /**
     * This is re-read on each recomposition. When otpSent flips, the screen that leaves
     * composition drops its remembered state, such as localPhone or the resend countdown.
     */
    if (vm.otpSent) OtpScreen(vm) else PhoneScreen(vm)
}

@Composable
private fun PhoneScreen(vm: AppViewModel) {
    // Seeded from vm.phone only when PhoneScreen enters composition, because the remember has no
    // key. After that, every edit writes both values, so they match while this screen is shown,
    // but a change made to vm.phone from elsewhere would not show up here.
    var localPhone by remember { mutableStateOf(vm.phone) } // entered WITHOUT +91
    Box(
        Modifier.fillMaxSize().background(bg),
        contentAlignment = Alignment.TopStart,
    ) {
        // Soft glow at the top.
        Box(
            Modifier
                .fillMaxWidth()
                .height(340.dp)
                .background(Brush.verticalGradient(listOf(Color(0xFF2A1A4A).copy(alpha = 0.55f), Color.Transparent))),
        )

        // imePadding shrinks this column when the keyboard opens. The weighted spacer below then
        // gives up space first, so the number field and buttons stay above the keyboard.
        Column(
            Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .imePadding()
                .padding(horizontal = 24.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Spacer(Modifier.height(26.dp))
            Text(
                "Your new\nbest friend",
                color = textMain, fontSize = 38.sp, fontFamily = displaySerif,
                fontWeight = FontWeight.Bold, lineHeight = 44.sp,
            )
            Spacer(Modifier.height(10.dp))
            // Supporting line under the headline.
            Text(
                "Chat anytime, about anything.\nAlways here for you.",
                color = textDim, fontSize = 15.sp, fontFamily = figtree, lineHeight = 22.sp,
            )
            // Takes all leftover height, which pushes the number entry and actions to the bottom
            // of the screen.
            Spacer(Modifier.weight(1f))

            Text(
                "Enter your mobile number",
                color = textMain, fontSize = 17.sp, fontFamily = figtree, fontWeight = FontWeight.SemiBold,
            )
            Spacer(Modifier.height(12.dp))

            // Phone field with a fixed +91 prefix.
            Row(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(16.dp))
                    .background(surfaceCol)
                    .padding(horizontal = 16.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("+91", color = textMain, fontSize = 16.sp, fontFamily = figtree, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.width(10.dp))
                Box(Modifier.width(1.dp).height(24.dp).background(Color(0xFF3A3A44)))
                Spacer(Modifier.width(12.dp))
                // The +91 Text is separate and never becomes part of the value, so only the local
                // part is stored.
                BasicTextField(
                    value = localPhone,
                    onValueChange = { v ->
                        val d = v.filter { it.isDigit() }.take(10)
                        localPhone = d; vm.phone = d; vm.error = null
                    },
                    singleLine = true,
                    textStyle = TextStyle(
                        color = textMain, fontSize = 17.sp, fontWeight = FontWeight.Medium,
                        fontFamily = figtree, letterSpacing = 1.2.sp,
                    ),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone, imeAction = ImeAction.Done),
                    cursorBrush = SolidColor(accent),
                    modifier = Modifier.weight(1f).padding(vertical = 16.dp),
                    decorationBox = { inner ->
                        Box {
                            // The placeholder is drawn under inner(), so the cursor sits on top of
                            // it, and it only appears while the field is empty.
                            if (localPhone.isEmpty()) Text(
                                "Your 10-digit Mobile Number", color = textFaint, fontSize = 15.sp, fontFamily = figtree,
                            )
                            inner()
                        }
                    },
                )
            }
            // When error becomes null, the exit animation still composes this Text, and the
            // fallback gives it an empty string instead of a null.
            AnimatedVisibility(vm.error != null) {
                Text(vm.error ?: "", color = danger, fontSize = 13.sp, fontFamily = figtree, modifier = Modifier.padding(top = 10.dp))
            }

            Spacer(Modifier.height(18.dp))
            // Input is capped at 10 digits, so this unlocks only at exactly 10. It stays disabled
            // while a request is loading, and loading swaps the label for a spinner.
            GradientButton(
                "Continue",
                modifier = Modifier.fillMaxWidth(),
                enabled = localPhone.length >= 10 && !vm.loading,
                loading = vm.loading,
            ) { vm.requestOtp() }

            Spacer(Modifier.height(16.dp))
            // Terms line.
            Text(
                buildAnnotatedString {
                    // Text outside the withStyle blocks takes the base textFaint colour given
                    // below. The two spans only change colour and weight.
                    append("By continuing you agree to our ")
                    withStyle(SpanStyle(color = accentSoft, fontWeight = FontWeight.Medium)) { append("Terms of Use") }
                    append(" and ")
                    withStyle(SpanStyle(color = accentSoft, fontWeight = FontWeight.Medium)) { append("Privacy Policy") }
                    append(".")
                },
                color = textFaint, fontSize = 12.sp, fontFamily = figtree,
                textAlign = TextAlign.Center, lineHeight = 18.sp,
                modifier = Modifier.fillMaxWidth(),
            )

            Spacer(Modifier.height(14.dp))
            Text(
                "Continue as guest",
                color = accentSoft, fontSize = 14.sp, fontFamily = figtree, fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .clickable(enabled = !vm.loading) { vm.guestLogin() }
                    .padding(vertical = 10.dp),
            )
            Spacer(Modifier.height(22.dp))
        }
    }
}

@Composable
private fun OtpScreen(vm: AppViewModel) {
    // Resend cooldown (30s) after a code is sent.
    var seconds by remember { mutableStateOf(30) }
    // Only ever increases. Its sole job is to serve as a key that restarts the countdown effect on
    // each Resend.
    var resends by remember { mutableStateOf(0) }
    // Keyed on vm.otpSent and the resend count, so the countdown restarts on each Resend or when
    // OtpScreen enters composition again; leaving composition cancels the loop.
    LaunchedEffect(vm.otpSent, resends) {
        // Resetting is needed because a restart after Resend finds seconds at 0. Without this line
        // the loop would end at once and no cooldown would run.
        seconds = 30
        // Counts down one step per second, taking about 30 seconds to go from 30 to 0. Reaching 0
        // switches the Resend text to its active colour and makes it clickable.
        while (seconds > 0) { delay(1000); seconds -= 1 }
    }
    // Recomputed only when vm.phone changes. For example, "9876543210" becomes "+91 98765 43210",
    // while a shorter value such as "98765" shows unsplit as "+91 98765".
    val masked = remember(vm.phone) {
        val d = vm.phone.filter { it.isDigit() }
        if (d.length >= 10) "+91 " + d.take(5) + " " + d.takeLast(5) else "+91 $d"
    }

    Box(
        Modifier.fillMaxSize().background(bg),
        contentAlignment = Alignment.TopStart,
    ) {
        Box(
            Modifier
                .fillMaxWidth()
                .height(300.dp)
                .background(Brush.verticalGradient(listOf(Color(0xFF2A1A4A).copy(alpha = 0.5f), Color.Transparent))),
        )

        Column(
            Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .imePadding()
                .padding(horizontal = 24.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Spacer(Modifier.height(10.dp))
            // Back button — go back to the number step.
            Icon(
                painterResource(R.drawable.vx_ic_arrow_back),
                "Back",
                tint = textMain,
                modifier = Modifier
                    .size(40.dp)
                    .clip(CircleShape)
                    .clickable { vm.editPhone() }
                    .padding(9.dp),
            )

            Spacer(Modifier.height(24.dp))
            Text(
                "Enter the OTP",
                color = textMain, fontSize = 32.sp, fontFamily = displaySerif, fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(8.dp))
            Text(
                "We sent a 6-digit code to\n$masked",
                color = textDim, fontSize = 15.sp, fontFamily = figtree, lineHeight = 22.sp,
            )

            Spacer(Modifier.height(24.dp))
            // The same digit-only rule as the phone field, capped at 6. Any error clears on each
            // edit.
            OtpBoxes(
                value = vm.otp,
                onValueChange = { v -> vm.otp = v.filter { it.isDigit() }.take(6); vm.error = null },
            )

            // Unlike the error line, the notice appears without animation and uses the online
            // colour.
            if (vm.notice != null) {
                Spacer(Modifier.height(12.dp))
                Text(vm.notice ?: "", color = online, fontSize = 13.sp, fontFamily = figtree)
            }
            AnimatedVisibility(vm.error != null) {
                Text(vm.error ?: "", color = danger, fontSize = 13.sp, fontFamily = figtree, modifier = Modifier.padding(top = 10.dp))
            }

            Spacer(Modifier.height(22.dp))
            // Enabled once at least four digits are present, even though up to six are accepted.
            // It is blocked while loading, like Continue.
            GradientButton(
                "Verify",
                modifier = Modifier.fillMaxWidth(),
                enabled = vm.otp.length >= 4 && !vm.loading,
                loading = vm.loading,
            ) { vm.verifyOtp() }

            Spacer(Modifier.height(20.dp))
            // Resend OTP with 30s cooldown.
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center) {
                Text("Didn't receive an OTP? ", color = textDim, fontSize = 14.sp, fontFamily = figtree)
                // Clickable only after the countdown reaches 0 and nothing is loading. Increasing
                // resends after requestOtp changes the effect key, which restarts the 30-second
                // cooldown.
                Text(
                    text = if (seconds > 0) "Resend in ${seconds}s" else "Resend",
                    color = if (seconds > 0) textFaint else accentSoft,
                    fontSize = 14.sp, fontFamily = figtree, fontWeight = FontWeight.SemiBold,
                    modifier = Modifier
                        .clip(RoundedCornerShape(8.dp))
                        .clickable(enabled = seconds == 0 && !vm.loading) { vm.requestOtp(); resends++ }
                        .padding(horizontal = 4.dp),
                )
            }
        }
    }
}

/** Six rounded OTP boxes fed by one hidden text field. */
@Composable
private fun OtpBoxes(value: String, onValueChange: (String) -> Unit) {
    // Remembered so the same requester stays attached to the hidden field across recompositions.
    val focus = remember { FocusRequester() }
    // Keyed on Unit, so this runs once each time OtpBoxes enters composition. It runs after the
    // composition that attaches focusRequester, then focuses the hidden field so the number
    // keyboard opens.
    LaunchedEffect(Unit) { focus.requestFocus() }
    // The hidden field is declared first and the boxes second, so the Row draws on top. The
    // field's transparent text and cursor are never seen.
    Box {
        // Invisible field that actually owns the keyboard + cursor.
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            textStyle = TextStyle(color = Color.Transparent, fontSize = 1.sp),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword, imeAction = ImeAction.Done),
            cursorBrush = SolidColor(Color.Transparent),
            modifier = Modifier.fillMaxWidth().height(58.dp).focusRequester(focus),
        )
        // Visible boxes.
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(9.dp),
        ) {
            // Box i shows the i-th digit if there is one. For example, with value "12", boxes 0
            // and 1 show digits, box 2 shows the accent caret because value.length is 2, and boxes
            // 3 to 5 stay empty. With six digits no index matches the length, so no caret is
            // drawn.
            repeat(6) { i ->
                val ch = value.getOrNull(i)?.toString() ?: ""
                // Filled boxes get a darker purple background than empty ones, which gives a
                // second cue besides the digit.
                val filled = ch.isNotEmpty()
                Box(
                    Modifier
                        .weight(1f)
                        .height(56.dp)
                        .clip(RoundedCornerShape(14.dp))
                        .background(if (filled) Color(0xFF241B3A) else surfaceCol),
                    contentAlignment = Alignment.Center,
                ) {
                    if (filled) Text(ch, color = textMain, fontSize = 22.sp, fontFamily = figtree, fontWeight = FontWeight.SemiBold)
                    else if (value.length == i) Box(
                        Modifier.width(2.dp).height(22.dp).clip(RoundedCornerShape(2.dp)).background(accent),
                    )
                }
            }
        }
    }
}

// ───────────────────────── ONBOARDING ─────────────────────────

@Composable
fun OnboardingScreen(vm: AppViewModel) {
    // pageCount is a lambda, so the pager reads the list size when it needs it.
    val pager = rememberPagerState(pageCount = { onboardingPages.size })
    val scope = rememberCoroutineScope()
    // Recomputed on every recomposition from currentPage. Swiping to the last page switches the
    // button label and its action just as tapping Continue does.
    val isLast = pager.currentPage == onboardingPages.lastIndex

    Box(Modifier.fillMaxSize().background(onboardBg), contentAlignment = Alignment.TopStart) {
        Column(
            Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding(),
            horizontalAlignment = Alignment.Start,
        ) {
            // Skip, top-right.
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.End,
            ) {
                // Finishes onboarding from any page, without going through the remaining pages.
                Text(
                    "Skip", color = onboardBody, fontSize = 15.sp, fontFamily = figtree, fontWeight = FontWeight.Medium,
                    modifier = Modifier.clip(RoundedCornerShape(20.dp)).clickable { vm.finishOnboarding() }.padding(horizontal = 12.dp, vertical = 6.dp),
                )
            }

            // Pager — art above the caption.
            HorizontalPager(state = pager, modifier = Modifier.weight(1f).fillMaxWidth()) { page ->
                val p = onboardingPages[page]
                // The 0.4 and 0.65 weights split the free height above and below the image, which
                // places the art a little above centre.
                Column(Modifier.fillMaxSize().padding(horizontal = 32.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Spacer(Modifier.weight(0.4f))
                    Image(
                        painter = painterResource(p.art),
                        contentDescription = null,
                        contentScale = ContentScale.Crop,
                        modifier = Modifier.size(width = 250.dp, height = 290.dp).clip(RoundedCornerShape(28.dp)),
                    )
                    Spacer(Modifier.weight(0.65f))
                    Text(
                        p.caption,
                        color = onboardBody, fontSize = 24.sp, fontFamily = displaySerif,
                        fontWeight = FontWeight.Bold, textAlign = TextAlign.Center, lineHeight = 32.sp,
                    )
                    Spacer(Modifier.height(60.dp))
                }
            }

            // Dots — animated: the active one stretches.
            Row(
                Modifier.fillMaxWidth().padding(bottom = 18.dp),
                horizontalArrangement = Arrangement.Center,
            ) {
                // Each index calls animateFloatAsState at the same position on every pass, so
                // every dot keeps its own animation. The active dot grows from 7 to 22 dp and the
                // others shrink back.
                repeat(onboardingPages.size) { i ->
                    val w by animateFloatAsState(
                        targetValue = if (pager.currentPage == i) 22f else 7f,
                        label = "dot",
                    )
                    Box(
                        Modifier
                            .padding(horizontal = 3.dp)
                            .height(7.dp)
                            .width(w.dp)
                            .clip(CircleShape)
                            .background(if (pager.currentPage == i) accentDeep else onboardDot),
                    )
                }
            }

            GradientButton(
                if (isLast) "Get Started" else "Continue",
                modifier = Modifier.fillMaxWidth().padding(horizontal = 22.dp).padding(bottom = 26.dp),
            ) {
                // animateScrollToPage is a suspend function, so it runs on the remembered scope.
                // currentPage + 1 stays in range because this branch runs only when the page is
                // not the last one.
                if (isLast) vm.finishOnboarding()
                else scope.launch { pager.animateScrollToPage(pager.currentPage + 1) }
            }
        }
    }
}

// ───────────────────────── shared button ─────────────────────────

/** Primary action button — accent gradient, rounded rect. */
@Composable
fun GradientButton(
    text: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    loading: Boolean = false,
    onClick: () -> Unit,
) {
    // The disabled state uses a two-stop gradient of a single grey, so both branches give a Brush
    // for background.
    val bg = if (enabled) Brush.horizontalGradient(listOf(accentDeep, accent))
    else Brush.horizontalGradient(listOf(Color(0xFF3A3346), Color(0xFF3A3346)))
    // The clip comes before background and clickable, so both the fill and the ripple follow the
    // rounded shape. Clicks are blocked only by enabled; loading just swaps the content, and the
    // login callers pass enabled as false while loading.
    Box(
        modifier
            .height(54.dp)
            .clip(RoundedCornerShape(28.dp))
            .background(bg)
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // The spinner replaces the label completely, so the text is not shown while loading.
        if (loading) CircularProgressIndicator(Modifier.size(20.dp), Color.White, strokeWidth = 2.dp)
        else Text(text, color = if (enabled) Color.White else textFaint, fontSize = 16.sp, fontFamily = figtree, fontWeight = FontWeight.SemiBold)
    }
}
