/*
 * Exercises StationsListFragment, the screen RadioActivity places in its container at launch,
 * through its expandable list, toolbar menu, per-row popup menu and dialogs. Helpers turn (group,
 * child) pairs into laid-out row views, read group names from the adapter, click menu and popup
 * items, and add custom stations straight into RadioList before asking the fragment to refresh.
 * Results are checked on screen and in RadioList, often after reloading the list, which shows the
 * change was stored. The edit test also recreates the activity mid-dialog, and the sleep timer
 * test advances the main looper's clock by minutes.
 */
package com.garrorel.animeradio.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.PopupMenu;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import com.garrorel.animeradio.Fixtures;
import com.garrorel.animeradio.R;
import com.garrorel.animeradio.RadioActivity;
import com.garrorel.animeradio.data.GroupItem;
import com.garrorel.animeradio.data.RadioChannel;
import com.garrorel.animeradio.data.RadioList;
import com.garrorel.animeradio.service.RadioService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import radio.playback.PlayState;
import radio.playback.PlayerStatus;
import radio.playback.SleepTimer;

@RunWith(RobolectricTestRunner.class)
public class StationsListFragmentTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private RadioList radioList;
    private ActivityController<RadioActivity> controller;
    private RadioActivity activity;
    private StationsListFragment fragment;
    private ExpandableListView list;

    @Before
    public void start() {
        radioList = Fixtures.reloadRadioList();
        controller = Robolectric.buildActivity(RadioActivity.class).setup();
        activity = controller.get();
        // The fragment is the one the activity put in its container during setup, so no
        // transaction is needed to reach it.
        fragment = (StationsListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        list = fragment.lvChannels;
        // Launch may itself start services. Clearing them means each later getNextStartedService
        // returns only intents the test caused.
        shadowOf(app).clearStartedServices();
    }

    /**
     * The flat position is worked out first, then the list is laid out 4000 pixels tall so rows of
     * all expanded groups get views. Subtracting the first visible position converts the flat
     * position to getChildAt's on-screen index; unscrolled, child 1 of expanded group 0 is index
     * 2.
     */
    private View childRow(int group, int child) {
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
        list.measure(0, 0);
        list.layout(0, 0, 480, 4000);
        return list.getChildAt(flat - list.getFirstVisiblePosition());
    }

    /**
     * Names are read group by group from the adapter, so they reflect the current filter, search
     * and favourites state.
     */
    private List<String> groupNames() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getExpandableListAdapter().getGroupCount(); i++)
            names.add(((GroupItem) list.getExpandableListAdapter().getGroup(i)).name);
        return names;
    }

    private void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        ShadowLooper.idleMainLooper();
    }

    private RadioChannel addCustom(String name) {
        RadioChannel ch = new RadioChannel();
        ch.name = name;
        ch.stream = "http://my.example.org/" + name;
        ch.isCustom = true;
        radioList.createOrUpdate(ch);
        fragment.notifyAdapterChanged();
        return ch;
    }

    /** Long-presses a station row and returns the menu it opens. */
    private PopupMenu longPress(int group, int child) {
        // The long-click listener is called directly and must return true, meaning it handled the
        // press. ShadowPopupMenu then hands back the popup it opened.
        View row = childRow(group, child);
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
        assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, row, flat, list.getAdapter().getItemId(flat)));
        return ShadowPopupMenu.getLatestPopupMenu();
    }

    private void click(PopupMenu popup, int itemId) {
        // Calls the popup's item listener with the real menu item, then idles the looper so posted
        // work, such as a dialog or a list refresh, has run.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void listShowsGroupsPlaysTappedStationAndMarksThePlayingOne() {
        // The fixture has four groups, and only the first starts expanded.
        assertEquals(List.of("J-Pop", "Anime OST", "Retro", "Stations"), groupNames());
        assertTrue(list.isGroupExpanded(0));
        assertFalse(list.isGroupExpanded(1));

        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 1));
        list.performItemClick(childRow(0, 1), flat, 0);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(RadioService.ACTION_PLAY_CHANNEL, started.getAction());
        assertEquals(2, started.getIntExtra("channelId", -1));

        // A PLAY status for channel 2 marks only that station's row. The neighbouring row's icon
        // stays GONE.
        app.sendBroadcast(new Intent(RadioService.ACTION_STATUS_UPDATE).setPackage(app.getPackageName())
                .putExtra("status", new PlayerStatus(PlayState.PLAY, 2, "Kawaii Beats", "", "", "", false, 0, 0, 0)));
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, childRow(0, 1).findViewById(R.id.ivPlaying).getVisibility());
        assertEquals(View.GONE, childRow(0, 0).findViewById(R.id.ivPlaying).getVisibility());
    }

    @Test
    public void searchCountsStationsAndFilterHidesGroupAcrossReload() {
        Toolbar toolbar = (Toolbar) activity.binding.toolbar;
        // Setting the query searches at once. A toast shows the stationsFound text plus the count,
        // here 1, and the list keeps only the matching group. Clearing the query restores the
        // groups before the filter step.
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.actionSearch).getActionView();
        search.setQuery("anime", false);
        assertEquals(app.getString(R.string.stationsFound) + " 1", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("Anime OST"), groupNames());
        search.setQuery("", false);

        menu(R.id.actionFilter);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView items = dialog.getListView();
        // The filter dialog is a multi-choice list, and clicking item 2 unticks the third group,
        // Retro. After OK, the reloaded list marks internal group 2 as not visible, and getGroups
        // returns only the three that are.
        items.performItemClick(items.getAdapter().getView(2, null, items), 2, 2);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("J-Pop", "Anime OST", "Stations"), groupNames());
        radioList = Fixtures.reloadRadioList();
        assertFalse(radioList.getInternalGroups().get(2).isVisible);
        assertEquals(3, radioList.getGroups().size());
    }

    @Test
    public void favouriteToggleAndLongPressMenu() {
        // Favouriting Kawaii Beats adds a Favorites group at index 0, pushing J-Pop to index 1,
        // which stays expanded. Unfavouriting the group's only station removes it again.
        childRow(0, 1).findViewById(R.id.ivFavorite).performClick();
        assertEquals(List.of("Favorites", "J-Pop", "Anime OST", "Retro", "Stations"), groupNames());
        assertTrue(list.isGroupExpanded(1));
        // The Favorites group must be expanded before its first child row has a view to click.
        list.expandGroup(0);
        childRow(0, 0).findViewById(R.id.ivFavorite).performClick();
        assertEquals(List.of("J-Pop", "Anime OST", "Retro", "Stations"), groupNames());
        assertFalse(radioList.getChannel(2).isFavorite);

        // The delete item is hidden for this fixture station and is shown for the custom station
        // further down.
        PopupMenu popup = longPress(0, 0);
        assertFalse(popup.getMenu().findItem(R.id.menuDeleteStation).isVisible());
        click(popup, R.id.menuAddFavorite);
        assertTrue(radioList.getChannel(1).isFavorite);
        // Sharing from the popup starts a chooser whose wrapped intent carries the station name in
        // EXTRA_TEXT.
        click(longPress(1, 0), R.id.menuShareStation);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        String text = chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("Kawaii Beats"));

        // The custom station's group comes first and must be expanded before its row is
        // long-pressed. The share text must keep $1 as written.
        addCustom("Mine $1");
        list.expandGroup(0);
        click(longPress(0, 0), R.id.menuShareStation);
        chooser = shadowOf(activity).getNextStartedActivity();
        text = chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith("I listen to Mine $1 in "));
        popup = longPress(0, 0);
        assertTrue(popup.getMenu().findItem(R.id.menuDeleteStation).isVisible());
        click(popup, R.id.menuDeleteStation);
        // Deleting asks for confirmation. Once confirmed, no custom stations remain, and with
        // their group gone, Favorites is first again.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(radioList.getCustomChannels().isEmpty());
        assertEquals("Favorites", groupNames().get(0));
    }

    /**
     * The dialog is looked up by tag on every call because recreating the activity replaces the
     * fragment instance.
     */
    private androidx.appcompat.app.AlertDialog editDialog() {
        DialogFragment f = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("EditStationDialog");
        return (androidx.appcompat.app.AlertDialog) f.getDialog();
    }

    private void save(String name, String url) {
        // Fills in the name and URL, presses OK, and idles the looper so the save and the list
        // refresh have run.
        androidx.appcompat.app.AlertDialog dialog = editDialog();
        ((android.widget.EditText) dialog.findViewById(R.id.etStationName)).setText(name);
        ((android.widget.EditText) dialog.findViewById(R.id.etStreamUrl)).setText(url);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void addAndEditStationSaveThroughRadioList() {
        menu(R.id.actionAddStation);
        // The name is stored trimmed, so " My Stream " becomes My Stream. The new Custom stations
        // group is listed first.
        save(" My Stream ", "http://my.example.org/live");
        assertEquals("My Stream", radioList.getCustomChannels().get(0).name);
        assertEquals(List.of("Custom stations", "J-Pop", "Anime OST", "Retro", "Stations"), groupNames());

        click(longPress(0, 0), R.id.menuEditStation);
        assertEquals("My Stream", ((android.widget.EditText) editDialog().findViewById(R.id.etStationName)).getText().toString());
        // the screen turns while the dialog is open: the edit still replaces the station
        activity = controller.recreate().get();
        save("Renamed", "http://my.example.org/other");
        assertEquals(1, radioList.getCustomChannels().size());
        RadioChannel saved = Fixtures.reloadRadioList().getCustomChannels().get(0);
        assertEquals("Renamed", saved.name);
        assertEquals("http://my.example.org/other", saved.stream);
    }

    @Test
    public void exportSharesCustomStationsAsPlsOrSaysThereAreNone() throws Exception {
        // With no custom stations, export only shows the noCustomStations toast and starts no
        // activity.
        menu(R.id.actionExport);
        assertEquals(app.getString(R.string.noCustomStations), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        addCustom("Mine");
        menu(R.id.actionExport);
        // The chooser wraps an ACTION_SEND with type audio/x-scpls and a FileProvider content URI.
        // The file name is the app name plus " stations.pls", and Uri.encode turns its spaces into
        // %20. getLastPathSegment decodes the name again, which lets the file be read from the
        // cache directory.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("audio/x-scpls", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.garrorel.animeradio.fileprovider/exports/" + Uri.encode(app.getString(R.string.appName) + " stations.pls"), uri.toString());
        String pls = new String(Files.readAllBytes(new File(app.getCacheDir(), uri.getLastPathSegment()).toPath()));
        // The PLS starts with the header and then File1 and Title1, taken from the station that
        // addCustom created.
        assertTrue(pls, pls.startsWith("[playlist]\nFile1=http://my.example.org/Mine\nTitle1=Mine\n"));
    }

    private SleepTimeDialogHolder sleepDialog() {
        menu(R.id.actionSleepTimer);
        // The sleep dialog lives in the fragment's child fragment manager, not the activity's, so
        // it is looked up there.
        return new SleepTimeDialogHolder((DialogFragment) fragment.getChildFragmentManager().findFragmentByTag("SleepTimeDialog"));
    }

    /**
     * Wraps the dialog's view. Every click idles the main looper so any work the click posts has
     * run before the next assertion.
     */
    private static class SleepTimeDialogHolder {
        final View view;
        SleepTimeDialogHolder(DialogFragment f) { view = f.requireView(); }
        void click(int id) { view.findViewById(id).performClick(); ShadowLooper.idleMainLooper(); }
    }

    @Test
    public void sleepTimerStopsPlaybackWhenDueAndCancelTurnsItOff() {
        SleepTimeDialogHolder dialog = sleepDialog();
        dialog.click(R.id.btnTime1); // the 5 minutes preset
        // Set starts the timer with the chosen preset, and SleepTimer.running turns true.
        dialog.click(R.id.btnSet);
        assertTrue(SleepTimer.running.get());
        // After four minutes of looper time nothing has started yet. One more minute reaches the
        // five-minute preset, which starts the service with stopPlaybackAction and clears running.
        ShadowLooper.idleMainLooper(4, TimeUnit.MINUTES);
        assertNull(shadowOf(app).getNextStartedService());
        ShadowLooper.idleMainLooper(1, TimeUnit.MINUTES);
        assertEquals(RadioService.stopPlaybackAction, shadowOf(app).getNextStartedService().getAction());
        assertFalse(SleepTimer.running.get());

        // A fresh dialog is opened each time. Set without choosing a preset still starts the
        // timer, and Cancel stops it and shows the timer_cancelled toast.
        sleepDialog().click(R.id.btnSet);
        assertTrue(SleepTimer.running.get());
        sleepDialog().click(R.id.btnCancel);
        assertFalse(SleepTimer.running.get());
        assertEquals(app.getString(R.string.timer_cancelled), ShadowToast.getTextOfLatestToast());
    }
}
