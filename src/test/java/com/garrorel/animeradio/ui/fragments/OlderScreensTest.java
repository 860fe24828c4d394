/*
 * Checks the older station screens and the import dialog. StationsFragment is an expandable list,
 * StationsGridFragment a grid, and StationViewFragment shows one station; each is placed in a
 * fresh RadioActivity through showFragment. show idles the main looper so the fragment's view
 * exists before it is read. text and row pull a label or a row view out of the lists. The test
 * sends the screens status changes itself, as ACTION_STATUS_UPDATE broadcasts carrying a
 * PlayerStatus, and then checks the row's loading and playing markers.
 */
package com.garrorel.animeradio.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.garrorel.animeradio.Fixtures;
import com.garrorel.animeradio.R;
import com.garrorel.animeradio.RadioActivity;
import com.garrorel.animeradio.service.RadioService;
import com.garrorel.animeradio.ui.dialogs.EditStationDialog;
import com.garrorel.animeradio.ui.dialogs.ImportStationsDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import radio.playback.PlayState;
import radio.playback.PlayerStatus;
import radio.playlists.PlaylistParser;

/** The older station screens, shown in the main activity's container, and the import dialog. */
@RunWith(RobolectricTestRunner.class)
public class OlderScreensTest {

    private RadioActivity activity;

    @Before
    public void start() {
        Fixtures.reloadRadioList();
        activity = Robolectric.buildActivity(RadioActivity.class).setup().get();
    }

    /**
     * Returns the fragment it was given so callers can go straight on to requireView once the
     * looper has run.
     */
    private Fragment show(Fragment fragment) {
        activity.showFragment(fragment, false);
        ShadowLooper.idleMainLooper();
        return fragment;
    }

    /**
     * findViewHolderForAdapterPosition returns null for a position that has no bound view holder,
     * so asking for a row that was not laid out throws here.
     */
    private static String text(RecyclerView list, int position, int viewId) {
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(viewId)).getText().toString();
    }

    /**
     * The flat position counts every visible header and child across expanded groups, and
     * getChildAt indexes only views on screen, hence the subtraction. For example, with group 0
     * expanded, child 1 sits at flat position 2 (header 0, child 0 at 1); unscrolled, that is
     * getChildAt(2).
     */
    private static View row(ExpandableListView list, int group, int child) {
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
        return list.getChildAt(flat - list.getFirstVisiblePosition());
    }

    @Test
    public void olderStationsScreenShowsPlaysAndMarksStations() {
        StationsFragment stations = (StationsFragment) show(new StationsFragment());
        ExpandableListView list = stations.lvChannels;
        // The fixture yields four groups, and the first one is expanded when the screen opens.
        assertEquals(4, list.getExpandableListAdapter().getGroupCount());
        assertTrue(list.isGroupExpanded(0));
        View kawaii = row(list, 0, 1);
        assertEquals("Kawaii Beats", ((TextView) kawaii.findViewById(R.id.tvStationName)).getText().toString());

        // Row (0, 1) is Kawaii Beats, channel id 2. Tapping it must start the service with
        // ACTION_PLAY_CHANNEL and that id as channelId.
        list.performItemClick(kawaii, list.getPositionForView(kawaii), 0);
        Intent play = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(RadioService.ACTION_PLAY_CHANNEL, play.getAction());
        assertEquals(2, play.getIntExtra("channelId", -1));

        // A CONNECTING status for channel 2 shows that row's spinner. The later PLAY status swaps
        // it for the playing icon. The row is looked up again after each broadcast because the
        // adapter may rebind views.
        activity.sendBroadcast(new Intent(RadioService.ACTION_STATUS_UPDATE).setPackage(activity.getPackageName())
                .putExtra("status", new PlayerStatus(PlayState.CONNECTING, 2, "Kawaii Beats", "", "", "", false, 0, 0, 0)));
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, row(list, 0, 1).findViewById(R.id.pbLoading).getVisibility());
        activity.sendBroadcast(new Intent(RadioService.ACTION_STATUS_UPDATE).setPackage(activity.getPackageName())
                .putExtra("status", new PlayerStatus(PlayState.PLAY, 2, "Kawaii Beats", "Song", "Artist", "", false, 0, 0, 0)));
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, row(list, 0, 1).findViewById(R.id.ivPlaying).getVisibility());
        assertEquals(View.GONE, row(list, 0, 1).findViewById(R.id.pbLoading).getVisibility());

        // a station added from the menu is listed at once, in its own group
        shadowOf(activity).clickMenuItem(R.id.item_add);
        ShadowLooper.idleMainLooper();
        // The dialog is found by its tag. After OK is pressed and the looper drains, the list is
        // measured and laid out again so the adapter's new group count is current.
        EditStationDialog dialog = (EditStationDialog) activity.getSupportFragmentManager().findFragmentByTag("EditStationDialog");
        ((EditText) dialog.getDialog().findViewById(R.id.etStationName)).setText("Alpha FM");
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        // The group count goes from 4 to 5 because the added station gets its own group.
        assertEquals(5, list.getExpandableListAdapter().getGroupCount());

        // a name is shared as it is written, $ and \ too
        stations.shareChannel("Rock $1 \\ FM");
        // The share goes out as a chooser wrapping the real intent in EXTRA_INTENT. The Java
        // literal yields the name Rock $1 \ FM, and the text must contain it unchanged, even
        // though $ and \ are special in regex replacement strings.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("I listen to Rock $1 \\ FM: "));
    }

    @Test
    public void gridShowsTheListedStations() {
        RecyclerView grid = show(new StationsGridFragment()).requireView().findViewById(R.id.rvStations);
        // The grid lists six fixture stations, read at positions 0 and 5.
        assertEquals(6, grid.getAdapter().getItemCount());
        assertEquals("J-Pop Powerplay", text(grid, 0, R.id.tvStationName));
        assertEquals("Vocaloid Hits", text(grid, 5, R.id.tvStationName));
    }

    @Test
    public void stationViewShowsTheStationOfItsArguments() {
        Fragment view = new StationViewFragment();
        Bundle args = new Bundle();
        // The station id is passed under the key outstate:stationId; id 3 must show the title
        // Anime Themes.
        args.putInt("outstate:stationId", 3);
        view.setArguments(args);
        TextView title = show(view).requireView().findViewById(R.id.tvStationTitle);
        assertEquals("Anime Themes", title.getText().toString());
    }

    @Test
    public void importDialogListsThePlaylistStreams() {
        // The PLS text holds two entries. The dialog must list both, and row 1 must show Title2 in
        // text1 and File2 in text2.
        ImportStationsDialog.newInstance(PlaylistParser.parse(
                "[playlist]\nFile1=http://a.example.org/one\nTitle1=One\nFile2=http://a.example.org/two\nTitle2=Two\nNumberOfEntries=2"))
                .show(activity.getSupportFragmentManager(), "import");
        ShadowLooper.idleMainLooper();
        ImportStationsDialog dialog = (ImportStationsDialog) activity.getSupportFragmentManager().findFragmentByTag("import");
        RecyclerView list = dialog.getDialog().findViewById(R.id.rvList);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Two", text(list, 1, android.R.id.text1));
        assertEquals("http://a.example.org/two", text(list, 1, android.R.id.text2));
    }
}
