/*
 * Extends the base helper with a media-style notification built from the last stored PlayerStore
 * state, artwork and session token. update stores those three, rebuilds the notification, posts it
 * under id 1000 and then publishes the state to the widgets. startForeground uses the same id, so
 * the foreground notification and the posted one are the same notification. buildNotification
 * reads only the stored fields, so before the first update it shows the store's state at
 * construction, with no art and no session.
 */
package radio.playback

import android.app.Notification
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.Bitmap
import android.os.Build
import android.support.v4.media.session.MediaSessionCompat
import androidx.core.app.NotificationCompat
import com.garrorel.animeradio.R
import com.garrorel.radioapp.service.RadioService
import com.garrorel.radioapp.ui.main_view.MainActivity
import radio.player.PlayerStore

/**
 * The radioapp service's notification: the program's helper (channel, action intents) showing the
 * station, the track and the transport actions in the session's media style. The widgets are sent
 * the same state.
 */
class NotificationHelper(val service: RadioService) : radio.notifications.NotificationHelper(service) {

    private var state = PlayerStore.state
    private var art: Bitmap? = null
    private var token: MediaSessionCompat.Token? = null

    fun buildNotification(): Notification {
        // isPlaying counts connecting and buffering too, so the notification stays ongoing and
        // offers pause while a stream connects.
        val playing = state.isPlaying
        // The compact view shows the actions at indexes 1, 2 and 3: previous, play/pause and next.
        // Close, at index 0, appears only when the notification is expanded.
        val style = androidx.media.app.NotificationCompat.MediaStyle().setShowActionsInCompactView(1, 2, 3)
        token?.let { style.setMediaSession(it) }
        return NotificationCompat.Builder(service, CHANNEL_ID)
            .setSmallIcon(if (SleepTimer.running.get()) R.drawable.bed else R.drawable.ic_stat_radio)
            .setContentTitle(PlayerStore.getStation(PlayerStore.stationId).name)
            .setContentText(state.track.title)
            .setLargeIcon(art)
            .setContentIntent(PendingIntent.getActivity(service, 0, Intent(service, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE))
            .setOngoing(playing)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .addAction(R.drawable.ic_action_close, service.getString(R.string.close), createActionIntent(5))
            .addAction(R.drawable.ic_action_prev, service.getString(R.string.tooltip_prev), createActionIntent(4))
            .addAction(
                if (playing) R.drawable.ic_action_pause else R.drawable.ic_action_play,
                service.getString(if (playing) R.string.cd_pause else R.string.cd_play), createActionIntent(if (playing) 2 else 1)
            )
            .addAction(R.drawable.ic_action_next, service.getString(R.string.tooltip_next), createActionIntent(3))
            .setStyle(style)
            .build()
    }

    fun startForeground(notification: Notification) {
        // The typed startForeground overload exists only from API 29; earlier versions use the
        // two-argument form.
        if (Build.VERSION.SDK_INT >= 29) service.startForeground(ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
        else service.startForeground(ID, notification)
    }

    fun update(state: PlayerStore.State, art: Bitmap?, session: MediaSessionCompat) {
        this.state = state
        this.art = art
        token = session.sessionToken
        val built = buildNotification()
        notification = built
        notificationManager.notify(ID, built)
        PlayerStore.publish(service)
    }

    companion object {
        const val ID = 1000
    }
}
