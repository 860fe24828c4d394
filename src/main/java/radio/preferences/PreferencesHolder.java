package radio.preferences;

import android.content.SharedPreferences;

/** The app's default SharedPreferences, set up by MyApp at start. */
public class PreferencesHolder {

    public static SharedPreferences prefs;
}
