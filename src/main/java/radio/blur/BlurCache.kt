/*
 * Results are cached by key in an LRU of eight entries, so a second call with the same key returns
 * the first result even for a different bitmap. The averaging uses a 5x5 window clipped at the
 * image edges.
 */
package radio.blur

import android.graphics.Bitmap
import android.util.LruCache
import kotlin.math.max

/** Blurred copies of images (the widget's backgrounds), kept by key. */
object BlurCache {

    private const val RADIUS = 2
    private val cache = LruCache<String, Bitmap>(8)

    /** The image at a quarter of its size, each pixel averaged with its neighbours. */
    fun blur(key: String, bitmap: Bitmap): Bitmap {
        cache.get(key)?.let { return it }
        // max(1, …) keeps a tiny image at least 1x1; for example, a 3x10 bitmap becomes 1x2.
        val w = max(1, bitmap.width / 4)
        val h = max(1, bitmap.height / 4)
        val pixels = IntArray(w * h)
        Bitmap.createScaledBitmap(bitmap, w, h, true).getPixels(pixels, 0, w, 0, 0, w, h)
        val out = IntArray(w * h)
        for (y in 0 until h) for (x in 0 until w) {
            var a = 0
            var r = 0
            var g = 0
            var b = 0
            var n = 0
            // At a corner only 3x3 neighbours exist, so n is 9 instead of 25 and the average still
            // divides by the pixels actually summed.
            for (yy in max(0, y - RADIUS)..minOf(h - 1, y + RADIUS)) for (xx in max(0, x - RADIUS)..minOf(w - 1, x + RADIUS)) {
                val c = pixels[yy * w + xx]
                // ushr keeps alpha unsigned.
                a += c ushr 24
                r += c shr 16 and 255
                g += c shr 8 and 255
                b += c and 255
                n++
            }
            out[y * w + x] = (a / n shl 24) or (r / n shl 16) or (g / n shl 8) or (b / n)
        }
        return Bitmap.createBitmap(out, w, h, Bitmap.Config.ARGB_8888).also { cache.put(key, it) }
    }
}
