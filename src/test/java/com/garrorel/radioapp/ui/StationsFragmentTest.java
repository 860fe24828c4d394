/*
 * Tests the stations screen inside MainActivity: pager accessibility text, search and tag
 * filtering, the sleep-timer badge, and adding a station. setUp starts a fresh app, stores a
 * version so no what's-new dialog opens, and finds the fragment as the nav host's primary
 * navigation fragment. Helpers read a toolbar menu item, the badge on an item's action view, and
 * the item count of the page fragment tagged "f" plus its index. tearDown cancels the shared
 * SleepTimer so a running timer does not carry into the next test.
 */
package com.garrorel.radioapp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.garrorel.animeradio.Fixtures;
import com.garrorel.animeradio.R;
import com.garrorel.animeradio.ui.dialogs.EditStationDialog;
import com.garrorel.radioapp.ui.main_view.MainActivity;
import com.garrorel.radioapp.ui.stations.StationsFragment;
import com.google.android.material.appbar.MaterialToolbar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import radio.playback.SleepTimer;
import radio.preferences.PreferencesHolder;
import radio.stations.StationsPageFragment;

@RunWith(RobolectricTestRunner.class)
public class StationsFragmentTest {

    private MainActivity activity;
    private StationsFragment fragment;

    @Before
    public void setUp() {
        Fixtures.freshApp();
        PreferencesHolder.prefs.edit().putInt("version", 1).apply();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(0);
        Fragment host = activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        fragment = (StationsFragment) host.getChildFragmentManager().getPrimaryNavigationFragment();
    }

    @After
    public void tearDown() {
        // SleepTimer is a Kotlin object, so a timer started by one test would otherwise keep
        // running.
        SleepTimer.INSTANCE.cancel();
    }

    private static void idle(long ms) {
        // Advances the main looper's clock by ms and runs the tasks that come due; 0 runs only
        // what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private MenuItem item(int id) {
        return ((MaterialToolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    private String badge(int id) {
        TextView text = item(id).getActionView().findViewById(R.id.badge_text);
        // A hidden badge reads as null, so one helper checks both absence and text.
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
    }

    private int shown(int page) {
        // ViewPager2's FragmentStateAdapter tags each page fragment "f" plus its item id, which is
        // the position by default.
        return ((StationsPageFragment) fragment.getChildFragmentManager().findFragmentByTag("f" + page)).getAdapter().getItemCount();
    }

    @Test
    public void pagesTellTheirNameToAccessibility() {
        ViewPager2 pager = activity.findViewById(R.id.pager);
        assertEquals("Favorites page", ViewCompat.getStateDescription(pager).toString());
        pager.setCurrentItem(1, false);
        assertEquals("Stations page", ViewCompat.getStateDescription(pager).toString());
    }

    @Test
    public void searchFiltersTheStations() {
        // Page 1 lists six stations unfiltered, and the query "anime" leaves one.
        assertEquals(6, shown(1));
        ((SearchView) item(R.id.action_search).getActionView()).setQuery("anime", false);
        idle(0);
        assertEquals(1, shown(1));
    }

    @Test
    public void theSleepItemCountsDownTheMinutesWhileATimerRuns() {
        assertEquals(null, badge(R.id.action_sleep));
        // Five minutes in milliseconds; a second later the badge still reads "5".
        SleepTimer.INSTANCE.start(activity, 5 * 60000);
        idle(1000);
        assertEquals("5", badge(R.id.action_sleep));
        SleepTimer.INSTANCE.cancel();
        idle(1000);
        assertEquals(null, badge(R.id.action_sleep));
    }

    @Test
    public void addStationOpensTheEditDialogForANewStation() {
        shadowOf(activity).clickMenuItem(R.id.action_add_station);
        idle(0);
        EditStationDialog dialog = (EditStationDialog) fragment.getParentFragmentManager().findFragmentByTag("EditStationDialog");
        assertTrue(dialog.getDialog().isShowing());
        // A new station opens with an empty name field.
        assertEquals("", ((EditText) dialog.getDialog().findViewById(R.id.etStationName)).getText().toString());
        // saved, the station is listed at once
        ((EditText) dialog.getDialog().findViewById(R.id.etStationName)).setText("Alpha FM");
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        // Saving with a name adds the station to page 1 at once, so six becomes seven.
        assertEquals(7, shown(1));
    }

    @Test
    public void theTagsItemCountsTheChosenTags() {
        assertTrue(item(R.id.action_search_tags).isVisible());
        assertEquals(null, badge(R.id.action_search_tags));
        fragment.getViewModel().setTagSelected("J-Pop", true);
        fragment.getViewModel().setTagSelected("Retro", true);
        idle(0);
        // Two selected tags show the count 2 and narrow page 1 from six stations to three.
        assertEquals("2", badge(R.id.action_search_tags));
        assertEquals(3, shown(1));
    }
}
