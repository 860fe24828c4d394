package com.garrorel.animeradio.adapters

import android.content.Context
import android.view.View
import com.garrorel.animeradio.data.RadioChannel
import com.garrorel.animeradio.data.RadioList
import radio.preferences.PreferencesHolder

/**
 * The station list as the older station screen uses it: its child ids are the station ids, and
 * invalidating it rebuilds the groups from RadioList (search text and shown groups).
 */
class StationsAdapter(context: Context?, favoriteListener: ChannelSetFavoriteListener) :
    StationsListAdapter(context, PreferencesHolder.getAdapterOptions(), object : ChannelClickListener {
        override fun onClick(view: View, item: RadioChannel) {}

        override fun onLongClick(view: View, item: RadioChannel) {}

        override fun onFavoriteChanged(item: RadioChannel, isFavorite: Boolean) = favoriteListener.setFavorite(item, isFavorite)
    }) {

    override fun getChildId(groupPosition: Int, childPosition: Int) = getChild(groupPosition, childPosition).id.toLong()

    fun getChildById(id: Int): RadioChannel = RadioList.getInstance().getChannel(id)

    fun setConnecting(channelId: Int) = setLoading(channelId)

    override fun notifyDataSetInvalidated() {
        RadioList.getInstance().invalidateCache()
        super.notifyDataSetInvalidated()
    }
}
