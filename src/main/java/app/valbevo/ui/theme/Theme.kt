/*
 * Holds the app's shared palette and fonts as top-level values that screens import by name.
 * Colours are 0xAARRGGBB and all fully opaque; callers fade them with copy(alpha = …), as the chat
 * header does with bg.
 */
package app.valbevo.ui.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import app.valbevo.R

// Dark app with a violet accent.
val bg = Color(0xFF0B0B0F)
val surfaceCol = Color(0xFF1A1A20)
val textMain = Color(0xFFF4F2FA)
val textDim = Color(0xFFA8A4B8)
val textFaint = Color(0xFF6C6878)
val accent = Color(0xFF8B5CF6)
val accentSoft = Color(0xFFC4B5FD)
val accentDeep = Color(0xFF6D28D9)
val danger = Color(0xFFEF4444)
val gold = Color(0xFFF5C451)
val online = Color(0xFF4ADE80)

// Onboarding is light.
val onboardBg = Color(0xFFF7F3FF)
val onboardBody = Color(0xFF1E1630)
val onboardDot = Color(0xFFD8CEF0)

/**
 * Compose matches text that asks for a weight or style without its own file to the nearest one
 * listed here.
 */
val figtree = FontFamily(
    Font(R.font.figtree_regular),
    Font(R.font.figtree_medium, FontWeight.Medium),
    Font(R.font.figtree_semibold, FontWeight.SemiBold),
    Font(R.font.figtree_italic, style = FontStyle.Italic),
)
/**
 * The platform's default serif, used for the chat greeting.
 */
val displaySerif = FontFamily.Serif
