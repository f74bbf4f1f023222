package app.valbevo

import android.app.Activity
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import app.valbevo.ui.CallScreen
import app.valbevo.ui.ChatScreen
import app.valbevo.ui.LoginScreen
import app.valbevo.ui.OnboardingScreen
import app.valbevo.ui.PaywallScreen
import app.valbevo.ui.ProfileScreen

class MainActivity : ComponentActivity() {
    // Draw edge-to-edge; the Compose root styles the bar icons per screen.
    override fun onCreate(savedInstanceState: Bundle?) {
        // Called before setContent so the first composed frame is already laid out behind the
        // system bars.
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        setContent { Root() }
    }
}

@Composable
fun Root(vm: AppViewModel = viewModel()) {
    // Back closes the topmost overlay or step instead of exiting.
    BackHandler(enabled = vm.stage == Stage.PROFILE) { vm.closeProfile() }
    BackHandler(enabled = vm.stage == Stage.CALL) { vm.endCall() }
    // Only after an OTP has been sent; on the phone-entry step Back falls through to the system.
    BackHandler(enabled = vm.stage == Stage.LOGIN && vm.otpSent) { vm.editPhone() }
    // Registered last, so it wins over the profile's while the paywall shows above it.
    BackHandler(enabled = vm.showPaywall) { vm.closePaywall() }

    // Style the system bar icons for the current screen: dark glyphs on
    // onboarding, light glyphs everywhere else.
    SystemBars(light = vm.stage == Stage.ONBOARDING)

    when (vm.stage) {
        Stage.ONBOARDING -> OnboardingScreen(vm)
        Stage.LOGIN -> LoginScreen(vm)
        Stage.CALL -> CallScreen(vm)
        Stage.PROFILE -> if (vm.showPaywall) PaywallScreen(vm) else ProfileScreen(vm)
        // The paywall replaces the chat rather than layering over it, so state remembered inside
        // ChatScreen is dropped while it shows.
        Stage.CHAT -> if (vm.showPaywall) PaywallScreen(vm) else ChatScreen(vm)
    }
}

/** Flip the status/navigation bar icon color to match the screen backdrop. */
@Composable
private fun SystemBars(light: Boolean) {
    val view = LocalView.current
    // Skipped in layout previews, where there is no Activity window to style.
    if (!view.isInEditMode) {
        // Runs after every successful recomposition, so the icons follow each stage change.
        SideEffect {
            // A context that is not an Activity leaves the bars untouched.
            val window = (view.context as? Activity)?.window ?: return@SideEffect
            window.statusBarColor = Color.Transparent.toArgb()
            window.navigationBarColor = Color.Transparent.toArgb()
            val controller = WindowCompat.getInsetsController(window, view)
            controller.isAppearanceLightStatusBars = light
            controller.isAppearanceLightNavigationBars = light
        }
    }
}
