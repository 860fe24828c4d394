package com.garrorel.animeradio.ui.fragments;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.garrorel.animeradio.Fixtures;
import com.garrorel.animeradio.R;
import com.garrorel.animeradio.RadioActivity;
import com.garrorel.animeradio.ui.dialogs.ImportStationsDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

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

    private Fragment show(Fragment fragment) {
        activity.showFragment(fragment, false);
        ShadowLooper.idleMainLooper();
        return fragment;
    }

    private static String text(RecyclerView list, int position, int viewId) {
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(viewId)).getText().toString();
    }

    @Test
    public void gridShowsTheListedStations() {
        RecyclerView grid = show(new StationsGridFragment()).requireView().findViewById(R.id.rvStations);
        assertEquals(6, grid.getAdapter().getItemCount());
        assertEquals("J-Pop Powerplay", text(grid, 0, R.id.tvStationName));
        assertEquals("Vocaloid Hits", text(grid, 5, R.id.tvStationName));
    }

    @Test
    public void stationViewShowsTheStationOfItsArguments() {
        Fragment view = new StationViewFragment();
        Bundle args = new Bundle();
        args.putInt("outstate:stationId", 3);
        view.setArguments(args);
        TextView title = show(view).requireView().findViewById(R.id.tvStationTitle);
        assertEquals("Anime Themes", title.getText().toString());
    }

    @Test
    public void importDialogListsThePlaylistStreams() {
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
