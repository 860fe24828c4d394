package radio.util

import android.graphics.Color
import androidx.activity.ComponentActivity
import androidx.core.view.WindowCompat

/** androidx.activity's EdgeToEdge.enable, which activity 1.2 lacks: the content goes behind the system bars. */
object EdgeToEdge {
    @JvmStatic
    fun enable(activity: ComponentActivity) {
        val window = activity.window
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = Color.TRANSPARENT
        // the scrim behind three-button navigation
        window.navigationBarColor = 0x801b1b1b.toInt()
    }
}
