package radio.playback

import android.support.v4.media.MediaBrowserCompat.MediaItem
import android.support.v4.media.MediaDescriptionCompat
import androidx.media.MediaBrowserServiceCompat
import com.garrorel.animeradio.MyApp
import com.garrorel.animeradio.data.RadioList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * The radioapp browse tree over the program's stations: the root lists the groups, a group (by
 * its index) its stations; the suggested root gives the current station.
 */
object MediaLibrary {

    val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    fun loadChildren(parentId: String, result: MediaBrowserServiceCompat.Result<MutableList<MediaItem>>) {
        val list = RadioList.getInstance()
        val items = when (parentId) {
            "RootCategoryId" -> list.mediaGroups
            "SuggestedRootId" -> list.currentChannel.let {
                val description = MediaDescriptionCompat.Builder().setMediaId(it.id.toString()).setTitle(it.name)
                    .setIconBitmap(StationImageLoader.load(it.id.toLong())).build()
                listOf(MediaItem(description, MediaItem.FLAG_PLAYABLE))
            }
            else -> if (parentId.toIntOrNull() in list.groups.indices) list.getMediaChildren(parentId, MyApp.context.resources) else emptyList()
        }
        result.sendResult(items.toMutableList())
    }
}
