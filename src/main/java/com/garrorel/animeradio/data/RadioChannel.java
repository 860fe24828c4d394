/*
 * A station, either read from the playlist JSON or added by the user. Its group link is transient
 * and so is not serialised with it. bitrate starts empty rather than null.
 */
package com.garrorel.animeradio.data;

public class RadioChannel {

    public int id;
    public String name;
    public String stream;
    public String type;
    public String bitrate = "";
    public String logo;
    public String site;
    public boolean enabled = true;
    public boolean isFavorite;
    public boolean isCustom;
    public transient GroupItem group;

    public RadioChannel() {
    }

    /** A custom station. */
    public RadioChannel(int id, String name, String stream, String type, GroupItem group) {
        this.id = id;
        this.name = name;
        this.stream = stream;
        this.type = type;
        this.group = group;
        this.isCustom = true;
    }
}
