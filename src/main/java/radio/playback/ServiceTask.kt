package radio.playback

import android.os.Handler
import android.os.Looper
import com.garrorel.animeradio.service.RadioService
import radio.widget.WidgetUpdater
import java.util.TimerTask

/**
 * kind 0: the status tick, which publishes the status when it has changed since the last tick;
 * kind 1: a reconnect of the current channel.
 */
class ServiceTask(val service: RadioService, val kind: Int) : TimerTask() {

    private val handler = Handler(Looper.getMainLooper())
    private var lastStatus: PlayerStatus? = null

    override fun run() {
        handler.post {
            if (kind == 1) {
                service.startStream()
            } else if (RadioService.playbackState != lastStatus) {
                lastStatus = RadioService.playbackState
                WidgetUpdater.update(service)
            }
        }
    }
}
