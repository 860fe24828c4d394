/*
 * Toggles playback from a key press. It sends pause when the service reports playing or ducked,
 * and play otherwise, and it starts the service as a foreground service.
 */
package radio.playback;

import android.content.Context;
import android.content.Intent;

import com.garrorel.animeradio.service.RadioService;

/** The play/pause key. */
public class PlayPauseKey {

    public static void press(Context context) {
        PlayState state = RadioService.playbackState.getState();
        boolean playing = state == PlayState.PLAY || state == PlayState.DUCKED;
        Intent intent = new Intent(context, RadioService.class)
                .setAction(playing ? RadioService.pausePlaybackAction : RadioService.playStreamAction);
        ServiceStarter.startServiceCompat(context, intent, true);
    }
}
