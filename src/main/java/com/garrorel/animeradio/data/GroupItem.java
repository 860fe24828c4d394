/*
 * A station group from the playlist JSON: its name, member station ids and display flags.
 */
package com.garrorel.animeradio.data;

import java.util.ArrayList;

public class GroupItem {

    public String name;
    public int[] stationsIds = new int[0];
    public boolean defaultExpanded;
    public boolean isVisible = true;
    /**
     * This field is transient, so it is not serialised with the group, and it starts empty.
     */
    public transient ArrayList<RadioChannel> channels = new ArrayList<>();

    public GroupItem() {
    }

    public GroupItem(String name, boolean isVisible, boolean defaultExpanded) {
        this.name = name;
        this.isVisible = isVisible;
        this.defaultExpanded = defaultExpanded;
    }
}
