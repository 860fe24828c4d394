package radio.player

import android.content.Context
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.support.v4.media.session.PlaybackStateCompat
import androidx.media.AudioManagerCompat
import com.garrorel.animeradio.MyApp
import com.garrorel.animeradio.data.RadioChannel
import com.garrorel.animeradio.data.RadioList
import com.garrorel.basslib.player.BASSMediaPlayer
import com.garrorel.radioapp.service.RadioService
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import playback.PlayerListener
import radio.audio.RadioPlayer
import radio.playback.ArtCache
import radio.playback.PlayState
import radio.playback.PlaybackStatus
import radio.playback.PlayerStatus
import radio.text.TrackTitleFormatter
import radio.widget.WidgetUpdater

/** A track as the radioapp shows it: its "Artist - Title" line, keyed by the stream it plays on. */
data class Track(val id: String, val title: String)

/**
 * What the radioapp service plays: the program's current station (RadioList) through the service's
 * player, and the state its session, notification and widget show. The player's events arrive here
 * on the main thread and go on to the running service.
 */
object PlayerStore {

    data class State(
        val status: PlaybackStatus = PlaybackStatus.STOPPED,
        /** The stream's title line, "Artist - Title". */
        val title: String = "",
        val artUrl: String = "",
        val bitrate: Int = 0,
        val ducked: Boolean = false,
        /** Buffer fill in percent while connecting. */
        val progress: Int = 0,
        /** The stream URL of the station. */
        val stream: String = ""
    ) {
        val track get() = Track(stream, title)
        val hasArtwork get() = status == PlaybackStatus.PLAY && ArtCache.has(track)
        val isStopped get() = status == PlaybackStatus.STOPPED
        val isPlaying get() = status == PlaybackStatus.CONNECTING || status == PlaybackStatus.BUFFERING || status == PlaybackStatus.PLAY
    }

    val stateFlow = MutableStateFlow(State())
    val state: State get() = stateFlow.value

    /** The service whose session is running; none once it is destroyed. */
    var service: RadioService? = null
        get() = field?.takeIf { it.serviceScope.isActive }

    /** The current station: the program's. */
    val stationId: Long get() = RadioList.getInstance().currentChannel.id.toLong()

    /** The station with that id; an unknown id gives the list's first station. */
    fun getStation(id: Long): RadioChannel = RadioList.getInstance().getChannel(id.toInt())

    /** Plays the station with that id (-1: the current one) and makes it the current station. */
    fun play(id: Long) {
        val list = RadioList.getInstance()
        val station = if (id == -1L) list.currentChannel else getStation(id)
        list.currentChannel = station
        stateFlow.update {
            State(PlaybackStatus.CONNECTING, bitrate = station.bitrate.toIntOrNull() ?: 0, ducked = it.ducked, stream = station.stream)
        }
        synchronized(RadioService.serviceLock) {
            if (BASSMediaPlayer.pluginDir == null) BASSMediaPlayer.pluginDir = MyApp.context.getDir("plugins", Context.MODE_PRIVATE).path
            val player = RadioService.activePlayer ?: RadioPlayer(events).also { RadioService.activePlayer = it }
            player.callback = events
            player.play(station.stream)
        }
        publish(MyApp.context)
    }

    /** Stops the station if it is the current one. */
    fun stop(id: Long) {
        if (id != stationId) return
        RadioService.activePlayer?.destroy(0)
        stateFlow.update { it.copy(status = PlaybackStatus.STOPPED, title = "", progress = 0) }
        // the player tells no stop while its stream is still connecting, so the session is told here
        service?.updatePlaybackState(PlaybackStateCompat.STATE_STOPPED)
        publish(MyApp.context)
    }

    fun setDucked(ducked: Boolean) {
        stateFlow.update { it.copy(ducked = ducked) }
        publish(MyApp.context)
    }

    private var published: PlayerStatus? = null

    /** Sends the state to the widgets (the app's status broadcast) when it changed since the last time, or always if forced. */
    fun publish(context: Context, force: Boolean = false) {
        val s = state
        val station = getStation(stationId)
        val status = PlayerStatus(
            state = if (s.ducked && s.status == PlaybackStatus.PLAY) PlayState.DUCKED else s.status,
            channelId = station.id, channelName = station.name, title = s.title, streamRequest = s.stream,
            isBuffering = s.status == PlaybackStatus.BUFFERING, position = s.progress.toLong()
        )
        if (force || status != published) {
            published = status
            WidgetUpdater.update(context, status)
        }
    }

    private val handler = Handler(Looper.getMainLooper())

    /** The player's events (from its worker threads too), turned into the state on the main thread. */
    private val events = object : PlayerListener {

        private fun post(change: (RadioService?) -> Unit) {
            handler.post {
                change(service)
                publish(MyApp.context)
            }
        }

        /** A connecting event that arrives after a pause or stop is let go. */
        override fun onConnecting() = post { if (state.isPlaying) it?.updatePlaybackState(PlaybackStateCompat.STATE_CONNECTING) }

        override fun onStreamCreated(handle: Int) {}

        override fun onBufferProgress(percent: Int) = post {
            if (state.isPlaying && state.status != PlaybackStatus.PLAY) {
                stateFlow.update { s -> s.copy(status = PlaybackStatus.BUFFERING, progress = percent) }
                it?.updatePlaybackState(PlaybackStateCompat.STATE_BUFFERING, percent.toLong())
            }
        }

        override fun onPlaybackStarted(handle: Int) = post { service ->
            // a start after a pause or stop belongs to a stream that is already let go
            if (!state.isPlaying) return@post
            RadioService.reconnectAttempts = 0
            stateFlow.update { s -> s.copy(status = PlaybackStatus.PLAY, progress = 0) }
            service ?: return@post
            if (service.audioFocusState != 2) {
                val audioManager = service.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                if (AudioManagerCompat.requestAudioFocus(audioManager, service.audioFocusRequest) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
                    service.audioFocusState = 2
            }
            service.updatePlaybackState(PlaybackStateCompat.STATE_PLAYING)
            service.syncPlayerState()
        }

        /** "Artist - Title" from the stream arrives as (artist, title). */
        override fun onMetadata(artist: String, title: String) = post {
            val line = TrackTitleFormatter.format(artist, title)
            if (state.status == PlaybackStatus.PLAY && line != state.title) {
                stateFlow.update { s -> s.copy(title = line) }
                RadioList.getInstance().addToHistory(artist, title, stationId.toInt())
                it?.syncPlayerState()
            }
        }

        override fun onStreamEnded() = lost()

        override fun onError(errorCode: Int) = lost()

        /** A stream lost while playing is reconnected by the service. */
        private fun lost() = post {
            if (state.isPlaying) {
                stateFlow.update { s -> s.copy(status = PlaybackStatus.CONNECTING) }
                if (it != null) it.scheduleReconnect(1000) else stop(stationId)
            }
        }

        /** The session follows a pause or stop once the player has let the stream go. */
        override fun onStopped() = post {
            if (state.status == PlaybackStatus.PAUSED) it?.updatePlaybackState(PlaybackStateCompat.STATE_PAUSED)
            else if (state.isStopped) it?.updatePlaybackState(PlaybackStateCompat.STATE_STOPPED)
        }

        override fun onReleased() {}
    }
}
