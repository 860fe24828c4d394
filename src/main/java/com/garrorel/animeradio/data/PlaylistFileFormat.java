/*
 * The top level of a playlist file's JSON: stations, groups and playlist options.
 */
package com.garrorel.animeradio.data;

import java.util.ArrayList;

/** The JSON inside playlist.plfs. */
public class PlaylistFileFormat {

    public RadioChannel[] stations;
    public ArrayList<GroupItem> groups;
    public PlaylistConfig config;
}
