package com.garrorel.animeradio.providers;

import androidx.core.content.FileProvider;

/**
 * Shares exported playlists; the manifest binds it to the path rules in R.xml.provider_paths.
 */
public final class PlaylistProvider
extends FileProvider { 

    public PlaylistProvider()
    { 
        super();
    }
}
