package utils

import android.content.Context
import android.graphics.Bitmap
import radio.images.AppComponents

object BlurUtils {

    /**
     * A blurred copy of the bitmap for backgrounds: scaled down to an eighth and back up with
     * filtering. It is kept in the memory cache under the key, when there is one; null stays null.
     */
    @JvmStatic
    fun blur(context: Context, bitmap: Bitmap?, key: String?): Bitmap? {
        if (bitmap == null) return null
        val cacheKey = key?.let { it + "_blur" }
        val cache = AppComponents.instance.memoryCache
        cacheKey?.let { cache.get(it) }?.let { return it }
        val small = Bitmap.createScaledBitmap(bitmap, maxOf(1, bitmap.width / 8), maxOf(1, bitmap.height / 8), true)
        val blurred = Bitmap.createScaledBitmap(small, bitmap.width, bitmap.height, true)
        cacheKey?.let { cache.put(it, blurred) }
        return blurred
    }
}
