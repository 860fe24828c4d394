package utils

import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import androidx.core.graphics.drawable.DrawableCompat
import com.garrorel.animeradio.MyApp
import com.garrorel.animeradio.R
import radio.support.ThemedResources

object TintUtils {

    /** The drawable in the colour; null stays null. */
    @JvmStatic
    fun tint(drawable: Drawable?, color: Int): Drawable? {
        if (drawable == null) return null
        val wrapped = DrawableCompat.wrap(drawable.mutate())
        DrawableCompat.setTint(wrapped, color)
        DrawableCompat.setTintMode(wrapped, PorterDuff.Mode.SRC_IN)
        return wrapped
    }

    /** The colour of the playback control buttons, as the user set it. */
    @JvmStatic
    val colorControlButton: Int
        get() = ThemedResources(MyApp.context.resources).getColor(R.color.color_control_icons, null)
}
