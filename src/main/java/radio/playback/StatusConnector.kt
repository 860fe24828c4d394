package radio.playback

import android.content.Context
import com.garrorel.animeradio.service.EqualizerController
import player.PlayerStatusListener

/** The controls' link to the playback service's status. */
class StatusConnector(context: Context, listener: (PlayerStatus) -> Unit) :
    EqualizerController(context, PlayerStatusListener(listener)) {

    fun connect(now: Boolean) = setEnabled(now)

    fun disconnect() = release()
}
