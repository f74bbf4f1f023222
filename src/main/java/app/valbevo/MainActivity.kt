package app.valbevo

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import android.os.Bundle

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
