/*
 * Shows the radio stations as an expandable list of groups, backed by the shared RadioList
 * singleton that holds stations, favorites, groups and the search text. setupList builds the
 * adapter and wires clicks, long presses and D-pad keys. Taps play a channel, long presses open a
 * context menu, and favorite toggles go through channelClickListener. Search input is written into
 * radioList.searchText and the adapter is then invalidated. Player status callbacks from
 * EqualizerController mark the playing or loading channel in the adapter. Expanded groups, the
 * search filter and the scroll position are saved to and restored from the fragment's Bundle.
 */
package com.garrorel.animeradio.ui.fragments

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ExpandableListView
import android.widget.ImageView
import android.widget.Toast

import androidx.appcompat.widget.SearchView
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment

import radio.playback.PlayState as PlaybackState
import player.PlayerStatusListener

import butterknife.BindView

import events.MessageEvent
import events.ScrollToStationEvent

import com.google.android.gms.cast.framework.CastButtonFactory
import com.garrorel.animeradio.adapters.ChannelClickListener
import com.garrorel.animeradio.adapters.StationsListAdapter
import com.garrorel.animeradio.data.GroupItem
import com.garrorel.animeradio.data.RadioChannel
import com.garrorel.animeradio.data.RadioList
import com.garrorel.animeradio.R
import com.garrorel.animeradio.service.EqualizerController
import radio.playback.PlayerStatus
import com.garrorel.animeradio.ui.dialogs.EditStationDialog
import com.garrorel.animeradio.ui.dialogs.SleepTimeDialog
import com.garrorel.animeradio.ui.dialogs.StationFilterDialog


import it.sephiroth.android.library.tooltip.Tooltip

import base.BaseMenuFragment

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import radio.util.IntentUtils as AppUtils
import radio.logs.Logs as DebugLog
import utils.MenuHelper
import utils.TooltipHelper

import radio.preferences.PreferencesHolder as AppPrefs

import com.garrorel.animeradio.R.string as StringIds
import com.garrorel.animeradio.R.id as ViewIdentifiers

class StationsListFragment : BaseMenuFragment() {
    private var searchView: SearchView? = null
    /**
     * Shared singleton, so favorites, filters and the search text set here are seen by every other
     * user of RadioList.
     */
    private val radioList = RadioList.getInstance()
    private var stationsAdapter: StationsListAdapter? = null
    private var playerController: EqualizerController? = null

    @JvmField
    @BindView(ViewIdentifiers.lvChannels)
    var lvChannels: ExpandableListView? = null

    /**
     * Raw query as typed, apostrophes included; radioList.searchText gets the stripped copy, and
     * this value is the one saved to state.
     */
    private var searchText = ""

    /**
     * Single entry point for user actions on a channel, used both by the adapter and by the list's
     * own click and long-press listeners in setupList.
     */
    private val channelClickListener = object : ChannelClickListener {
        override fun onClick(view: View, item: RadioChannel) {
            playChannel(item)
        }

        override fun onLongClick(view: View, item: RadioChannel) {
            showChannelMenu(view, item)
        }

        override fun onFavoriteChanged(item: RadioChannel, isFavorite: Boolean) {

            if (isFavorite) {
                addFavorite(item)
            } else {
                removeFavorite(item)
            }
        }

    }

    /**
     * Expands every group whose defaultExpanded flag is set; if none has the flag, it expands all
     * groups so the list never opens fully collapsed.
     */
    private fun expandDefaultGroups() {
        var hasDefaultGroups = false
        for (i in 0 until stationsAdapter!!.groupCount) {
            val group = stationsAdapter!!.getGroup(i) as GroupItem
            if (group.defaultExpanded) {
                lvChannels!!.expandGroup(i)
                hasDefaultGroups = true
            }
        }
        if (!hasDefaultGroups) {
            for (i in 0 until stationsAdapter!!.groupCount) {
                lvChannels!!.expandGroup(i)
            }
        }
    }

    /**
     * With no custom channels, it only shows a toast. Otherwise it writes them as "<appName>
     * stations.pls" into the cache directory and offers the file through a chooser. The file is
     * exposed via FileProvider under the authority packageName + ".fileprovider" with the playlist
     * MIME type. Any failure is only printed to the log, with no message to the user.
     */
    private fun exportStations() {
        if (radioList.customChannels.size == 0) {
            Toast.makeText(context,
                    StringIds.noCustomStations, Toast.LENGTH_SHORT).show()
            return
        }
        val sendIntent = Intent()
        sendIntent.action = Intent.ACTION_SEND
        try {
            val f = radioList.exportCustomStations(getString(StringIds.appName) + " stations" + ".pls",
                    requireContext().cacheDir.path)
            sendIntent.putExtra(Intent.EXTRA_STREAM,
                    FileProvider.getUriForFile(
                    requireContext(),
                    requireContext().packageName + ".fileprovider",
                f))
            sendIntent.type = "audio/x-scpls"
            startActivity(Intent.createChooser(sendIntent, null))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun playChannel(channel: RadioChannel) {
        mainActivity.playChannel(channel)
    }

    /**
     * Remembers which groups were expanded, refreshes the adapter, collapses everything, then
     * re-expands each remembered index shifted up by one. This assumes one new group now sits
     * ahead of the old ones. For example, groups 0 and 2 expanded before come back as 1 and 3.
     * Shifted indices past the new group count are dropped.
     */
    private fun refreshGroupsAfterAdd() {
        val expandedGroups = ArrayList<Int>()
        for (i in 0 until stationsAdapter!!.groupCount) {
            if (lvChannels!!.isGroupExpanded(i)) {
                expandedGroups.add(i)
            }
        }
        stationsAdapter!!.notifyDataSetChanged()
        for (i in 0 until stationsAdapter!!.groupCount) {
            lvChannels!!.collapseGroup(i)
        }
        for (groupIndex in expandedGroups) {
            if (groupIndex + 1 < stationsAdapter!!.groupCount) {
                lvChannels!!.expandGroup(groupIndex + 1)
            }
        }
    }

    /**
     * Counterpart of refreshGroupsAfterAdd: it scans indices starting at 1, so group 0 is never
     * remembered. Each remembered expanded group is re-expanded one position lower, so groups 1
     * and 3 come back as 0 and 2.
     */
    private fun refreshGroupsAfterRemove() {
        val expandedGroups = ArrayList<Int>()
        for (i in 1 until stationsAdapter!!.groupCount + 1) {
            if (lvChannels!!.isGroupExpanded(i)) {
                expandedGroups.add(i)
            }
        }
        stationsAdapter!!.notifyDataSetChanged()
        for (i in 0 until stationsAdapter!!.groupCount) {
            lvChannels!!.collapseGroup(i)
        }
        for (groupIndex in expandedGroups) {
            lvChannels!!.expandGroup(groupIndex - 1)
        }
    }

    /**
     * The dialog edits radioList.stationGroups; filterListener then persists the change and
     * rebuilds the list.
     */
    private fun showStationFilter() {
        StationFilterDialog(context,
                radioList.stationGroups,
        filterListener).show()
    }

    /**
     * Called with false when the fragment becomes ready and with true when a MessageEvent arrives.
     */
    private fun showTooltip(show: Boolean) {
        TooltipHelper.show(
                context,
                300,
                lvChannels,
                getString(StringIds.stationsListTooltip),
                Tooltip.Gravity.CENTER,
                show)
    }

    /**
     * notifyDataSetInvalidated makes the list treat its data as no longer valid, unlike
     * notifyAdapterChanged, which only signals changed content.
     */
    private fun invalidateAdapter() {
        stationsAdapter!!.notifyDataSetInvalidated()
    }

    fun notifyAdapterChanged() {
        stationsAdapter!!.notifyDataSetChanged()
    }

    private fun initPlaceholder() {
    }

    /**
     * Must run after view binding, because it dereferences lvChannels with !!.
     */
    private fun setupList() {
        // toolbar
        initToolbar()
        // services
        initServices()
        // placeholder
        initPlaceholder()
        // search filter
        if (TextUtils.isEmpty(searchText)) {
            // Falls back to the search text stored in RadioList, so an active filter survives a
            // fragment rebuild when no saved state supplied one.
            searchText = radioList.searchText
        }
        // stations
        mainActivity.refreshStations()
        // adapter
        stationsAdapter = StationsListAdapter(
                context,
                AppPrefs.getAdapterOptions(),
            channelClickListener)
        // Stations are refreshed before the adapter is created, so the first layout already sees
        // current data.
        lvChannels!!.setAdapter(stationsAdapter)
        // D-pad left collapses the group of the selected item
        lvChannels!!.setOnKeyListener { v, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                DebugLog.log("StationsListFragment", "Selected", lvChannels!!.selectedItem)
                if (lvChannels!!.selectedItem is GroupItem) {
                    val lp = radioList.groups.indexOf(lvChannels!!.selectedItem as GroupItem)
                    lvChannels!!.collapseGroup(lp)
                    lvChannels!!.setSelectedGroup(lp)
                }
                if (lvChannels!!.selectedItem is RadioChannel) {
                    val lp = radioList.groups.indexOf(
                        radioList.getGroup(lvChannels!!.selectedItem as RadioChannel))
                    lvChannels!!.collapseGroup(lp)
                    lvChannels!!.setSelectedGroup(lp)

                }
                return@setOnKeyListener true
            }
            false
        }

        // Ignored while the fragment is detached, yet still reports the click as handled.
        lvChannels!!.setOnChildClickListener { _, v, groupPosition, childPosition, _ ->
            if (isAdded) {
                val chan = stationsAdapter!!.getChild(groupPosition, childPosition) as RadioChannel
                channelClickListener.onClick(v, chan)
            }
            true
        }
        lvChannels!!.setOnItemLongClickListener { _, v, _, id ->
            if (!isAdded) {
                return@setOnItemLongClickListener false
            }
            // The id is treated as an ExpandableListView packed position. Only child rows open the
            // channel menu; long presses on group headers return false.
            val packedPosition = id
            val type = ExpandableListView.getPackedPositionType(packedPosition)
            if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
                channelClickListener.onLongClick(v,
                        stationsAdapter!!.getChannelAt(ExpandableListView.getPackedPositionGroup(packedPosition),
                                ExpandableListView.getPackedPositionChild(packedPosition)))
                return@setOnItemLongClickListener true
            }
            false
        }
        expandDefaultGroups()
    }

    /**
     * The group refresh runs only when a non-custom channel becomes the first favorite; every
     * other case just redraws the list.
     */
    protected fun addFavorite(channel: RadioChannel) {
        radioList.setChannelFavorite(channel.id, true)
        if (!channel.isCustom && radioList.favorites.size == 1) {
            refreshGroupsAfterAdd()
        } else {
            stationsAdapter!!.notifyDataSetChanged()
        }
    }

    /**
     * Mirror of addFavorite: the group refresh runs only when removing a non-custom channel leaves
     * zero favorites.
     */
    protected fun removeFavorite(channel: RadioChannel) {
        radioList.setChannelFavorite(channel.id, false)
        if (!channel.isCustom && radioList.favorites.size == 0) {
            refreshGroupsAfterRemove()
        } else {
            stationsAdapter!!.notifyDataSetChanged()
        }
    }

    protected fun shareStation(stationName: String?) {
        val context = this.context
        val withStation = Regex("@station@")
            .replace(getString(StringIds.shareStationText), Regex.escapeReplacement(stationName!!))
        val withLink = Regex("@link@").replace(withStation, AppUtils.getAppLink())
        AppUtils.shareText(context,
            Regex("@appname@").replace(withLink, getString(StringIds.appName)))
    }

    /**
     * The channel is removed only on the positive button; the negative button has no listener and
     * just dismisses.
     */
    protected fun confirmDeleteChannel(station: RadioChannel) {
        AlertDialog.Builder(context)
            .setTitle(station.name)
            .setMessage(StringIds.deleteStationQuestion)
            .setPositiveButton(android.R.string.yes) { _, _ ->
                radioList.removeChannel(station)
                stationsAdapter!!.notifyDataSetChanged()
            }
            .setNegativeButton(android.R.string.no, null)
            .show()
    }

    /**
     * Only custom channels get Edit and Delete, and only built-in ones get Share and Open site.
     * Add or Remove favorite is chosen from the channel's current flag. Every clicked item reports
     * true.
     */
    fun showChannelMenu(view: View, channel: RadioChannel) {
        MenuHelper.instance.show(
                view,
                channel.name,
            R.menu.station_context,
            { menu ->
                menu.findItem(ViewIdentifiers.menuEditStation)?.isVisible = channel.isCustom
                menu.findItem(ViewIdentifiers.menuShareStation)?.isVisible = !channel.isCustom
                menu.findItem(ViewIdentifiers.menuOpenSite)?.isVisible = !channel.isCustom
                menu.findItem(ViewIdentifiers.menuAddFavorite)?.isVisible = !channel.isFavorite
                menu.findItem(ViewIdentifiers.menuRemoveFavorite)?.isVisible = channel.isFavorite
                menu.findItem(ViewIdentifiers.menuDeleteStation)?.isVisible = channel.isCustom
            },
            { menuItem ->
                when (menuItem.itemId) {
                    ViewIdentifiers.menuEditStation -> {
                        EditStationDialog
                            .newInstance(channel, this)
                            .show(parentFragmentManager, "EditStationDialog")
                    }
                    ViewIdentifiers.menuShareStation -> {
                        shareStation(channel.name)
                    }
                    ViewIdentifiers.menuOpenSite -> {
                        AppUtils.openUrl(context, channel.site)
                    }
                    ViewIdentifiers.menuAddFavorite -> {
                        addFavorite(channel)
                    }
                    ViewIdentifiers.menuRemoveFavorite -> {
                        removeFavorite(channel)
                    }
                    ViewIdentifiers.menuDeleteStation -> {
                        confirmDeleteChannel(channel)
                    }
                }
                true
            }
        )
    }

    /**
     * Apostrophes are stripped before the text is handed to RadioList; for example, "Lain's"
     * becomes "Lains". The redraw and the match-count toast run only while the fragment is added.
     * No toast is shown for an empty filter.
     */
    protected fun applySearchFilter() {
        radioList.searchText = Regex("'").replace(searchText, "")
        if (isAdded) {
            invalidateAdapter()
            if (!searchText.equals("", ignoreCase = true)) {
                Toast.makeText(context,
                    getString(StringIds.stationsFound) + " " + radioList.list.size, Toast.LENGTH_SHORT).show()

            }
        }
    }

    /**
     * Returns the one Bundle instance held in the companion, shared by every instance of this
     * fragment.
     */
    override val defaultArgs: Bundle
        get() = defaultBundle

    override fun getLayoutResId(): Int = R.layout.fragment_stations_list

    /**
     * The controller is created and enabled before setupList, and its status listener writes into
     * stationsAdapter.
     */
    override fun onFragmentReady(savedInstanceState: Bundle?) {
        playerController = EqualizerController(context,
        playerStatusListener).also {
            it.setEnabled(true)
        }
        setupList()
        showTooltip(false)
    }

    /**
     * Releases the controller created in onFragmentReady.
     */
    override fun onViewDestroyed() {
        playerController!!.release()
    }

    /**
     * The search text is read here, and setupList keeps it when it is non-empty. Groups are
     * expanded by their saved index. The saved first visible row is restored only when the
     * expanded-groups array exists.
     */
    override fun restoreState(savedInstanceState: Bundle) {
        val expandedGroups = savedInstanceState.getBooleanArray("outstate:expanded_groups")
        searchText = savedInstanceState.getString("outstate:search_filter", "")
        if (expandedGroups != null) {
            expandedGroups.indices.forEach { i ->
                if (expandedGroups[i]) {
                    lvChannels!!.expandGroup(i)
                }
            }
            lvChannels!!.setSelection(savedInstanceState.getInt("outstate:first_item", 0))
        }
    }

    /**
     * The array is sized from the current group count, so restoreState expands groups by index
     * against whatever groups exist at that time.
     */
    override fun saveState(outState: Bundle) {
        outState.putString("outstate:search_filter", searchText)
        if (lvChannels != null) {
            val expandedGroups = BooleanArray(stationsAdapter!!.groupCount)
            for (i in expandedGroups.indices) {
                expandedGroups[i] = lvChannels!!.isGroupExpanded(i)
            }
            outState.putBooleanArray("outstate:expanded_groups", expandedGroups)
            outState.putInt("outstate:first_item", lvChannels!!.firstVisiblePosition)
        }
    }

    override fun getMenuResId() = R.menu.stations_list

    /**
     * Wires the SearchView and the optional cast button each time the options menu is built.
     */
    override fun setupSearchMenu(menu: Menu) {
        val menuSearchItem = menu.findItem(ViewIdentifiers.actionSearch)
        searchView = menuSearchItem.actionView as SearchView?
        if (searchView != null) {
            searchView!!.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                // Submitting applies any query, even one or two characters long.
                override fun onQueryTextSubmit(query: String): Boolean {
                    searchText = query
                    applySearchFilter()
                    return true
                }

                override fun onQueryTextChange(searchString: String): Boolean {
                    // Queries shorter than two characters clear the filter, so typing a single
                    // letter still shows every station.
                    if (searchString.length >= 2) {
                        searchText = searchString
                        applySearchFilter()
                    } else {
                        searchText = ""
                        applySearchFilter()
                    }
                    return true
                }
            })
            // Returning false lets the SearchView carry out its normal close after the filter is
            // cleared.
            searchView!!.setOnCloseListener {
                searchText = ""
                applySearchFilter()
                false
            }
            // Reopens the search field with the restored query without submitting it. Focus is
            // then cleared so the keyboard does not pop up.
            if (!TextUtils.isEmpty(searchText)) {
                searchView!!.isIconified = false
                searchView!!.setQuery(searchText, false)
                searchView!!.clearFocus()
            }
            // Clearing the query fires onQueryTextChange with "", which resets the filter. The
            // field stays open, unlike the default close button.
            searchView!!.findViewById<View>(R.id.search_close_btn).setOnClickListener {
                searchView!!.setQuery("", false)
                searchView!!.clearFocus()

            }
            val searchClose = searchView!!.findViewById<ImageView>(R.id.search_button)
            searchClose.setImageResource(R.drawable.ic_action_search)
        }

        // chromecast
        if (!AppPrefs.prefs
                        .getBoolean("pref_disable_chromecast", false)) {
            // The cast button is added unless the pref_disable_chromecast preference is true.
            CastButtonFactory.setUpMediaRouteButton(requireContext(),
                    menu,
                ViewIdentifiers.mediaRouteMenuItem)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        // A blank RadioChannel opens the edit dialog in add mode. Unmatched ids fall through to
        // false so other handlers can process them.
        if (id == ViewIdentifiers.actionAddStation) {
            EditStationDialog
                .newInstance(RadioChannel(), this)
                .show(parentFragmentManager, "EditStationDialog")
            return true
        }
        if (id == ViewIdentifiers.actionFilter) {
            showStationFilter()
            return true
        }
        if (id == ViewIdentifiers.actionSettings) {
            openFragment(SettingsFragment(), true)
            return true
        }
        if (id == ViewIdentifiers.actionSleepTimer) {
            SleepTimeDialog.newInstance().show(childFragmentManager, "SleepTimeDialog")
            return true
        }
        if (id == ViewIdentifiers.actionExport) {
            exportStations()
            return true
        }
        if (id == ViewIdentifiers.actionHistory) {
            openFragment(HistoryFragment.newInstance(), true)
            return true
        }
        return false
    }

    /**
     * Persists the group choices, drops RadioList's cached data, then invalidates the adapter so
     * the list rebuilds.
     */
    private val filterListener = DialogInterface.OnClickListener { _, _ ->
        radioList.save()
        radioList.invalidateCache()
        invalidateAdapter()
    }

    /**
     * PLAY and DUCKED mark the channel as playing, and PAUSED and STOPPED clear that mark.
     * CONNECTING and BUFFERING show it as loading, and any other state is ignored.
     */
    private val playerStatusListener = PlayerStatusListener { status: PlayerStatus ->
        val state = status.state
        val radioChannel = status.channelId
        when(state) {
            PlaybackState.PLAY, PlaybackState.DUCKED -> {
                stationsAdapter!!.setPlaying(true, radioChannel)
            }
            PlaybackState.PAUSED, PlaybackState.STOPPED -> {
                stationsAdapter!!.setPlaying(false, radioChannel)
            }
            PlaybackState.CONNECTING, PlaybackState.BUFFERING -> {
                stationsAdapter!!.setLoading(radioChannel)
            }
            else -> {
            }
        }
    }

    /**
     * EventBus delivers this on the main thread; the tooltip is shown only while the fragment is
     * attached.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: MessageEvent?) {
        if (isAdded) {
            showTooltip(true)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onScrollToStationEvent(event: ScrollToStationEvent?) {
    }

    companion object {
        private val defaultBundle = Bundle()

        fun newInstance(): Fragment {
            return StationsListFragment()
        }
    }
}
