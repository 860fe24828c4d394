package radio.widget

import android.content.Context
import android.content.Intent
import com.garrorel.animeradio.service.RadioService
import radio.playback.PlayerStatus

object WidgetUpdater {

    /** Sends the service's status to the widget and the screens that listen for it. */
    @JvmStatic
    fun update(context: Context) = update(context, RadioService.playbackState)

    @JvmStatic
    fun update(context: Context, status: PlayerStatus) {
        context.sendBroadcast(
            Intent(RadioService.ACTION_STATUS_UPDATE).setPackage(context.packageName)
                .putExtra("status", status)
        )
    }
}
