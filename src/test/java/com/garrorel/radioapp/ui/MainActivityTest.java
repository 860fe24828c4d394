/*
 * Exercises MainActivity under Robolectric: the first toolbar, pager and play button, the toolbar
 * menu actions, opening an m3u playlist through a VIEW intent, and the resume-on-start preference.
 * setUp resets the app through Fixtures.freshApp and keeps its station list for the checks. start
 * builds and sets up the activity, then drains the main looper so posted work has run. Started
 * activities and services, dialogs and fragments are read back through Robolectric shadows and
 * fragment managers, and HelpEvents is registered on EventBus only around the help click, to count
 * what it posts.
 */
package com.garrorel.radioapp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.garrorel.animeradio.Fixtures;
import com.garrorel.animeradio.R;
import com.garrorel.animeradio.data.RadioList;
import com.garrorel.animeradio.ui.dialogs.ImportStationsDialog;
import com.garrorel.radioapp.service.RadioService;
import com.garrorel.radioapp.ui.main_view.MainActivity;
import com.garrorel.radioapp.ui.stations.StationsFragment;
import com.google.android.material.appbar.MaterialToolbar;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import events.MessageEvent;
import radio.preferences.PreferencesHolder;
import radio.stations.StationsPageFragment;
import radio.util.IntentUtils;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The Robolectric application, whose shadow records the services that are started and stopped.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private RadioList list;

    @Before
    public void setUp() {
        list = Fixtures.freshApp();
        // no what's-new dialog on start
        PreferencesHolder.prefs.edit().putInt("version", 1).apply();
    }

    private MainActivity start(Intent intent) {
        // setup() takes the activity through create, start and resume and makes it visible; the
        // looper drain then runs the work those steps posted.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Keeps the help events posted. */
    public static class HelpEvents {
        /**
         * With EventBus's default posting mode, events are added on the thread that posts them;
         * the test reads the list after unregistering.
         */
        final List<MessageEvent> events = new ArrayList<>();

        @Subscribe
        public void on(MessageEvent event) {
            events.add(event);
        }
    }

    @Test
    public void opensWithToolbarPagerAndControls() {
        MainActivity activity = start(null);
        MaterialToolbar toolbar = activity.findViewById(R.id.toolbar);
        // The toolbar title is the current channel with no subtitle, and its content description
        // adds a prefix for screen readers.
        String station = list.getCurrentChannel().name;
        assertEquals(station, toolbar.getTitle().toString());
        assertNull(toolbar.getSubtitle());
        assertEquals("Current station: " + station, toolbar.getContentDescription().toString());
        assertEquals(2, ((ViewPager2) activity.findViewById(R.id.pager)).getAdapter().getItemCount());
        assertTrue(activity.findViewById(R.id.btnPlay).isShown());
    }

    @Test
    public void menuItemsActAsTheCodeSays() {
        MainActivity activity = start(null);
        // Index i pairs each menu id with the URL its VIEW intent must carry; the first is the app
        // link from IntentUtils.
        String[] urls = {IntentUtils.getAppLink(), "https://play.google.com/store/apps/developer?id=Example+Developer"};
        int[] viewItems = {R.id.action_rate, R.id.action_more_apps};
        for (int i = 0; i < 2; i++) {
            shadowOf(activity).clickMenuItem(viewItems[i]);
            Intent view = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(urls[i], view.getDataString());
        }
        shadowOf(activity).clickMenuItem(R.id.action_share);
        // Share starts a chooser, and the real share intent is the EXTRA_INTENT inside it, whose
        // text is the app link.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(IntentUtils.getAppLink(), share.getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(activity).clickMenuItem(R.id.action_whats_new);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // startsWith is used because the title may carry more text after the base string.
        assertTrue(shadowOf(dialog).getTitle().toString().startsWith(activity.getString(R.string.new_title)));
        shadowOf(activity).clickMenuItem(R.id.action_remove_ads);
        assertEquals(activity.getString(R.string.pro_purchase_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        // Registered only around the click, so exactly one MessageEvent from the help item is
        // counted.
        HelpEvents help = new HelpEvents();
        EventBus.getDefault().register(help);
        shadowOf(activity).clickMenuItem(R.id.action_help);
        EventBus.getDefault().unregister(help);
        assertEquals(1, help.events.size());

        shadowOf(activity).clickMenuItem(R.id.action_exit);
        // Exit both stops RadioService and finishes the activity.
        assertEquals(RadioService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aPlaylistIntentOpensTheImportDialog() throws Exception {
        // Granted so the activity may read the file that the VIEW intent names.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
        File m3u = new File(app.getCacheDir(), "list.m3u");
        // A playlist with one entry: an EXTINF line naming it "First", then its stream URL.
        Files.writeString(m3u.toPath(), "#EXTM3U\n#EXTINF:-1,First\nhttp://one.example.org/a\n");
        ActivityController<MainActivity> opened = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(m3u))).setup();
        MainActivity activity = opened.get();
        shadowOf(Looper.getMainLooper()).idle();
        ImportStationsDialog dialog = (ImportStationsDialog) activity.getSupportFragmentManager().findFragmentByTag("ImportPlaylistDialog");
        // The dialog's names argument lists the parsed entry titles, and the intent data is
        // cleared once it has been taken.
        assertEquals("[First]", dialog.requireArguments().getStringArrayList("names").toString());
        assertNull(activity.getIntent().getData());
        // OK adds the stream as a custom station, and the stations screen lists it
        ((androidx.appcompat.app.AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("First http://one.example.org/a", list.getCustomChannels().get(0).name + " " + list.getCustomChannels().get(0).stream);
        Fragment host = activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        StationsFragment stations = (StationsFragment) host.getChildFragmentManager().getPrimaryNavigationFragment();
        // Page "f1" now lists seven stations, one more than the six the fresh fixtures show in
        // StationsFragmentTest.
        assertEquals(7, ((StationsPageFragment) stations.getChildFragmentManager().findFragmentByTag("f1")).getAdapter().getItemCount());
        // the screen turns: the playlist is not offered again
        activity = opened.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        // With the data cleared, no import dialog is found after recreation, whether new or
        // restored.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("ImportPlaylistDialog"));
    }

    @Test
    public void resumeOnStartStartsTheRadioappService() {
        // With this preference on, opening the activity starts RadioService with the autostart
        // action and fromBackground set.
        PreferencesHolder.prefs.edit().putBoolean("pref_resume_on_start", true).apply();
        start(null);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(RadioService.class.getName(), started.getComponent().getClassName());
        assertEquals(RadioService.Companion.getAutostartAction(), started.getAction());
        assertTrue(started.getBooleanExtra("fromBackground", false));
    }
}
