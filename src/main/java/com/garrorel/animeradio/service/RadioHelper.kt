package com.garrorel.animeradio.service

import android.app.Activity
import android.content.Context
import com.garrorel.animeradio.RadioActivity
import com.garrorel.animeradio.data.RadioList
import player.PlayerStatusListener
import radio.playback.PlayState
import radio.playback.PlayerStatus

/**
 * The older station screen's link to the playback service: the service's status updates, told to
 * a RadioEventsListener from creation until unregister(); and playing a station.
 */
class RadioHelper private constructor(context: Context?, private val events: Events) :
    EqualizerController(context, events) {

    constructor(context: Context?, listener: RadioEventsListener) : this(context, Events(listener))

    /** With lastStatus, the service's current status comes at once, as onLastStatus. */
    fun register(lastStatus: Boolean) {
        if (lastStatus) {
            events.nextIsLast = true
            setEnabled(true)
        }
    }

    fun unregister() = release()

    private class Events(val listener: RadioEventsListener) : PlayerStatusListener {
        var nextIsLast = false

        override fun onStatus(status: PlayerStatus) {
            val id = status.channelId
            val text = status.state.name
            val bitrate = RadioList.getInstance().getChannel(id).bitrate.toIntOrNull() ?: 0
            if (nextIsLast) {
                nextIsLast = false
                val playing = status.state == PlayState.PLAY || status.state == PlayState.DUCKED
                listener.onLastStatus(playing, id, bitrate, text, status.channelName)
                return
            }
            when (status.state) {
                PlayState.CONNECTING -> listener.onStartConnecting(id, text)
                PlayState.BUFFERING -> {
                    listener.onBufferStatus(id)
                    listener.onBuffering(status.position.toInt())
                }
                PlayState.PLAY, PlayState.DUCKED -> {
                    listener.onStartPlayback(id, bitrate, text)
                    if (status.title.isNotEmpty()) listener.onSongInfo(id, status.artist, status.title)
                }
                PlayState.PAUSED, PlayState.STOPPED -> listener.onStopPlayback(id, text, false)
            }
        }
    }

    companion object {
        /** Plays the station as the main screen does (on a connected cast device, else in the service). */
        @JvmStatic
        fun playStream(activity: Activity?, channelId: Int, source: Int, title: String?) {
            (activity as? RadioActivity)?.playChannel(RadioList.getInstance().getChannel(channelId))
        }
    }
}
