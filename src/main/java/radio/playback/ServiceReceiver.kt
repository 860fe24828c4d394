package radio.playback

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import com.garrorel.animeradio.service.RadioService

/** Pauses playback when the audio is about to come out of the speaker (headphones pulled). */
class ServiceReceiver(val kind: Int, val service: RadioService) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == AudioManager.ACTION_AUDIO_BECOMING_NOISY && RadioService.playbackState.state != PlayState.STOPPED)
            service.pausePlayback(true)
    }
}
