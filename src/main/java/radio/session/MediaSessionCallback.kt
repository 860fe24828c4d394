/*
 * Maps media session transport controls either onto PlayerStore.play with a station id or onto
 * RadioService for pause, stop and closing. The ids for skip, shuffle and search come from the
 * shared RadioList.
 */
package radio.session

import android.os.Bundle
import android.support.v4.media.session.MediaSessionCompat
import android.widget.Toast
import com.garrorel.animeradio.R
import com.garrorel.animeradio.data.RadioList
import com.garrorel.radioapp.service.RadioService
import radio.player.PlayerStore

/** The radioapp session's transport controls, carried out on the PlayerStore and the service. */
class MediaSessionCallback(val service: RadioService) : MediaSessionCompat.Callback() {

    /**
     * A getter, so each use reads RadioList.getInstance() afresh.
     */
    private val list get() = RadioList.getInstance()

    /**
     * Passes -1 as the id, as an empty search below also does.
     */
    override fun onPlay() = PlayerStore.play(-1)

    /**
     * mediaId must be a decimal number, since toLong throws otherwise.
     */
    override fun onPlayFromMediaId(mediaId: String, extras: Bundle?) = PlayerStore.play(mediaId.toLong())

    /** The first station whose name holds the query; the current one for an empty query. */
    override fun onPlayFromSearch(query: String?, extras: Bundle?) {
        // A null or blank query plays as onPlay does, and a query matching no station does
        // nothing.
        if (query.isNullOrBlank()) PlayerStore.play(-1)
        else list.searchForChannel(query)?.let { PlayerStore.play(it.id.toLong()) }
    }

    override fun onPause() = service.pausePlayback(false)

    override fun onStop() = service.releaseResources(false)

    override fun onSkipToNext() = PlayerStore.play(list.nextChannel.id.toLong())

    override fun onSkipToPrevious() = PlayerStore.play(list.prevChannel.id.toLong())

    /** Close, shuffle and add-the-track-to-favourites. */
    override fun onCustomAction(action: String, extras: Bundle?) {
        when (action) {
            RadioService.stopServiceAction -> {
                // Resources are released before the service stops itself.
                service.releaseResources(false)
                service.stopSelf()
            }
            RadioService.playRandomAction -> PlayerStore.play(list.randomChannel.id.toLong())
            // The toast shows only when setLastHistoryFavorite returns true.
            RadioService.addToFavoriteAction -> if (list.setLastHistoryFavorite(true))
                Toast.makeText(service, R.string.track_to_favorites, Toast.LENGTH_SHORT).show()
        }
    }
}
