/*
 * Routes media session transport calls to RadioService by building an intent with the matching
 * action and passing it with that action name to handleIntent, so session buttons take the same
 * path as the service's own intents.
 */
package radio.playback

import android.content.Intent
import android.os.Bundle
import android.support.v4.media.session.MediaSessionCompat
import com.garrorel.animeradio.service.RadioService

/** The session's transport controls, as the service's actions. */
class MediaCallback(val kind: Int, val service: RadioService) : MediaSessionCompat.Callback() {

    private fun send(action: String, intent: Intent = Intent(action)) = service.handleIntent(intent, action)

    override fun onPlay() = send(RadioService.playStreamAction)

    override fun onPause() = send(RadioService.pausePlaybackAction)

    override fun onStop() = send(RadioService.stopPlaybackAction)

    override fun onSkipToNext() = send(RadioService.nextStreamAction)

    override fun onSkipToPrevious() = send(RadioService.prevStreamAction)

    /**
     * The media id is parsed as an integer channel id; a non-numeric id throws
     * NumberFormatException.
     */
    override fun onPlayFromMediaId(mediaId: String, extras: Bundle?) =
        send(RadioService.playStreamAction, Intent(RadioService.playStreamAction).putExtra("channelId", mediaId.toInt()))

    /**
     * Custom action names are passed to the service as they stand.
     */
    override fun onCustomAction(action: String, extras: Bundle?) = send(action)
}
