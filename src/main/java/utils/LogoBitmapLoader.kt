package utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.nostra13.universalimageloader.core.ImageLoader

/** A station logo as a bitmap, read from the image loader's disk cache where it was stored when shown. */
object LogoBitmapLoader {

    /** The logo decoded with the given options, or null when it isn't cached (yet). */
    @JvmStatic
    fun load(context: Context, logo: String?, options: BitmapFactory.Options): Bitmap? {
        if (logo.isNullOrEmpty()) return null
        val file = ImageLoader.getInstance().diskCache?.get(logo) ?: return null
        return if (file.exists()) BitmapFactory.decodeFile(file.path, options) else null
    }
}
