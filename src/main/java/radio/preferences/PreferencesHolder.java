package radio.preferences;

import android.content.SharedPreferences;

import com.garrorel.animeradio.adapters.StationsListAdapter;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The app's default SharedPreferences, set up by MyApp at start. */
public class PreferencesHolder {

    public static SharedPreferences prefs;

    /** How the station list shows its rows. */
    public static StationsListAdapter.Options getAdapterOptions() {
        return new StationsListAdapter.Options(prefs.getBoolean("pref_show_bitrate", false));
    }

    /** The newest schema of synced data this version reads; newer data asks for an update. */
    public static int supportedSyncSchemaVersion() {
        return 1;
    }

    /** The Google account Google sync uses. */
    public static void setGoogleAccount(String email) {
        prefs.edit().putString("prefs_sync_google_account", email).apply();
    }

    public static String getGoogleAccount() {
        return prefs.getString("prefs_sync_google_account", null);
    }

    /** Stores the values under the key, as a JSON array. */
    public static void putFloats(SharedPreferences prefs, String key, float[] values) {
        JSONArray array = new JSONArray();
        for (float value : values)
            array.put(String.valueOf(value));
        prefs.edit().putString(key, array.toString()).apply();
    }

    /**
     * The values stored under the key, as many as defaults has: a copy of defaults when nothing is
     * stored, defaultValue for each value missing from what is stored or not a number.
     */
    public static float[] getFloats(SharedPreferences prefs, String key, float[] defaults, float defaultValue) {
        List<String> stored = getKeys(prefs, key);
        if (stored.isEmpty())
            return Arrays.copyOf(defaults, defaults.length);
        float[] values = new float[defaults.length];
        for (int i = 0; i < values.length; i++)
            try {
                values[i] = i < stored.size() ? Float.parseFloat(stored.get(i)) : defaultValue;
            } catch (NumberFormatException e) {
                values[i] = defaultValue;
            }
        return values;
    }

    /** Stores the list under the key, as a JSON array. */
    public static void putStringList(SharedPreferences prefs, String key, List<String> list) {
        prefs.edit().putString(key, new JSONArray(list).toString()).apply();
    }

    /** The list stored under the key with putStringList, empty when none is. */
    public static List<String> getKeys(SharedPreferences prefs, String key) {
        List<String> list = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(prefs.getString(key, "[]"));
            for (int i = 0; i < array.length(); i++)
                list.add(array.getString(i));
        } catch (JSONException e) {
            // not a list: nothing stored under this key
        }
        return list;
    }
}
