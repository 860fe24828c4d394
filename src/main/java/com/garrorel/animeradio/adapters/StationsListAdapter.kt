/*
 * Fills an expandable list with RadioList's groups and their stations. They are read from
 * RadioList on every call, so counts and rows follow its current groups. Two station ids mark
 * state: playingId bolds a station and shows its playing icon, and loadingId shows its progress
 * bar. setPlaying and setLoading each set one of them, clear the other, then redraw. Taps on a
 * favourite star go to the ChannelClickListener.
 */
package com.garrorel.animeradio.adapters

import android.content.Context
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.ImageView
import android.widget.TextView
import com.garrorel.animeradio.R
import com.garrorel.animeradio.data.GroupItem
import com.garrorel.animeradio.data.RadioChannel
import com.garrorel.animeradio.data.RadioList

/**
 * The station list: RadioList's groups with their stations. A station row shows its name, format
 * and favourite star, and marks the station that plays or loads.
 */
open class StationsListAdapter(
    context: Context?,
    private val options: Options,
    private val listener: ChannelClickListener
) : BaseExpandableListAdapter() {

    /** showBitrate: the format and bitrate under the station name. */
    class Options(@JvmField val showBitrate: Boolean)

    private val inflater = LayoutInflater.from(context)
    private val radioList = RadioList.getInstance()
    /**
     * -1 means no station; getChildView compares these with RadioChannel.id.
     */
    var playingId = -1
        private set
    var loadingId = -1
        private set

    /**
     * Example: setLoading(7) then setPlaying(true, 7) leaves playingId 7 and loadingId -1.
     * setPlaying(false, 7) clears both, whatever id is passed.
     */
    fun setPlaying(playing: Boolean, channelId: Int) {
        playingId = if (playing) channelId else -1
        loadingId = -1
        notifyDataSetChanged()
    }

    fun setLoading(channelId: Int) {
        loadingId = channelId
        playingId = -1
        notifyDataSetChanged()
    }

    fun getChannelAt(groupPosition: Int, childPosition: Int) = getChild(groupPosition, childPosition)

    override fun getGroupCount() = radioList.groups.size

    override fun getChildrenCount(groupPosition: Int) = radioList.groups[groupPosition].channels.size

    override fun getGroup(groupPosition: Int): GroupItem = radioList.groups[groupPosition]

    override fun getChild(groupPosition: Int, childPosition: Int): RadioChannel =
        radioList.groups[groupPosition].channels[childPosition]

    override fun getGroupId(groupPosition: Int) = groupPosition.toLong()

    /**
     * Ids based on position repeat across groups and shift when the list changes, hence
     * hasStableIds false; StationsAdapter swaps in station ids.
     */
    override fun getChildId(groupPosition: Int, childPosition: Int) = childPosition.toLong()

    override fun hasStableIds() = false

    override fun isChildSelectable(groupPosition: Int, childPosition: Int) = true

    override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup): View {
        val view = convertView ?: inflater.inflate(R.layout.list_group_item, parent, false)
        val group = getGroup(groupPosition)
        view.findViewById<TextView>(R.id.tvGroupName).text = group.name
        view.findViewById<TextView>(R.id.tvGroupCount).text = group.channels.size.toString()
        return view
    }

    override fun getChildView(groupPosition: Int, childPosition: Int, isLastChild: Boolean, convertView: View?, parent: ViewGroup): View {
        val view = convertView ?: inflater.inflate(R.layout.list_station_item, parent, false)
        val channel = getChild(groupPosition, childPosition)
        val name = view.findViewById<TextView>(R.id.tvStationName)
        name.text = channel.name
        name.setTypeface(null, if (channel.id == playingId) Typeface.BOLD else Typeface.NORMAL)
        val info = view.findViewById<TextView>(R.id.tvStationInfo)
        // The format line shows only when the option is on and the station is not custom. Its text
        // is set either way: type MP3 with bitrate 128 gives "MP3 128".
        info.visibility = if (options.showBitrate && !channel.isCustom) View.VISIBLE else View.GONE
        info.text = "${channel.type} ${channel.bitrate}"
        view.findViewById<View>(R.id.pbLoading).visibility = if (channel.id == loadingId) View.VISIBLE else View.GONE
        view.findViewById<View>(R.id.ivPlaying).visibility = if (channel.id == playingId) View.VISIBLE else View.GONE
        val favorite = view.findViewById<ImageView>(R.id.ivFavorite)
        favorite.setImageResource(if (channel.isFavorite) R.drawable.favorite_track else R.drawable.ic_action_favorite_outline)
        favorite.contentDescription = view.context.getString(if (channel.isFavorite) R.string.remove_from_favorites else R.string.add_to_favorites)
        // The listener gets the opposite of the current flag. The adapter changes nothing itself,
        // so the star redraws only after the flag is changed and the list is notified.
        favorite.setOnClickListener { listener.onFavoriteChanged(channel, !channel.isFavorite) }
        return view
    }
}
