/*
 * Draws the user's profile screen from AppViewModel state and sends each tap back to the view
 * model. Six remembered values hold local UI state: four flags pick which dialog is drawn after
 * the main layout, and two drive the inline name editor. The layout puts a fixed top bar and
 * StatusLine above a scrolling column. That column holds an avatar and identity header, then three
 * ProfileGroup cards built from ProfileRow entries. A row click either calls the view model
 * directly or sets one of the flags, and each dialog clears its own flag when it is dismissed or
 * its button is tapped.
 */
package app.valbevo.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.valbevo.AppViewModel
import app.valbevo.R
import app.valbevo.ui.theme.accent
import app.valbevo.ui.theme.accentSoft
import app.valbevo.ui.theme.bg
import app.valbevo.ui.theme.danger
import app.valbevo.ui.theme.displaySerif
import app.valbevo.ui.theme.figtree
import app.valbevo.ui.theme.gold
import app.valbevo.ui.theme.surfaceCol
import app.valbevo.ui.theme.textDim
import app.valbevo.ui.theme.textFaint
import app.valbevo.ui.theme.textMain

/**
 * The screen reads vm properties during composition, so the header, subtitle, plan badge,
 * disappearing label and mood highlight all follow whatever values the view model exposes when it
 * recomposes.
 */
@Composable
fun ProfileScreen(vm: AppViewModel) {
    // Each dialog flag is set to true by one row tap and set back to false by that dialog's
    // dismiss, cancel or confirm action. The flags live only while this composable is in
    // composition.
    var showFeedback by remember { mutableStateOf(false) }
    var showDelete by remember { mutableStateOf(false) }
    var showLogout by remember { mutableStateOf(false) }
    var showMood by remember { mutableStateOf(false) }

    var editName by remember { mutableStateOf(false) }
    // remember has no key here, so the draft is seeded from vm.profileName only on first
    // composition. The Edit name row copies the current name again before the editor opens.
    var nameDraft by remember { mutableStateOf(vm.profileName) }

    // The 260dp gradient Box comes first so the Column paints over it. The outer Box has no
    // system-bar padding, so the background and gradient extend under the status bar.
    Box(Modifier.fillMaxSize().background(bg)) {
        Box(
            Modifier
                .fillMaxWidth()
                .height(260.dp)
                .background(Brush.verticalGradient(listOf(Color(0xFF2A1A4A).copy(alpha = 0.6f), Color.Transparent))),
        )

        // The bar paddings apply only to this Column, which keeps the back button and content
        // clear of the system bars.
        Column(
            Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding(),
        ) {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // clip comes before clickable so the ripple is circular. The padding after
                // clickable shrinks the drawn icon to 22dp (40 − 2×9) inside a 40dp touch target.
                Icon(
                    painterResource(R.drawable.vx_ic_arrow_back),
                    "Back",
                    modifier = Modifier
                        .size(40.dp)
                        .clip(CircleShape)
                        .clickable { vm.closeProfile() }
                        .padding(9.dp),
                    tint = textMain,
                )
                Spacer(Modifier.width(6.dp))
                Text("Your Profile", color = textMain, fontSize = 18.sp, fontWeight = FontWeight.SemiBold, fontFamily = figtree)
            }

            // StatusLine sits outside the scrolling Column, so it stays fixed under the top bar
            // while the rest scrolls.
            StatusLine(vm)
            Column(
                Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 20.dp),
            ) {
                Spacer(Modifier.height(10.dp))

                Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                    Image(
                        painterResource(R.drawable.companion_avatar),
                        "Profile",
                        modifier = Modifier.size(96.dp).clip(CircleShape),
                        contentScale = ContentScale.Crop,
                    )
                    Spacer(Modifier.height(12.dp))

                    // While editName is true, the name Text is replaced by a text field plus Save.
                    // Only Save sets the flag back to false.
                    if (editName) {
                        Row(
                            Modifier
                                .clip(RoundedCornerShape(12.dp))
                                .background(surfaceCol)
                                .padding(horizontal = 14.dp, vertical = 4.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // take(24) cuts both typed and pasted input. For example, a
                            // 30-character paste keeps only its first 24 characters.
                            BasicTextField(
                                value = nameDraft,
                                onValueChange = { nameDraft = it.take(24) },
                                modifier = Modifier.width(170.dp),
                                textStyle = TextStyle(
                                    color = textMain,
                                    fontSize = 18.sp,
                                    fontWeight = FontWeight.SemiBold,
                                    fontFamily = figtree,
                                ),
                                singleLine = true,
                                cursorBrush = SolidColor(accent),
                            )
                            // Save trims the draft before passing it to saveName, so "  Ana  " is
                            // sent as "Ana" and an all-space draft is sent as an empty string. It
                            // then closes the editor in the same click.
                            Text(
                                "Save",
                                modifier = Modifier
                                    .clip(RoundedCornerShape(8.dp))
                                    .clickable { vm.saveName(nameDraft.trim()); editName = false }
                                    .padding(horizontal = 8.dp, vertical = 6.dp),
                                color = accentSoft,
                                fontSize = 13.sp,
                                fontWeight = FontWeight.SemiBold,
                                fontFamily = figtree,
                            )
                        }
                    } else {
                        // ifBlank covers both empty and whitespace-only names, which are shown as
                        // "You".
                        Text(
                            vm.profileName.ifBlank { "You" },
                            color = textMain,
                            fontSize = 24.sp,
                            fontWeight = FontWeight.Bold,
                            fontFamily = displaySerif,
                        )
                    }

                    Spacer(Modifier.height(4.dp))
                    // The phone number takes precedence and is shown with a leading "+", so digits
                    // 123 display as +123. Without a phone, a guest user sees "Guest account". A
                    // null user, or a non-guest without a phone, gets an empty line.
                    Text(
                        vm.user?.phone?.let { "+$it" } ?: if (vm.user?.isGuest == true) "Guest account" else "",
                        color = textDim,
                        fontSize = 13.sp,
                        fontFamily = figtree,
                    )

                    Spacer(Modifier.height(10.dp))
                    // The badge counts as premium only when the subscription status is exactly
                    // "ACTIVE", compared case-sensitively. Any other status, or a null
                    // subscription or user, shows "Free plan".
                    Row(
                        Modifier
                            .clip(RoundedCornerShape(20.dp))
                            .background(gold.copy(alpha = 0.14f))
                            .padding(horizontal = 12.dp, vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(painterResource(R.drawable.vx_crown), null, modifier = Modifier.size(14.dp), tint = gold)
                        Spacer(Modifier.width(6.dp))
                        Text(
                            if (vm.user?.subscription?.status == "ACTIVE") "Premium member" else "Free plan",
                            color = gold,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Medium,
                            fontFamily = figtree,
                        )
                    }
                }

                Spacer(Modifier.height(24.dp))

                ProfileGroup {
                    // The draft is reset from vm.profileName before the editor opens, so text left
                    // from an earlier edit never reappears.
                    ProfileRow("Edit name", R.drawable.vx_user) {
                        nameDraft = vm.profileName
                        editName = true
                    }
                    ProfileRow("Premium Plan", R.drawable.vx_crown, tint = gold) { vm.openPaywall() }
                    ProfileRow("Set Mood", R.drawable.vx_ic_magic) { showMood = true }
                    // The label is chosen from vm.disappearing on each composition. A tap sends
                    // the negated value, so the row acts as a toggle driven entirely by view model
                    // state.
                    ProfileRow(if (vm.disappearing) "Disappearing Chats · On" else "Disappearing Chats", R.drawable.vx_ic_disappearing_icon) {
                        vm.updateDisappearing(!vm.disappearing)
                    }
                }

                Spacer(Modifier.height(14.dp))

                ProfileGroup {
                    ProfileRow("Feedback", R.drawable.vx_ic_contact) { showFeedback = true }
                    ProfileRow("Privacy Policy", R.drawable.vx_ic_privacy) { }
                    ProfileRow("Terms of Use", R.drawable.vx_ic_term_and_condition) { }
                }

                Spacer(Modifier.height(14.dp))

                ProfileGroup {
                    // These two rows only open confirmation dialogs, and the destructive calls
                    // happen in those dialogs' confirm buttons. Passing danger as the tint also
                    // switches the label colour inside ProfileRow.
                    ProfileRow("Delete account", R.drawable.vx_delete, tint = danger) { showDelete = true }
                    ProfileRow("Logout", R.drawable.vx_logout) { showLogout = true }
                }

                Spacer(Modifier.height(24.dp))
                Text(
                    "AU Friend · v0.1.0",
                    modifier = Modifier.fillMaxWidth(),
                    color = textFaint,
                    fontSize = 11.sp,
                    fontFamily = figtree,
                )
                Spacer(Modifier.height(26.dp))
            }
        }
    }

    // t is remembered inside the if block, so it starts empty each time the dialog opens and is
    // discarded when the dialog closes. A cancelled draft does not carry over.
    if (showFeedback) {
        var t by remember { mutableStateOf("") }
        // Send passes t as typed, untrimmed and possibly empty, then closes the dialog.
        AlertDialog(
            onDismissRequest = { showFeedback = false },
            confirmButton = { TextButton(onClick = { vm.sendFeedback(t); showFeedback = false }) { Text("Send") } },
            dismissButton = { TextButton(onClick = { showFeedback = false }) { Text("Cancel") } },
            title = { Text("Send feedback") },
            text = {
                Column {
                    Text("Tell us what you love or what could be better.", fontSize = 13.sp, fontFamily = figtree)
                    Spacer(Modifier.height(10.dp))
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .height(96.dp)
                            .clip(RoundedCornerShape(12.dp))
                            .background(Color(0xFF111116))
                            .padding(12.dp),
                    ) {
                        BasicTextField(
                            value = t,
                            onValueChange = { t = it.take(1000) },
                            modifier = Modifier.fillMaxSize(),
                            textStyle = TextStyle(color = textMain, fontSize = 14.sp, fontFamily = figtree),
                            cursorBrush = SolidColor(accent),
                            decorationBox = { inner ->
                                if (t.isEmpty()) Text("Write your feedback…", color = textDim, fontSize = 14.sp, fontFamily = figtree)
                                inner()
                            },
                        )
                    }
                }
            },
            containerColor = surfaceCol,
            titleContentColor = textMain,
            textContentColor = textDim,
        )
    }

    // Confirm clears the flag and then calls deleteAccount. Cancel and tapping outside only clear
    // the flag.
    if (showDelete) {
        AlertDialog(
            onDismissRequest = { showDelete = false },
            confirmButton = { TextButton(onClick = { showDelete = false; vm.deleteAccount() }) { Text("Delete", color = danger) } },
            dismissButton = { TextButton(onClick = { showDelete = false }) { Text("Cancel") } },
            title = { Text("Delete account?") },
            text = { Text("This permanently removes your conversations and your account. This can't be undone.") },
            containerColor = surfaceCol,
            titleContentColor = textMain,
            textContentColor = textDim,
        )
    }

    // Same pattern as the delete dialog: the flag is cleared before vm.logout(), and dismissing
    // never calls the view model.
    if (showLogout) {
        AlertDialog(
            onDismissRequest = { showLogout = false },
            confirmButton = { TextButton(onClick = { showLogout = false; vm.logout() }) { Text("Logout") } },
            dismissButton = { TextButton(onClick = { showLogout = false }) { Text("Cancel") } },
            title = { Text("Logout?") },
            text = { Text("You will be returned to the welcome screen.") },
            containerColor = surfaceCol,
            titleContentColor = textMain,
            textContentColor = textDim,
        )
    }

    // The six mood labels form a fixed list that is rebuilt on each recomposition while the dialog
    // is open.
    if (showMood) {
        val moods = listOf("Friendly", "Funny", "Caring", "Romantic", "Chill", "Flirty")
        AlertDialog(
            onDismissRequest = { showMood = false },
            confirmButton = {},
            dismissButton = { TextButton(onClick = { showMood = false }) { Text("Close") } },
            title = { Text("Set mood") },
            text = {
                Column {
                    for (m in moods) {
                        // The comparison ignores case, so a vm.mood of "friendly" highlights the
                        // "Friendly" entry.
                        val selected = vm.mood.equals(m, ignoreCase = true)
                        Text(
                            m,
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(10.dp))
                                .clickable { vm.applyMood(m); showMood = false }
                                .padding(horizontal = 4.dp, vertical = 9.dp),
                            color = if (selected) accentSoft else textMain,
                            fontSize = 15.sp,
                            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                            fontFamily = figtree,
                        )
                    }
                }
            },
            containerColor = surfaceCol,
            titleContentColor = textMain,
            textContentColor = textDim,
        )
    }
}

/**
 * clip comes before background so the fill follows the 18dp corners, and the ripple of each child
 * row is clipped to the card shape.
 */
@Composable
private fun ProfileGroup(content: @Composable () -> Unit) {
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(Color(0xFF131318))
            .padding(vertical = 4.dp),
    ) { content() }
}

/**
 * icon is a drawable resource id passed to painterResource. The whole row is the click target, and
 * padding after clickable lets the ripple cover the padded area.
 */
@Composable
private fun ProfileRow(label: String, icon: Int, tint: Color = textMain, onClick: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(painterResource(icon), null, modifier = Modifier.size(20.dp), tint = tint)
        Spacer(Modifier.width(14.dp))
        // The label turns danger-coloured only when tint equals danger. Other tints, such as gold
        // on the Premium row, colour just the icon, and weight(1f) pushes the trailing arrow to
        // the right edge.
        Text(label, modifier = Modifier.weight(1f), color = if (tint == danger) danger else textMain, fontSize = 15.sp, fontFamily = figtree)
        Icon(painterResource(R.drawable.vx_ic_arrow_forward), null, modifier = Modifier.size(14.dp), tint = textFaint)
    }
}
