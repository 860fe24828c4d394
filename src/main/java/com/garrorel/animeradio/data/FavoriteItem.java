/*
 * A row of the favorites table; the station id is its key, so each station appears at most once.
 */
package com.garrorel.animeradio.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "favorites")
public class FavoriteItem {

    @DatabaseField(id = true)
    public int channelId;

    public FavoriteItem() {
    }

    public FavoriteItem(int channelId) {
        this.channelId = channelId;
    }
}
