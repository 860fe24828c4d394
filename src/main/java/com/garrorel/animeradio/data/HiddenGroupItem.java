/*
 * A row of the hidden_groups table; the group name is its key, so each name appears once.
 */
package com.garrorel.animeradio.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "hidden_groups")
public class HiddenGroupItem {

    @DatabaseField(id = true)
    public String name;

    public HiddenGroupItem() {
    }

    public HiddenGroupItem(String name) {
        this.name = name;
    }
}
