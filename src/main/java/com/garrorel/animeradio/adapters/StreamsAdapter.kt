/*
 * Lists streams as two-line rows in the platform's simple_list_item_2 layout, with the name above
 * the URL.
 */
package com.garrorel.animeradio.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/** Streams found in a playlist: each row shows the name and the stream URL. */
class StreamsAdapter(private val names: List<String>, private val streams: List<String>) :
    RecyclerView.Adapter<StreamsAdapter.Holder>() {

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * text1 and text2 are the two text views that platform layout defines.
         */
        val name: TextView = view.findViewById(android.R.id.text1)
        val stream: TextView = view.findViewById(android.R.id.text2)
    }

    /**
     * The count comes from streams, and names is read at the same position, so names needs at
     * least as many entries.
     */
    override fun getItemCount() = streams.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(android.R.layout.simple_list_item_2, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.name.text = names[position]
        holder.stream.text = streams[position]
    }
}
