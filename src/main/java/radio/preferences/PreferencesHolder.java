package radio.preferences;

import android.content.SharedPreferences;

import com.garrorel.animeradio.adapters.StationsListAdapter;

/** The app's default SharedPreferences, set up by MyApp at start. */
public class PreferencesHolder {

    public static SharedPreferences prefs;

    /** How the station list shows its rows. */
    public static StationsListAdapter.Options getAdapterOptions() {
        return new StationsListAdapter.Options(prefs.getBoolean("pref_show_bitrate", false));
    }
}
