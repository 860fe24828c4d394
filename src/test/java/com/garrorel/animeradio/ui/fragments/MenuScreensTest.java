/*
 * Drives two items of the station list's menu in a Robolectric-built RadioActivity and checks the
 * screens they put into the activity's container. Each test starts from a freshly reloaded
 * RadioList fixture and a fully set-up activity. The history test records songs and checks their
 * order, the refill after a click, and favouriting. The settings test turns a preference on
 * through its switch and then checks that a second activity acts on it by starting playback.
 */
package com.garrorel.animeradio.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.SwitchPreferenceCompat;

import com.garrorel.animeradio.Fixtures;
import com.garrorel.animeradio.R;
import com.garrorel.animeradio.RadioActivity;
import com.garrorel.animeradio.data.HistoryItem;
import com.garrorel.animeradio.data.RadioList;
import com.garrorel.animeradio.service.RadioService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import com.garrorel.animeradio.ui.fragments.SettingsFragment;
import radio.preferences.PreferencesHolder;

/** The screens the station list's menu opens in the activity's container. */
@RunWith(RobolectricTestRunner.class)
public class MenuScreensTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private RadioList radioList;
    private RadioActivity activity;

    @Before
    public void start() {
        radioList = Fixtures.reloadRadioList();
        activity = Robolectric.buildActivity(RadioActivity.class).setup().get();
    }

    /**
     * Idling the main looper after the click lets any posted fragment transaction run, so
     * findFragmentById returns the new screen and not the previous one.
     */
    private Fragment open(int menuItem) {
        shadowOf(activity).clickMenuItem(menuItem);
        ShadowLooper.idleMainLooper();
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Test
    public void historyListsPlayedSongsFavouritesFirst() throws Exception {
        radioList.addToHistory("Artist A", "Song A", 1);
        // The short sleeps keep the songs' recording times apart so their order is fixed; B is
        // recorded later than A and is expected in the top row.
        Thread.sleep(5);
        radioList.addToHistory("Artist B", "Song B", 2);
        ListView songs = (ListView) open(R.id.actionHistory).requireView().findViewById(R.id.lvChannels);
        ShadowLooper.idleMainLooper();
        assertEquals("Artist B - Song B", ((TextView) songs.getChildAt(0).findViewById(R.id.tvTrack)).getText().toString());
        // a song recorded while the screen is open: its rows stay, and the next refill shows the song
        Thread.sleep(5);
        radioList.addToHistory("Artist C", "Song C", 3);
        songs.performItemClick(songs.getChildAt(0), 0, songs.getAdapter().getItemId(0));

        // Favouriting the second row, song A, moves it to the top because favourites are listed
        // first. The count of 3 shows the refill also picked up C, which was recorded while the
        // screen was open.
        songs.getChildAt(1).findViewById(R.id.ivFavorite).performClick();
        // Laying the list out again rebuilds its child views, so getChildAt(0) shows the refilled
        // adapter's first row.
        songs.layout(0, 0, 480, 2000);
        HistoryItem first = (HistoryItem) songs.getAdapter().getItem(0);
        assertEquals("Song A", first.track);
        assertEquals(3, songs.getAdapter().getCount());
        // The flag is read from a freshly reloaded list, so this checks that the favourite was
        // stored and not only shown.
        assertTrue(Fixtures.reloadRadioList().getHistory().get(0).isFavorite);
        assertEquals("Artist A - Song A", ((TextView) songs.getChildAt(0).findViewById(R.id.tvTrack)).getText().toString());
    }

    @Test
    public void settingsChangeThePreferencesTheAppReads() {
        SettingsFragment settings = (SettingsFragment) open(R.id.actionSettings);
        SwitchPreferenceCompat resume = settings.findPreference("pref_resume_on_start");
        assertFalse(resume.isChecked());
        resume.performClick();
        assertTrue(PreferencesHolder.prefs.getBoolean("pref_resume_on_start", false));

        // Clearing the first activity's services means the next started service comes from the
        // second activity, which reads pref_resume_on_start as true and sends ACTION_PLAY.
        shadowOf(app).clearStartedServices();
        Robolectric.buildActivity(RadioActivity.class).setup();
        assertEquals(RadioService.ACTION_PLAY, shadowOf(app).getNextStartedService().getAction());
    }
}
