package radio.playback

import android.graphics.Bitmap
import radio.player.PlayerStore
import radio.utils.BitmapUtils

/** A station's image, 300 px: the program's channel icon, kept for the last station asked for. */
object StationImageLoader {

    private var last: Pair<Long, Bitmap>? = null

    fun load(stationId: Long): Bitmap {
        last?.let { if (it.first == stationId) return it.second }
        return BitmapUtils.getChannelIcon(PlayerStore.getStation(stationId), 300).also { last = stationId to it }
    }
}
