/*
 * Robolectric tests of the main screen. Each test starts from a fresh station list with the
 * what's-new and consent dialogs held back, builds the activity, and drives it through clicks,
 * menu items, lifecycle changes and intents. It then checks views, dialogs, preferences and the
 * intents sent. Service starts are not run: the shadow application records them and nextService
 * reads them back, one per call.
 */
package com.garrorel.animeradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.garrorel.animeradio.data.RadioList;
import com.garrorel.animeradio.service.RadioService;
import com.yandex.mobile.ads.common.MobileAds;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import it.sephiroth.android.library.tooltip.Tooltip;
import radio.playback.PlayState;
import radio.playback.PlayerStatus;
import radio.preferences.PreferencesHolder;
import radio.widget.WidgetUpdater;

@RunWith(RobolectricTestRunner.class)
public class RadioActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private RadioList list;

    @Before
    public void setUp() {
        // Runs first, so stations, player and status left by an earlier test can't leak into this
        // one.
        list = Fixtures.freshApp();
        // no what's-new and no consent dialog on start unless a test asks for them
        PreferencesHolder.prefs.edit().putInt("version", 1).apply();
        // The consent test sets this back to NOT_SHOWN for each round so the dialog appears.
        app.getSharedPreferences("consent", 0).edit().putString("ad_consent", "PERSONALIZED").apply();
    }

    /**
     * setup takes the activity through create, start and resume; idling the main looper then runs
     * posted work, so the checks see the settled screen.
     */
    private RadioActivity start(Intent intent) {
        RadioActivity activity = Robolectric.buildActivity(RadioActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Idling after the click lets the work the button posts finish before the test checks it.
     */
    private static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Takes the oldest recorded service start, so successive calls match clicks in the order they
     * were made.
     */
    private String nextService(RadioActivity activity) {
        return shadowOf(app).getNextStartedService().getAction();
    }

    @Test
    public void opensWithTitleControlsAndStationList() {
        RadioActivity activity = start(null);
        // The toolbar title carries a bracketed prefix that the station title view leaves out.
        assertEquals("[RU] J-Pop Powerplay", activity.getTitle().toString());
        assertEquals("J-Pop Powerplay", ((TextView) activity.findViewById(R.id.tvStationTitle)).getText().toString());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof com.garrorel.animeradio.ui.fragments.StationsListFragment);
        assertTrue(((android.widget.ExpandableListView) activity.findViewById(R.id.lvChannels)).getCount() > 0);
    }

    @Test
    public void controlsSendTheServiceActionsAndFollowTheStatus() {
        // the app goes to the background and comes back, then the screen turns
        ActivityController<RadioActivity> controller = Robolectric.buildActivity(RadioActivity.class).setup();
        // The checks below use the recreated activity, so they test the listeners set up again
        // after a trip to the background and a configuration change.
        controller.pause().stop().start().resume();
        RadioActivity activity = controller.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        int[] buttons = {R.id.btnPlay, R.id.btnStop, R.id.btnNext, R.id.btnPrev, R.id.btnRandom};
        String[] actions = {RadioService.ACTION_PLAY_CHANNEL, RadioService.stopPlaybackAction, RadioService.ACTION_NEXT,
                RadioService.ACTION_PREV, RadioService.ACTION_RANDOM};
        // Each button must start the service with the action at the same index, in order.
        for (int i = 0; i < buttons.length; i++) {
            activity.findViewById(buttons[i]).performClick();
            assertEquals(actions[i], nextService(activity));
        }
        list.setCurrentChannel(list.getChannel(3));
        // The status is set by hand and broadcast through WidgetUpdater as the service would do
        // it, so the screen must update from the broadcast alone; PLAY turns the play button's
        // description into Pause.
        RadioService.playbackState = new PlayerStatus(PlayState.PLAY, 3, "Anime Themes", "Artist", "Title", "", false, 0, 0, 0);
        WidgetUpdater.update(app);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[RU] Anime Themes", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals("Anime Themes", ((TextView) activity.findViewById(R.id.tvStationTitle)).getText().toString());
        assertEquals("Artist - Title", ((TextView) activity.findViewById(R.id.tvTrackTitle)).getText().toString());
        assertEquals("Pause", activity.findViewById(R.id.btnPlay).getContentDescription());
    }

    @Test
    public void menuItemsDoWhatTheySay() {
        RadioActivity activity = start(null);
        shadowOf(activity).clickMenuItem(R.id.item_share);
        // Share opens a chooser, and the share intent itself is its EXTRA_INTENT.
        Intent share = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=com.garrorel.animeradio"));
        shadowOf(activity).clickMenuItem(R.id.item_rate);
        assertEquals("https://play.google.com/store/apps/details?id=com.garrorel.animeradio", shadowOf(app).getNextStartedActivity().getDataString());
        shadowOf(activity).clickMenuItem(R.id.item_more_apps);
        assertTrue(shadowOf(app).getNextStartedActivity().getDataString().startsWith("https://apps.rustore.ru/"));
        shadowOf(activity).clickMenuItem(R.id.item_whats_new);
        assertEquals("What's new in 1.0", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        shadowOf(activity).clickMenuItem(R.id.item_help);
        // Tooltips are posted with a delay; awaitQuietly advances the looper's clock until one is
        // shown.
        Fixtures.awaitQuietly(() -> !Tooltip.shown.isEmpty());
        assertFalse(Tooltip.shown.isEmpty());

        shadowOf(activity).clickMenuItem(R.id.item_remove_ads);
        AlertDialog purchase = ShadowAlertDialog.getLatestAlertDialog();
        TextView google = purchase.findViewById(R.id.btnBuyGooglePlay);
        // The expected text keeps its trailing space.
        assertEquals("Buy on Google Play ", google.getText().toString());
        google.performClick();
        // The store is unavailable here, so buying ends in a toast and no purchase is recorded.
        assertEquals("The store is not available", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.hasPurchase());

        shadowOf(activity).clickMenuItem(R.id.item_exit);
        assertTrue(activity.isFinishing());
        // Exit both finishes the screen and stops the service.
        assertEquals(RadioService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void whatsNewShowsOnStartOnlyAfterAnUpdate() {
        // setUp stored version 1, so no dialog appears; storing 0 makes the next start count as
        // the first after an update.
        start(null);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        PreferencesHolder.prefs.edit().putInt("version", 0).apply();
        start(null);
        assertEquals("What's new in 1.0", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void theTenthBackPressAtTheRootAsksAnUnpaidUserToBuy() {
        // With nine stored, the next back press still finishes the screen; the one after, on a new
        // start, shows the buy offer and keeps the screen open.
        PreferencesHolder.prefs.edit().putInt("prefs_ask_to_buy_count", 9).apply();
        RadioActivity activity = start(null);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        activity = start(null);
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertEquals("Do you like the app?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void aPlaylistFromAnIntentIsImportedAfterConfirming() throws Exception {
        // The manifest must request READ_MEDIA_AUDIO, and it is granted before the playlist intent
        // arrives.
        String[] declared = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        assertTrue(Arrays.asList(declared).contains(Manifest.permission.READ_MEDIA_AUDIO));
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
        File m3u = new File(app.getCacheDir(), "list.m3u");
        // The first entry has an EXTINF name and the second has none, so its row shows the "No
        // name" fallback. Both rows start checked, and confirming imports both.
        Files.writeString(m3u.toPath(), "#EXTM3U\n#EXTINF:-1,First\nhttp://one.example.org/a\nhttp://two.example.org/b\n");
        ActivityController<RadioActivity> opened = Robolectric.buildActivity(RadioActivity.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(m3u))).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView items = dialog.getListView();
        assertEquals("First\nhttp://one.example.org/a", items.getAdapter().getItem(0).toString());
        assertEquals("No name\nhttp://two.example.org/b", items.getAdapter().getItem(1).toString());
        assertTrue(items.isItemChecked(0) && items.isItemChecked(1));
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, list.getCustomChannels().size());
        // the screen turns: the playlist is not offered again
        ShadowAlertDialog.reset();
        opened.recreate();
        // No dialog may appear after recreation, even though the activity still holds the same
        // intent.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // A content URI: the playlist is read through the content resolver from the registered
        // stream, not from a file.
        Uri pls = Uri.parse("content://files/list.pls");
        shadowOf(app.getContentResolver()).registerInputStream(pls, new ByteArrayInputStream(
                "[playlist]\nFile1=http://three.example.org/c\nTitle1=Third\nNumberOfEntries=1\n".getBytes()));
        start(new Intent(Intent.ACTION_VIEW, pls));
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        // Index 2: the two m3u stations stay and the pls station is added after them.
        assertEquals("Third", list.getCustomChannels().get(2).name);

        ShadowAlertDialog.reset();
        Files.writeString(m3u.toPath(), "");
        start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(m3u)));
        start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(app.getCacheDir(), "missing.pls"))));
        // Neither an empty playlist nor a missing file may offer a dialog, and neither may stop
        // the screen from starting.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void theConsentDialogStoresEachAnswerAndTellsTheAdsSdk() {
        // Positive, neutral and negative map in order to the three stored answers, and only the
        // first grants consent to the ads SDK.
        int[] buttons = {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_NEGATIVE};
        String[] answers = {"PERSONALIZED", "NON_PERSONALIZED", "NO_ADS"};
        for (int i = 0; i < buttons.length; i++) {
            app.getSharedPreferences("consent", 0).edit().putString("ad_consent", "NOT_SHOWN").apply();
            start(null);
            click(ShadowAlertDialog.getLatestAlertDialog(), buttons[i]);
            assertEquals(answers[i], app.getSharedPreferences("consent", 0).getString("ad_consent", null));
            assertEquals(i == 0, MobileAds.userConsent);
        }
        // After the last answer, NO_ADS, the latest dialog is the remove-ads offer.
        assertEquals("Remove ads", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }
}
