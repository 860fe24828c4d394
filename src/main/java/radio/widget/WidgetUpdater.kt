package radio.widget

import android.content.Context
import android.content.Intent
import com.garrorel.animeradio.service.RadioService

object WidgetUpdater {

    /** Sends the service's status to the widget and the screens that listen for it. */
    @JvmStatic
    fun update(context: Context) {
        context.sendBroadcast(
            Intent(RadioService.ACTION_STATUS_UPDATE).setPackage(context.packageName)
                .putExtra("status", RadioService.playbackState)
        )
    }
}
