package radio.playback

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import radio.images.AppComponents
import radio.player.Track

/** A track's artwork in the app's image caches, under its stream's "_artwork" key. */
object ArtCache {

    private fun key(track: Track) = track.id + "_artwork"

    fun has(track: Track) =
        AppComponents.instance.memoryCache.get(key(track)) != null || AppComponents.instance.diskCache.get(key(track)).exists()

    /** From memory, else decoded from disk (and then kept in memory); null when there is none. */
    fun get(track: Track): Bitmap? {
        val key = key(track)
        AppComponents.instance.memoryCache.get(key)?.let { return it }
        val file = AppComponents.instance.diskCache.get(key)
        val bitmap = if (file.exists()) BitmapFactory.decodeFile(file.absolutePath) else null
        if (bitmap != null) AppComponents.instance.memoryCache.put(key, bitmap)
        return bitmap
    }
}
