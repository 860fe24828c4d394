package radio.audio

import android.animation.ValueAnimator
import com.garrorel.basslib.player.BASSMediaPlayer
import playback.PlayerListener
import radio.text.TrackTitleFormatter
import java.util.Timer

/**
 * The radioapp service's player: the program's BASSMediaPlayer with the members that service
 * uses. Its events go to [callback], none while that is null.
 */
class RadioPlayer(callback: PlayerListener?) : BASSMediaPlayer(callback, TrackTitleFormatter.createPlayerConfig()) {

    var callback: PlayerListener?
        get() = listener
        set(value) {
            listener = value
        }

    /** The stream being played. */
    var stream: Stream? = null

    val volumeFader = VolumeFader(this)

    /** Checks the buffer every 500 ms while a stream plays. */
    val progressTimer: Timer get() = pollTimer

    fun play(url: String) {
        stream = Stream(url)
        play(url, "")
    }

    /** Stops the sound, at once or fading out over [fadeMs]. */
    fun destroy(fadeMs: Int) = stopStream(fadeMs)

    inner class Stream(val url: String) {
        fun stop() = stopStream(0)
    }
}

/** Slides the player's volume (its equalizer volume) to a level. */
class VolumeFader(private val player: BASSMediaPlayer) {

    private var animator: ValueAnimator? = null

    fun fade(durationMs: Int, volume: Float) {
        release()
        animator = ValueAnimator.ofFloat(player.equalizer.volume, volume).apply {
            duration = durationMs.toLong()
            addUpdateListener { player.setVolume(it.animatedValue as Float) }
            start()
        }
    }

    fun release() {
        animator?.cancel()
        animator = null
    }
}
