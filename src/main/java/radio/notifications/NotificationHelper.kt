/*
 * Owns the playback notification's channel and the PendingIntents its buttons fire. Construction
 * creates a low-importance channel on Android 8 and later. createActionIntent maps an action
 * number to a RadioService action name and wraps it in a service intent aimed at the context's own
 * class, so the context is expected to be the service itself. updateViews switches a RemoteViews
 * play button between play and pause, and dismissNotification takes the service out of the
 * foreground and cancels notification 10.
 */
package radio.notifications

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import com.garrorel.animeradio.R
import com.garrorel.animeradio.service.RadioService

/** The playback notification's channel, views and action intents (sent to the service it serves). */
open class NotificationHelper(val context: Context) {

    val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    var remoteViews: RemoteViews? = null
    var notification: Notification? = null

    init {
        // Notification channels exist only from API 26, so older versions skip this step.
        if (Build.VERSION.SDK_INT >= 26) {
            notificationManager.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW)
            )
        }
    }

    /** 1 play, 2 pause, 3 next, 4 previous, 5 close, 6 add the track to favourites. */
    fun createActionIntent(action: Int): PendingIntent {
        val name = when (action) {
            1 -> RadioService.playStreamAction
            2 -> RadioService.pausePlaybackAction
            3 -> RadioService.nextStreamAction
            4 -> RadioService.prevStreamAction
            5 -> RadioService.stopServiceAction
            else -> RadioService.addToFavoriteAction
        }
        val intent = Intent(context, context.javaClass).setAction(name)
        // The action number is also the request code, so each action gets its own PendingIntent
        // instead of replacing another's; FLAG_UPDATE_CURRENT refreshes an existing one.
        return PendingIntent.getService(context, action, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    fun updateViews(views: RemoteViews, playing: Boolean) {
        views.setImageViewResource(R.id.notification_base_play, if (playing) R.drawable.ic_action_pause else R.drawable.ic_action_play)
        // While playing, the button sends pause (2); otherwise it sends play (1).
        views.setOnClickPendingIntent(R.id.notification_base_play, createActionIntent(if (playing) 2 else 1))
    }

    fun buildFallback(): Notification = NotificationCompat.Builder(context, CHANNEL_ID)
        .setSmallIcon(R.drawable.ic_stat_radio)
        .setContentTitle(context.getString(R.string.app_name))
        .build()

    fun dismissNotification() {
        (context as RadioService).stopForeground(true)
        // 10 is the same id that ForegroundHelper passes to startForeground.
        notificationManager.cancel(10)
        notification = null
    }

    companion object {
        const val CHANNEL_ID = "playback_channel_id"
    }
}
