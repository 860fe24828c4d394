package radio.callbacks

import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import androidx.media.AudioManagerCompat
import com.garrorel.animeradio.data.RadioList
import com.garrorel.animeradio.service.RadioService
import playback.PlayerListener
import radio.playback.PlayState

/**
 * Turns the player's events (they come from its worker threads) into the service's status on the
 * main thread: buffering, playing, track titles with their history entry, and a reconnect when the
 * stream fails or ends.
 */
class PlayerCallback(val service: RadioService) : PlayerListener {

    private val handler = Handler(Looper.getMainLooper())

    private fun status(change: () -> Unit) {
        handler.post(change)
    }

    /** Events of a connection that a stop or pause has ended (the service's stopRequested) are dropped. */
    private fun opening(change: () -> Unit) = status { if (!service.stopRequested.get()) change() }

    override fun onConnecting() = opening { service.showConnecting() }

    override fun onStreamCreated(handle: Int) = status {
        RadioService.playbackState = RadioService.playbackState.copy(handle = handle)
    }

    override fun onBufferProgress(percent: Int) = status {
        if (RadioService.playbackState.state == PlayState.CONNECTING) {
            RadioService.playbackState = RadioService.playbackState.copy(isBuffering = true, position = percent.toLong())
            RadioService.updatePlaybackState(service, 6, percent.toLong(), 0)
        }
    }

    override fun onPlaybackStarted(handle: Int) = opening {
        RadioService.reconnectAttempts = 0
        if (service.audioFocusState != 2) {
            val audioManager = service.getSystemService(AudioManager::class.java)
            if (AudioManagerCompat.requestAudioFocus(audioManager, service.audioFocusRequest) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
                service.audioFocusState = 2
        }
        RadioService.playbackState = RadioService.playbackState.copy(
            state = PlayState.PLAY, handle = handle, isBuffering = false, position = 0,
            streamRequest = service.radioList.currentChannel.stream ?: ""
        )
        RadioService.updatePlaybackState(service, 3, 0, 0)
        service.updateMediaMetadata()
    }

    /** The player names the two halves of "A - B" title and author, in stream order. */
    override fun onMetadata(title: String, author: String) = status {
        val status = RadioService.playbackState
        if (status.title != title || status.artist != author) {
            RadioService.playbackState = status.copy(title = title, artist = author)
            RadioList.getInstance().addToHistory(title, author, status.channelId)
            service.updateMediaMetadata()
        }
    }

    override fun onStreamEnded() = reconnect()

    override fun onError(errorCode: Int) = reconnect()

    private fun reconnect() = status {
        val state = RadioService.playbackState.state
        if (state == PlayState.PLAY || state == PlayState.CONNECTING || state == PlayState.DUCKED)
            service.releasePlayer(false, false)
    }

    override fun onStopped() {}

    override fun onReleased() {}
}
