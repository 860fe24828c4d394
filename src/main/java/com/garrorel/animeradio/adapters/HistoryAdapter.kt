package com.garrorel.animeradio.adapters

import android.content.Context
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.garrorel.animeradio.R
import com.garrorel.animeradio.data.HistoryItem
import com.garrorel.animeradio.data.RadioList
import radio.text.TrackTitleFormatter

/** The song history; the star marks a song favourite, and favourites are kept when history is cleared. */
class HistoryAdapter(private val context: Context, history: List<HistoryItem>) : BaseAdapter() {

    /** Its own copy: RadioList empties its list when a song is recorded; this one changes only with a notify. */
    private val items = ArrayList(history)

    override fun getCount() = items.size

    override fun getItem(position: Int) = items[position]

    override fun getItemId(position: Int) = items[position].id.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView ?: LayoutInflater.from(context).inflate(R.layout.list_history_item, parent, false)
        val item = items[position]
        view.findViewById<TextView>(R.id.tvTrack).text = TrackTitleFormatter.format(item.artist, item.track)
        view.findViewById<TextView>(R.id.tvTime).text = DateFormat.getTimeFormat(context).format(item.time)
        val favorite = view.findViewById<ImageView>(R.id.ivFavorite)
        favorite.setImageResource(if (item.isFavorite) R.drawable.favorite_track else R.drawable.ic_action_favorite_outline)
        favorite.setOnClickListener {
            RadioList.getInstance().setHistoryItemFavorite(item, !item.isFavorite)
            items.clear()
            items.addAll(RadioList.getInstance().history) // refilled, favourites first
            notifyDataSetChanged()
        }
        return view
    }
}
