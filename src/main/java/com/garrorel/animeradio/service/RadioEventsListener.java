package com.garrorel.animeradio.service;

/** What the older station screen hears from the playback service, through RadioHelper. */
public interface RadioEventsListener {
    void onLastStatus(boolean playing, int id, int bitrate, String status, String station);

    void onSongInfo(int id, String artist, String songtitle);

    void onBufferStatus(int id);

    void onStartConnecting(int id, String status);

    void onStartPlayback(int id, int bitrate, String status);

    void onStopPlayback(int id, String status, boolean onError);

    void onBuffering(int percent);
}
