/*
 * Receives a station row's tap, its long press and its favourite-star toggle, with the star's new
 * state.
 */
package com.garrorel.animeradio.adapters

import android.view.View
import com.garrorel.animeradio.data.RadioChannel

interface ChannelClickListener {
    fun onClick(view: View, item: RadioChannel)

    fun onLongClick(view: View, item: RadioChannel)

    fun onFavoriteChanged(item: RadioChannel, isFavorite: Boolean)
}
