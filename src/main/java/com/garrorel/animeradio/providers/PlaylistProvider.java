package com.garrorel.animeradio.providers;

import com.garrorel.animeradio.R;

import radio.f0.j;

/**
 * Binds this provider to the path rules in R.xml.provider_paths.
 */
public final class PlaylistProvider
extends j { 

    public PlaylistProvider()
    { 
        super(R.xml.provider_paths);
    }
}
