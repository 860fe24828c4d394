package com.garrorel.animeradio.data;

public class PlaylistConfig {

    /** Stations of no group are listed before the playlist's groups. */
    public boolean stationsBeforeGroups;
}
