package radio.playback;

import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.garrorel.animeradio.service.RadioService;

/** Starting the playback service from receivers. */
public class ServiceStarter {

    /** Starts the service with the intent; from the background it starts as a foreground service. */
    public static void startServiceCompat(Context context, Intent intent, boolean fromBackground) {
        if (fromBackground) {
            intent.putExtra("fromBackground", true);
            ContextCompat.startForegroundService(context, intent);
        } else {
            context.startService(intent);
        }
    }

    /** Pauses playback. */
    public static void pausePlayback(Context context, boolean fromBackground) {
        startServiceCompat(context, new Intent(context, RadioService.class).setAction(RadioService.pausePlaybackAction), fromBackground);
    }
}
