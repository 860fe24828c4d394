package radio.foreground

import android.app.Notification
import android.app.Service
import android.content.pm.ServiceInfo

object ForegroundHelper {
    /** Android 10 and later: a foreground service of the media-playback type. */
    @JvmStatic
    fun startForeground(service: Service, notification: Notification) {
        service.startForeground(10, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
    }
}
