package com.garrorel.animeradio.adapters;

import com.garrorel.animeradio.data.RadioChannel;

/** Told when a station's favourite star is tapped in the older station screen. */
public interface ChannelSetFavoriteListener {
    void setFavorite(RadioChannel station, boolean isFav);
}
