package com.garrorel.animeradio.adapters

import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garrorel.animeradio.MyApp
import com.garrorel.animeradio.R
import com.garrorel.animeradio.data.RadioChannel
import com.garrorel.animeradio.data.RadioList
import com.nostra13.universalimageloader.core.ImageLoader
import radio.utils.BitmapUtils

/**
 * The dock's carousel: a card with the logo and name of each station, in RadioList's list order as
 * it is now (the screen plays and centres by position in it).
 */
class StationsDockAdapter : RecyclerView.Adapter<StationsDockAdapter.ViewHolder>() {

    private val stations: List<RadioChannel> get() = RadioList.getInstance().list

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_dock_station, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) = holder.bind(stations[position])

    override fun getItemCount() = stations.size

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val ivLogo: ImageView = view.findViewById(R.id.ivLogo)
        private val tvName: TextView = view.findViewById(R.id.tvName)
        private var station: RadioChannel? = null

        fun bind(station: RadioChannel) {
            this.station = station
            tvName.text = station.name
            resetImage()
        }

        /** Shows this bitmap instead of the station's logo. */
        fun setImage(bitmap: Bitmap) = ivLogo.setImageBitmap(bitmap)

        /** Shows the station's logo: loaded from its address, or the station's icon. */
        fun resetImage() {
            val station = station ?: return
            if (station.logo.isNullOrEmpty()) ivLogo.setImageBitmap(BitmapUtils.getChannelIcon(station, 0))
            else ImageLoader.getInstance().displayImage(station.logo, ivLogo, MyApp.getInstance().displayOptions)
        }
    }
}
