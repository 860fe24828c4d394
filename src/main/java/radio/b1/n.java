package radio.b1;

import android.content.Context;
import android.content.Intent;

import com.garrorel.animeradio.service.RadioService;

import radio.playback.PlayState;

/** The play/pause key. */
public class n {

    public static void x(Context context) {
        PlayState state = RadioService.playbackState.getState();
        boolean playing = state == PlayState.PLAY || state == PlayState.DUCKED;
        Intent intent = new Intent(context, RadioService.class)
                .setAction(playing ? RadioService.pausePlaybackAction : RadioService.playStreamAction);
        radio.j.a.J(context, intent, true);
    }
}
