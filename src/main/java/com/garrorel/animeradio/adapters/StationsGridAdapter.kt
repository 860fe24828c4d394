/*
 * Shows stations as a grid of logos with names. Each bind reads the station at that position from
 * the list held here. It then either draws a generated icon or has the image loader fetch the logo
 * into the reused view.
 */
package com.garrorel.animeradio.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garrorel.animeradio.MyApp
import com.garrorel.animeradio.R
import com.garrorel.animeradio.data.RadioList
import com.nostra13.universalimageloader.core.ImageLoader
import radio.utils.BitmapUtils

/** The stations RadioList lists now (search and group filter applied), as logos with their names. */
class StationsGridAdapter : RecyclerView.Adapter<StationsGridAdapter.Holder>() {

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val logo: ImageView = view.findViewById(R.id.ivLogo)
        val name: TextView = view.findViewById(R.id.tvStationName)
    }

    /**
     * This is the list object returned when the adapter is built. It sees later changes to that
     * object's contents, but not a different list that RadioList later puts in its place, unlike
     * the dock adapter, which reads RadioList on every call.
     */
    private val stations = RadioList.getInstance().list

    override fun getItemCount() = stations.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_station_grid, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val channel = stations[position]
        holder.name.text = channel.name
        // A null or empty logo address gets the icon drawn by BitmapUtils instead of a network
        // load.
        if (channel.logo.isNullOrEmpty()) holder.logo.setImageBitmap(BitmapUtils.getChannelIcon(channel, 0))
        else ImageLoader.getInstance().displayImage(channel.logo, holder.logo, MyApp.getInstance().displayOptions)
    }
}
