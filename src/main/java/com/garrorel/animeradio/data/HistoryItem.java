/*
 * One played song, stored as a row of the history table. The database assigns the id on insert.
 */
package com.garrorel.animeradio.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "history")
public class HistoryItem {

    @DatabaseField(generatedId = true)
    public int id;
    @DatabaseField
    public String artist;
    @DatabaseField
    public String track;
    @DatabaseField
    public int channelId;
    /**
     * Milliseconds since the epoch, as HistoryAdapter formats it. The index serves lookups and
     * ordering by time.
     */
    @DatabaseField(index = true)
    public long time;
    @DatabaseField
    public boolean isFavorite;

    public HistoryItem() {
    }

    public HistoryItem(String artist, String track, int channelId, long time, boolean isFavorite) {
        this.artist = artist;
        this.track = track;
        this.channelId = channelId;
        this.time = time;
        this.isFavorite = isFavorite;
    }
}
