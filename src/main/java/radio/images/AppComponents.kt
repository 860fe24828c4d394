package radio.images

import android.graphics.Bitmap
import android.util.LruCache
import com.garrorel.animeradio.MyApp
import java.io.File

/** The app's image caches: bitmaps in memory and their files on disk, by key. */
class AppComponents private constructor() {

    val memoryCache = object : LruCache<String, Bitmap>(8 * 1024 * 1024) {
        override fun sizeOf(key: String, value: Bitmap) = value.byteCount
    }

    val diskCache = DiskCache(File(MyApp.context.cacheDir, "images"))

    class DiskCache(private val dir: File) {
        /** The file for the key; it exists only once something was stored there. */
        fun get(key: String): File {
            dir.mkdirs()
            return File(dir, Integer.toHexString(key.hashCode()))
        }
    }

    companion object {
        @JvmStatic
        val instance by lazy { AppComponents() }
    }
}
