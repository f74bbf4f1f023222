/*
 * Renders a premium paywall in Compose. It reads the plan list and the loading flag from
 * AppViewModel and sends close and purchase actions back to it. PaywallScreen keeps the chosen
 * plan as a local index into vm.plans. PlanCard reports taps, and the chosen plan sets the
 * purchase button's label, whether it is enabled, and what vm.buy receives. HeroCard and
 * BenefitChip draw fixed artwork and text, and fmt formats rupee prices for both the cards and the
 * button.
 */
package app.valbevo.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.valbevo.AppViewModel
import app.valbevo.R
import app.valbevo.data.PlanDto
import app.valbevo.ui.theme.accent
import app.valbevo.ui.theme.accentSoft
import app.valbevo.ui.theme.bg
import app.valbevo.ui.theme.displaySerif
import app.valbevo.ui.theme.figtree
import app.valbevo.ui.theme.gold
import app.valbevo.ui.theme.surfaceCol
import app.valbevo.ui.theme.textDim
import app.valbevo.ui.theme.textFaint
import app.valbevo.ui.theme.textMain

/* The paywall — artwork hero + 3 benefits + plan chooser + purchase button. */
@Composable
fun PaywallScreen(vm: AppViewModel) {
    // The index survives recomposition through remember, but it points into vm.plans and does not
    // name a specific plan, so it can point past the end of a shorter list.
    var selected by remember { mutableStateOf(1) } // default to the second plan
    // Re-runs whenever the vm.plans key changes and then replaces any user choice with the first
    // badged plan. With badges [null, "Best", null], indexOfFirst gives 1. With no badges it gives
    // -1, which coerceAtLeast turns into 0. An empty list leaves the old index untouched.
    LaunchedEffect(vm.plans) { if (vm.plans.isNotEmpty()) selected = vm.plans.indexOfFirst { it.badge != null }.coerceAtLeast(0) }
    // Null when the list is empty or the index is out of range, for example index 1 with a
    // one-plan list before the effect runs. The button then shows "Continue" and stays disabled.
    val sel = vm.plans.getOrNull(selected)

    Box(Modifier.fillMaxSize().background(bg), contentAlignment = Alignment.TopStart) {
    // The outer Box paints bg behind the system bars, while this padding keeps the controls out of
    // them.
    Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding()) {

        // top bar: close · crown+Premium · (kept centred)
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            // Clipping before clickable keeps the press ripple inside the circle.
            Box(Modifier.size(38.dp).clip(CircleShape).background(surfaceCol).clickable { vm.closePaywall() }, contentAlignment = Alignment.Center) {
                Icon(painterResource(R.drawable.vx_ic_cross), "Close", Modifier.size(16.dp), tint = textMain)
            }
            Spacer(Modifier.weight(1f))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(painterResource(R.drawable.vx_crown), null, Modifier.size(18.dp), tint = gold)
                Spacer(Modifier.width(6.dp))
                Text("Premium", color = gold, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, fontFamily = figtree)
            }
            Spacer(Modifier.weight(1f))
            // An empty 38dp slot matches the close button's width, so the two equal-weight spacers
            // leave the crown label truly centred.
            Spacer(Modifier.size(38.dp))
        }

        // Padding comes after verticalScroll, so the side margins are part of the scrolling
        // content.
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp),
            verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {

            // ---- hero ----
            HeroCard()

            Spacer(Modifier.height(20.dp))
            Text("Premium Plan", color = textMain, fontSize = 26.sp, fontWeight = FontWeight.Bold, fontFamily = displaySerif)
            Spacer(Modifier.height(4.dp))
            Text("Talk as much you want, no limits.", color = textDim, fontSize = 14.sp, fontFamily = figtree)

            Spacer(Modifier.height(16.dp))
            // Equal weights give the three chips a third of the width each. Top alignment keeps
            // their tops level even if a label wraps differently.
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                BenefitChip("Unlimited\nChats", R.drawable.vx_ic_plan, Modifier.weight(1f))
                BenefitChip("Voice\nCalls", R.drawable.vx_ic_call, Modifier.weight(1f))
                BenefitChip("Premium\nMoods", R.drawable.vx_ic_magic, Modifier.weight(1f))
            }

            Spacer(Modifier.height(20.dp))
            Text("Choose your plan", color = textMain, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, fontFamily = figtree)
            Spacer(Modifier.height(10.dp))
            // While no plans exist, a fixed-height placeholder keeps the layout stable. Once plans
            // arrive, each card gets its list index, and a tap writes that index back into
            // selected.
            if (vm.plans.isEmpty()) {
                Box(Modifier.fillMaxWidth().height(90.dp), contentAlignment = Alignment.Center) {
                    Text("Loading plans…", color = textDim, fontSize = 14.sp, fontFamily = figtree)
                }
            } else { vm.plans.forEachIndexed { i, p -> PlanCard(p, i == selected) { selected = i }; Spacer(Modifier.height(10.dp)) } }

            Spacer(Modifier.height(8.dp))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                Image(painterResource(R.drawable.stars), null, Modifier.size(20.dp))
                Spacer(Modifier.width(8.dp))
                Text("500+ people have bought this.", color = textDim, fontSize = 12.sp, fontFamily = figtree)
            }

            Spacer(Modifier.height(18.dp))
            // The label shows the chosen plan's price through fmt, so a priceInr of 299.0 reads
            // "Start by paying ₹299". The click re-checks sel, so nothing is bought when no plan
            // is chosen.
            GradientButton(text = if (sel != null) "Start by paying ₹${fmt(sel.priceInr)}" else "Continue",
                modifier = Modifier.fillMaxWidth(), enabled = sel != null && !vm.loading, loading = vm.loading,
                onClick = { sel?.let { vm.buy(it) } })
            StatusLine(vm)
            Spacer(Modifier.height(12.dp))
            Text("Plan starts after 3 day trial · Cancel anytime", modifier = Modifier.fillMaxWidth(), color = textFaint, fontSize = 11.sp, fontFamily = figtree, textAlign = TextAlign.Center)
            Spacer(Modifier.height(26.dp))
        }
    }
}
}

/**
 * Stacks four layers in drawing order: cropped artwork, a faint dark left-to-right wash, the
 * caption, then the right-hand artwork on top. The caption's 140dp end padding keeps its text
 * clear of the 150dp-wide image. The 6dp downward offset pushes that image past the card's bottom
 * edge, where the rounded clip trims it.
 */
@Composable
private fun HeroCard() {
    // artwork from drawables, overlaid with a purple→transparent wash and caption
    Box(Modifier.fillMaxWidth().height(180.dp).clip(RoundedCornerShape(22.dp))) {
        Image(painterResource(R.drawable.free_user), null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        // purple → transparent left wash
        Box(Modifier.fillMaxSize().background(Brush.horizontalGradient(listOf(Color(0xFF1A0B2E).copy(alpha = 0.20f), Color.Transparent))))
        // caption
        Column(Modifier.align(Alignment.CenterStart).padding(start = 20.dp, end = 140.dp)) {
            Text("Go Premium", color = textMain, fontSize = 28.sp, fontWeight = FontWeight.Bold, fontFamily = displaySerif)
            Spacer(Modifier.height(4.dp))
            Text("Unlimited chats &\ncalls, no limits.", color = accentSoft, fontSize = 13.sp, fontFamily = figtree, lineHeight = 18.sp)
        }
        // the second artwork on the right
        Image(painterResource(R.drawable.subscription), null, Modifier.align(Alignment.BottomEnd).width(150.dp).height(170.dp).offset(y = 6.dp), contentScale = ContentScale.Fit)
    }
}

@Composable
private fun BenefitChip(label: String, icon: Int, modifier: Modifier = Modifier) {
    // The caller's modifier comes first, so the Row's weight sizes the chip before it is clipped
    // and filled. The icon parameter is a drawable resource id passed to painterResource.
    Column(modifier.clip(RoundedCornerShape(16.dp)).background(Color(0xFF15151B)).padding(vertical = 14.dp),
        horizontalAlignment = Alignment.CenterHorizontally) {
        Icon(painterResource(icon), null, Modifier.size(22.dp), tint = accentSoft)
        Spacer(Modifier.height(8.dp))
        Text(label, color = textMain, fontSize = 12.sp, fontFamily = figtree, textAlign = TextAlign.Center, lineHeight = 15.sp)
    }
}

/**
 * Draws one plan as a radio-style row. The selection changes the background, the border colour and
 * width, and the indicator dot. The badge and subtitle appear only when non-null, and every tap is
 * passed to onClick with no checks.
 */
@Composable
private fun PlanCard(p: PlanDto, selected: Boolean, onClick: () -> Unit) {
    val border = if (selected) accent else Color(0xFF26262E)
    // Padding is applied after clickable, so the whole card, including its margins, responds to
    // taps.
    Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp))
        .background(if (selected) Color(0xFF201833) else Color(0xFF131318))
        .border(if (selected) 1.5.dp else 1.dp, border, RoundedCornerShape(16.dp))
        .clickable { onClick() }.padding(horizontal = 14.dp, vertical = 13.dp),
        verticalAlignment = Alignment.CenterVertically) {
        // The outer ring is always drawn, and the inner 10dp dot appears only for the chosen plan.
        Box(Modifier.size(20.dp).clip(CircleShape).border(2.dp, if (selected) accent else Color(0xFF3A3A46), CircleShape), contentAlignment = Alignment.Center) {
            if (selected) Box(Modifier.size(10.dp).clip(CircleShape).background(accent))
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(p.title, color = textMain, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, fontFamily = figtree)
                if (p.badge != null) {
                    Spacer(Modifier.width(8.dp))
                    Box(Modifier.clip(RoundedCornerShape(6.dp)).background(accent.copy(alpha = 0.18f)).padding(horizontal = 6.dp, vertical = 2.dp)) {
                        Text(p.badge, color = accentSoft, fontSize = 9.sp, fontWeight = FontWeight.SemiBold, fontFamily = figtree)
                    }
                }
            }
            if (p.subtitle != null) { Spacer(Modifier.height(2.dp)); Text(p.subtitle, color = textDim, fontSize = 12.sp, fontFamily = figtree) }
        }
        Column(horizontalAlignment = Alignment.End) {
            // Uses the same fmt as the purchase button, so the card and the button show the same
            // price text.
            Text("₹${fmt(p.priceInr)}", color = textMain, fontSize = 17.sp, fontWeight = FontWeight.Bold, fontFamily = figtree)
            Text("for ${p.days} days", color = textFaint, fontSize = 10.sp, fontFamily = figtree)
        }
    }
}

/**
 * Whole amounts drop the decimals and others keep two: 299.0 gives "299", and 149.5 gives
 * "149.50". The "%.2f" format uses the default locale, which decides the decimal separator.
 */
private fun fmt(v: Double): String = if (v % 1.0 == 0.0) v.toInt().toString() else "%.2f".format(v)
