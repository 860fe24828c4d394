/*
 * Shows the radio stations as an expandable grouped list, starts playback when a station is tapped
 * and offers per-station actions on a long press. Favorites, deletions, search text and filters
 * are written to the shared RadioList singleton, and then the adapter is told to redraw. A
 * RadioHelper lives from onFragmentReady to onViewDestroyed and passes playback events back, so
 * the adapter can mark the connecting or playing station. saveState stores the expanded groups,
 * search text and scroll position, and restoreState applies them again. The search view keeps
 * searchFilter and RadioList's search text in step.
 */
package com.garrorel.animeradio.ui.fragments;

import android.app.AlertDialog;
import androidx.fragment.app.Fragment;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import androidx.appcompat.widget.SearchView;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.Toast;

import butterknife.BindView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.garrorel.animeradio.RadioActivity;
import com.garrorel.animeradio.adapters.ChannelSetFavoriteListener;
import com.garrorel.animeradio.adapters.HistoryAdapter;
import com.garrorel.animeradio.adapters.StationsAdapter;
import com.garrorel.animeradio.R;
import com.garrorel.animeradio.data.GroupItem;
import com.garrorel.animeradio.data.RadioChannel;
import com.garrorel.animeradio.data.RadioList;
import com.garrorel.animeradio.service.RadioEventsListener;
import com.garrorel.animeradio.service.RadioHelper;
import com.garrorel.animeradio.ui.dialogs.EditStationDialog;
import com.garrorel.animeradio.ui.dialogs.SleepTimeDialog;
import com.garrorel.animeradio.ui.dialogs.StationFilterDialog;
import base.BaseMenuFragment;
import radio.util.IntentUtils;

import java.util.ArrayList;

public class StationsFragment extends BaseMenuFragment {

    private static final String TAG = "StationsFragment";

    private static final String STATE_SEARCH_FILTER = "outstate:search_filter";
    private static final String STATE_EXPANDED_GROUPS = "outstate:expanded_groups";
    private static final String STATE_FIRST_ITEM = "outstate:first_item";
    /**
     * Static, so every instance returns this same Bundle from getInternalSaveState and the saved
     * state outlives any single fragment object while the process lives.
     */
    private static Bundle saveState = new Bundle();


    RadioChannel currentChannel;
    /**
     * Incremented once per playChannel call that gets a non-null channel.
     */
    int clickedStation = 0;
    StationsAdapter stationsAdapter;
    HistoryAdapter songsAdapter;
    SearchView searchView;

    Handler handler;
    SharedPreferences prefs;
    /**
     * An empty string means no search. bindUI fills it from RadioList only when it is empty, so a
     * value already restored from state takes priority.
     */
    String searchFilter = "";

    private RadioHelper radioHelper;

    /**
     * Routes the adapter's star toggle through addToFavorites or removeFromFavorites, which also
     * keep the group expansion aligned.
     */
    ChannelSetFavoriteListener setFavListener = new ChannelSetFavoriteListener() {

        @Override
        public void setFavorite(RadioChannel station, boolean isFav) {
            if (isFav) {
                addToFavorites(station);
            } else {
                removeFromFavorites(station);
            }
        }
    };

    /**
     * Handed to StationFilterDialog. Each time it fires, the adapter is invalidated so the list is
     * rebuilt from RadioList's current groups.
     */
    DialogInterface.OnClickListener updateFilterListener =  new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            updateAdapters();
        }
    };

    @BindView(R.id.listView)
    ExpandableListView lvChannels;


    /**
     * Returns a new instance each time. The fields start empty until onFragmentReady runs.
     */
    public static Fragment getInstance() {
        return new StationsFragment();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_stations;
    }

    @Override
    protected int getMenuResId() {
        return R.menu.player_menu;
    }

    /**
     * The adapter is created anew on every call, so the expansion is rebuilt by expandStartGroups
     * rather than carried over.
     */
    private void bindUI() {
        initToolbar();

        if (TextUtils.isEmpty(searchFilter))
            searchFilter = RadioList.getInstance().getSearchText();

        setTitle(R.string.app_name);


        stationsAdapter = new StationsAdapter(getActivity(), setFavListener);
        lvChannels.setAdapter(stationsAdapter);

        lvChannels.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // Clicks are ignored while the fragment is hidden, but true is still returned so
                // the click counts as handled.
                if (StationsFragment.this.isVisible()) {
                    playChannel((RadioChannel) stationsAdapter.getChild(groupPosition, childPosition));
                }
                return true;
            }
        });
        expandStartGroups();

        lvChannels.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (!StationsFragment.this.isVisible())
                    return false;

                // The id is treated as a packed position. Only child rows (stations) open the
                // menu. A long press on a group header returns false and is left unconsumed.
                if (ExpandableListView.getPackedPositionType(id) == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
                    showChannelMenu(stationsAdapter.getChildById(ExpandableListView.getPackedPositionChild(id)));
                    return true;
                }
                return false;
            }
        });


    }

    /**
     * Expands only the groups flagged defaultExpanded. For example, with three groups where only
     * group 1 is flagged, only 1 opens. With none flagged, all three open.
     */
    private void expandStartGroups() {
        int count = 0;

        for (int i = 0; i < stationsAdapter.getGroupCount(); i++){
            GroupItem group = (GroupItem) stationsAdapter.getGroup(i);
            if (group.defaultExpanded){
                lvChannels.expandGroup(i);
                count++;
            }
        }

        // no group is marked as expanded by default, so expand all of them
        if (count == 0){
            for (int i = 0; i < stationsAdapter.getGroupCount(); i++){
                lvChannels.expandGroup(i);
            }
        }
    }

    private void playChannel(RadioChannel channel) {
        if (channel == null)
            return;

        RadioHelper.playStream(getActivity(), channel.id, 1, channel.name);
        // Remembered so playback events and menus refer to the station last chosen here.
        this.currentChannel = channel;
        this.clickedStation += 1;
    }

    // a group was inserted at the top, so re-expand the opened groups one position lower
    private void shiftOpenedGroupsDown(){
        // Expanded indices are captured before notifyDataSetChanged, then every group is collapsed
        // and each index is reopened one position lower.
        ArrayList<Integer> openedGroups = new ArrayList<>();
        for (int i = 0; i < stationsAdapter.getGroupCount(); i++){
            if (lvChannels.isGroupExpanded(i)){
                openedGroups.add(i);
            }
        }

        stationsAdapter.notifyDataSetChanged();

        for (int i = 0; i < stationsAdapter.getGroupCount(); i++){
            lvChannels.collapseGroup(i);
        }

        for (int i = 0; i < openedGroups.size(); i++){
            // Example: groups 0 and 2 open before the insert are reopened as 1 and 3.
            lvChannels.expandGroup(openedGroups.get(i) + 1);
        }
    }

    // the top group was removed, so re-expand the opened groups one position higher
    private void shiftOpenedGroupsUp(){
        ArrayList<Integer> openedGroups = new ArrayList<>();
        // Starts at 1, so the top group that is going away is never recorded. The bound runs one
        // past getGroupCount().
        for (int i = 1; i < stationsAdapter.getGroupCount() + 1; i++){
            if (lvChannels.isGroupExpanded(i)){
                openedGroups.add(i);
            }
        }

        stationsAdapter.notifyDataSetChanged();

        for (int i = 0; i < stationsAdapter.getGroupCount(); i++){
            lvChannels.collapseGroup(i);
        }

        for (int i = 0; i < openedGroups.size(); i++){
            // Example: groups 1 and 3 open before the removal are reopened as 0 and 2.
            lvChannels.expandGroup(openedGroups.get(i) - 1);
        }
    }

    private void showFilterDialog() {
        StationFilterDialog fd = new StationFilterDialog(getActivity(), RadioList.getInstance().getInternalGroups(), updateFilterListener);
        fd.show();
    }

    private void updateAdapters() {
        // Invalidate rather than notifyDataSetChanged, so the list treats the old data as gone
        // after a filter or search change.
        stationsAdapter.notifyDataSetInvalidated();
    }

    protected void addToFavorites(RadioChannel channel) {
        RadioList.getInstance().setChannelFavorite(channel.id, true);
        // A non-custom channel that makes the favorites count exactly 1 means the favorites group
        // has just appeared at the top. Custom channels and later favorites need only a redraw.
        if (!channel.isCustom && RadioList.getInstance().getFavorites().size() == 1) {
            shiftOpenedGroupsDown();
        } else {
            stationsAdapter.notifyDataSetChanged();
        }
    }

    protected void deleteChannel(RadioChannel channel) {
        RadioList.getInstance().removeChannel(channel);
        stationsAdapter.notifyDataSetChanged();
    }

    protected void removeFromFavorites(RadioChannel channel) {
        RadioList.getInstance().setChannelFavorite(channel.id, false);
        // The mirror case: the last non-custom favorite was removed, so the top group disappears
        // and the open groups shift up.
        if (!channel.isCustom && RadioList.getInstance().getFavorites().size() == 0) {
            shiftOpenedGroupsUp();
        } else {
            stationsAdapter.notifyDataSetChanged();
        }
    }

    /**
     * isFavorite is checked before isCustom, so a favorite custom channel gets the favorites menu,
     * which has no edit or delete. In each switch, the case numbers must match the item order of
     * the matching string array.
     */
    protected void showChannelMenu(final RadioChannel channel) {

        AlertDialog.Builder builderSingle = new AlertDialog.Builder(getActivity());
        builderSingle.setTitle(R.string.what);

        if (channel.isFavorite) {
            builderSingle.setItems(R.array.favorite_chanel_menu, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case 0:
                            removeFromFavorites(channel);
                            break;
                        case 1:
                            shareChannel(channel.name);
                            break;
                        case 2:
                            IntentUtils.openUrl(getActivity(), channel.site);
                            break;
                        case 3:
                            IntentUtils.copyToClipboard(getActivity(), channel.stream);
                            break;
                    }
                }
            });
        } else {
            if (channel.isCustom) {
                builderSingle.setItems(R.array.custom_chanel_menu, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                addToFavorites(channel);
                                break;
                            case 1:
                                shareChannel(channel.name);
                                break;
                            case 2:
                                // Opens the editor on this existing channel, with this fragment
                                // passed along.
                                EditStationDialog.newInstance(channel, StationsFragment.this)
                                        .show(getFragmentManager(), EditStationDialog.class.getSimpleName());
                                break;
                            case 3:
                                deleteChannel(channel);
                                break;
                        }
                    }
                });
            } else {
                builderSingle.setItems(R.array.chanel_menu, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                addToFavorites(channel);
                                break;
                            case 1:
                                shareChannel(channel.name);
                                break;
                            case 2:
                                IntentUtils.openUrl(getActivity(), channel.site);
                                break;
                            case 3:
                                IntentUtils.copyToClipboard(getActivity(), channel.stream);
                                break;
                        }
                    }
                });
            }
        }
        builderSingle.create().show();
    }

    protected void shareChannel(String channelName) {
        // The @station@ placeholder is replaced literally. @link@ goes through the regex-based
        // replaceAll, whose replacement string gives $ and backslash special meaning.
        String text =
                getString(R.string.share_station_text)
                        .replace("@station@", channelName)
                        .replaceAll("@link@", IntentUtils.getAppLink());
        IntentUtils.shareText(getActivity(), text);
    }


    public void updateData() {
        // Redraws the list without touching group expansion, for callers outside this class.
        stationsAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onFragmentReady(Bundle savedInstanceState) {
        handler = new Handler();

        radioHelper = new RadioHelper(getActivity(), radioEventsListener);
        // Registered here and unregistered in onViewDestroyed, so events reach the adapter only
        // while the view exists.
        radioHelper.register(true);

        bindUI();

        FirebaseAnalytics.getInstance(getActivity()).setCurrentScreen(getActivity(), "Stations", null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each handled item returns true. Any other id returns false so other handlers can process
        // it.
        int i = item.getItemId();
        if (i == R.id.item_add) {
            // A blank RadioChannel is handed to the same editor used for editing custom channels.
            EditStationDialog.newInstance(new RadioChannel(), this)
                    .show(getFragmentManager(), EditStationDialog.class.getSimpleName());
            return true;

        } else if (i == R.id.action_filter) {
            showFilterDialog();
            return true;

        } else if (i == R.id.item_eq) {
            showFragment(EQSettingsFragment.newInstance(), true);
            return true;

        } else if (i == R.id.item_settings) {
            showFragment(new SettingsFragment(), true);
            return true;

        } else if (i == R.id.item_sleep) {
            SleepTimeDialog.newInstance().show(getFragmentManager(), SleepTimeDialog.class.getSimpleName());
            return true;
        }

        return false;
    }

    @Override
    protected void onViewDestroyed() {
        radioHelper.unregister();
    }

    @Override
    protected void restoreState(Bundle savedInstanceState) {
        // Falls back to an empty search when the key is absent. A null array means saveState had
        // no list to record, so the scroll position is left alone too.
        searchFilter = savedInstanceState.getString(STATE_SEARCH_FILTER, "");
        boolean[] expanded = savedInstanceState.getBooleanArray(STATE_EXPANDED_GROUPS);

        if (expanded != null) {
            for (int i = 0; i < expanded.length; i++) {
                if (expanded[i])
                    lvChannels.expandGroup(i);
            }
            lvChannels.setSelection(savedInstanceState.getInt(STATE_FIRST_ITEM, 0));
        }
    }

    @Override
    protected void saveState(Bundle outState) {
        outState.putString(STATE_SEARCH_FILTER, searchFilter);
        // lvChannels is null when the view is not bound. In that case only the search text is
        // saved.
        if (lvChannels != null) {
            int groupCount = stationsAdapter.getGroupCount();
            boolean[] expanded = new boolean[groupCount];
            for (int i = 0; i < groupCount; i++) {
                expanded[i] = lvChannels.isGroupExpanded(i);
            }
            outState.putBooleanArray(STATE_EXPANDED_GROUPS, expanded);
            // The first visible flat position is stored and later given back to setSelection in
            // restoreState.
            outState.putInt(STATE_FIRST_ITEM, lvChannels.getFirstVisiblePosition());
        }
    }

    protected Bundle getInternalSaveState() {
        return saveState;
    }


    @Override
    protected void setupSearchMenu(Menu menu) {
        MenuItem searchMenuItem = menu.findItem(R.id.action_search);
        searchView = (SearchView) searchMenuItem.getActionView();
        if (searchView != null) {
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    searchFilter = query;
                    updateSearch();
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Text shorter than two characters clears the filter. For example, typing "a"
                    // shows the full list and "ab" filters it. Each change reaches updateSearch.
                    if (newText.length() >= 2) {
                        searchFilter = newText;
                        updateSearch();
                        return true;
                    } else {
                        searchFilter = "";
                        updateSearch();
                        return true;
                    }
                }
            });
            searchView.setOnCloseListener(new SearchView.OnCloseListener() {
                @Override
                public boolean onClose() {
                    searchFilter = "";
                    updateSearch();
                    // Returning false lets SearchView carry out its default close behaviour after
                    // the filter is cleared.
                    return false;
                }
            });
            // Re-opens the view with the saved text without submitting it (false), then drops
            // focus.
            if (!TextUtils.isEmpty(searchFilter)) {
                searchView.setIconified(false);
                searchView.setQuery(searchFilter, false);
                searchView.clearFocus();
            }

            View closeButton = searchView.findViewById(R.id.search_close_btn);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clearing the query reaches onQueryTextChange with empty text, which resets
                    // the filter before the view collapses.
                    searchView.setQuery("", false);
                    searchView.onActionViewCollapsed();
                }
            });

            // Swaps appcompat's own search icon for the app's drawable.
            int searchImgId = androidx.appcompat.R.id.search_button;
            ImageView v = (ImageView) searchView.findViewById(searchImgId);
            v.setImageResource(R.drawable.ic_action_search);
        }
    }

    protected void updateSearch() {

        // Single quotes are stripped only from the copy given to RadioList. For example, "girl's"
        // is stored as "girls", while searchFilter keeps the quote.
        RadioList.getInstance().setSearchText(searchFilter.replaceAll("'", ""));
        // When hidden, RadioList is still updated but nothing is redrawn and no toast is shown.
        if (isVisible()) {
            updateAdapters();
            if (!searchFilter.equalsIgnoreCase("")) {
                // Reports the size of RadioList.getList() after the new search text was set.
                Toast.makeText(getActivity(), getString(R.string.found) + " " + RadioList.getInstance().getList().size(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Field initializers run when the fragment is constructed, so this listener is already set
     * when onFragmentReady passes it to RadioHelper. Each handler expects getChannel to return a
     * channel for the id it receives.
     */
    RadioEventsListener radioEventsListener = new RadioEventsListener() {

        @Override
        public void onLastStatus(boolean playing, int id, int bitrate, String status, String station) {
            currentChannel = RadioList.getInstance().getChannel(id);
            // Syncs the adapter with whatever RadioHelper reports as the last status.
            stationsAdapter.setPlaying(playing, currentChannel.id);
        }

        @Override
        public void onSongInfo(int id, String artist, String songtitle) {
        }

        @Override
        public void onBufferStatus(int id) {
        }

        @Override
        public void onStartConnecting(int id, String status) {
            currentChannel = RadioList.getInstance().getChannel(id);
            stationsAdapter.setConnecting(currentChannel.id);
        }

        @Override
        public void onStartPlayback(int id, int bitrate, String status) {
            currentChannel = RadioList.getInstance().getChannel(id);
            stationsAdapter.setPlaying(true, currentChannel.id);
        }

        @Override
        public void onStopPlayback(int id, String status, boolean onError) {
            // Clears the playing mark by passing 0 instead of a channel id.
            stationsAdapter.setPlaying(false, 0);
        }

        @Override
        public void onBuffering(int percent) {
        }
    };

}
