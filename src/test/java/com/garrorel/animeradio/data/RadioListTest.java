/*
 * Checks RadioList on a fixture playlist: group order, favourites and custom stations, history,
 * search, navigation, playlist export and media browser items. Each test starts from the list that
 * Fixtures.reloadRadioList returns. Calling it again partway through a test checks what survives a
 * fresh load.
 */
package com.garrorel.animeradio.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.media.MediaBrowserCompat;

import com.garrorel.animeradio.Fixtures;
import com.garrorel.animeradio.MyApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RadioListTest {

    /**
     * Tests that reload reassign this field, so later steps act on the fresh instance.
     */
    private RadioList list;

    @Before
    public void load() {
        list = Fixtures.reloadRadioList();
    }

    /**
     * Items must be GroupItem or RadioChannel; anything else fails the cast.
     */
    private static List<String> names(List<?> items) {
        List<String> names = new ArrayList<>();
        for (Object o : items)
            names.add(o instanceof GroupItem ? ((GroupItem) o).name : ((RadioChannel) o).name);
        return names;
    }

    /**
     * isCustom is set before createOrUpdate, and the same object is returned so a test can edit
     * it, save it again or read its id afterwards.
     */
    private RadioChannel addCustom(String name, String url) {
        RadioChannel ch = new RadioChannel();
        ch.name = name;
        ch.stream = url;
        ch.isCustom = true;
        list.createOrUpdate(ch);
        return ch;
    }

    @Test
    public void builtInPlaylistLoadsGroupsInOrder() {
        // disabled station 7 is left out, station 6 belongs to no group
        assertEquals(List.of("J-Pop", "Anime OST", "Retro", "Stations"), names(list.getGroups()));
        assertEquals(List.of("Vocaloid Hits"), names(list.getGroups().get(3).channels));
        assertTrue(list.getGroups().get(0).defaultExpanded);

        // A favourite and a custom station add the two leading groups, Custom stations and
        // Favorites, which pushes J-Pop from index 0 to index 2.
        list.setChannelFavorite(1, true);
        addCustom("My Stream", "http://my.example.org/live");
        assertEquals(List.of("Custom stations", "Favorites", "J-Pop", "Anime OST", "Retro", "Stations"), names(list.getGroups()));
        // Station 1 is J-Pop Powerplay (the media children check below lists it first with id
        // "1"), so starring it leaves only Kawaii Beats in J-Pop.
        assertEquals(List.of("Kawaii Beats"), names(list.getGroups().get(2).channels));

        // Index 2 of the internal groups is Retro, while getGroups now has J-Pop there.
        // invalidateCache makes getGroups rebuild, and the reload that follows shows the hidden
        // flag was saved.
        list.getInternalGroups().get(2).isVisible = false;
        list.save();
        list.invalidateCache();
        assertFalse(names(list.getGroups()).contains("Retro"));
        assertFalse(names(Fixtures.reloadRadioList().getGroups()).contains("Retro"));
    }

    @Test
    public void favouritesCustomStationsAndHiddenGroupsSurviveReload() {
        list.setChannelFavorite(3, true);
        RadioChannel custom = addCustom("Mine", "http://my.example.org/a");
        // Saving the same object again renames it rather than adding a station: after the reload
        // there are still exactly two custom stations.
        custom.name = "Mine edited";
        list.createOrUpdate(custom);
        addCustom("Second", "http://my.example.org/b");
        list.setChannelFavorite(custom.id, true);

        list = Fixtures.reloadRadioList();
        assertTrue(list.getChannel(3).isFavorite);
        // Custom stations keep the order they were added in, and the favourite flag stays with the
        // one it was set on.
        assertTrue(list.getCustomChannels().get(0).isFavorite);
        assertFalse(list.getCustomChannels().get(1).isFavorite);
        assertEquals(List.of("Mine edited", "Second"), names(list.getCustomChannels()));
        assertTrue(list.getCustomChannels().get(0).isCustom);

        // Both the removal and the unstarring of station 3 persist, as the next reload shows.
        list.removeChannel(list.getCustomChannels().get(0));
        list.setChannelFavorite(3, false);
        list = Fixtures.reloadRadioList();
        assertEquals(List.of("Second"), names(list.getCustomChannels()));
        assertFalse(list.getChannel(3).isFavorite);
    }

    @Test
    public void historySkipsRepeatsAndKeepsFavouritesOnClear() throws Exception {
        list.addToHistory("Artist", "One", 1);
        // Neither a repeat differing only in case nor an entry with an empty track adds a row, so
        // one entry remains.
        list.addToHistory("ARTIST", "one", 1);
        list.addToHistory("Artist", "", 1);
        assertEquals(1, list.getHistory().size());
        // setLastHistoryFavorite returns true here whether it clears the flag or sets it.
        assertTrue(list.setLastHistoryFavorite(false));
        assertFalse(list.getLastHistoryItem().isFavorite);
        assertTrue(list.setLastHistoryFavorite(true));
        Thread.sleep(5); // entries are ordered by their time in ms
        list.addToHistory("Other", "Two", 2);
        Thread.sleep(5);
        // The same track again after a different one is not skipped, which gives three rows.
        list.addToHistory("Artist", "One", 1);

        List<HistoryItem> history = list.getHistory();
        assertEquals(3, history.size());
        assertTrue(history.get(0).isFavorite);
        assertEquals("One", history.get(1).track);
        assertEquals("Two", history.get(2).track);

        // Clearing keeps only favourite entries, here the single starred row.
        list.clearHistory();
        assertEquals(1, list.getHistory().size());
        assertTrue(list.getHistory().get(0).isFavorite);
    }

    @Test
    public void searchNavigationExportAndBrowseItems() throws Exception {
        // Search text is trimmed and matched without regard to case, and getGroups keeps only
        // groups with a match.
        list.setSearchText(" KAWAII ");
        assertEquals(List.of("J-Pop"), names(list.getGroups()));
        list.setSearchText("192");
        assertEquals(List.of("Anime Themes"), names(list.getList()));
        // An empty text lifts the filter for the steps below.
        list.setSearchText("");

        RadioChannel first = list.getChannel(1);
        // Station 1 is the first station of the first group, and its previous station is Vocaloid
        // Hits from the last group, so stepping back wraps round.
        assertEquals("Kawaii Beats", list.getNextChannel(first).name);
        assertEquals("Vocaloid Hits", list.getPrevChannel(first).name);
        assertNotEquals(first, list.getRandomChannel(first));

        // A fresh load has no custom stations, so the export holds exactly the two added below.
        assertEquals(0, list.getCustomChannels().size());
        addCustom("A", "http://a.example.org/s");
        addCustom("B", "http://b.example.org/s");
        File pls = list.exportCustomStations("stations.pls", MyApp.context.getCacheDir().getPath());
        // Entries are numbered from 1, each with Length -1, followed by NumberOfEntries and
        // Version=2 and no final newline.
        assertEquals("[playlist]\nFile1=http://a.example.org/s\nTitle1=A\nLength1=-1\n"
                + "File2=http://b.example.org/s\nTitle2=B\nLength2=-1\nNumberOfEntries=2\nVersion=2",
                new String(Files.readAllBytes(pls.toPath())));

        List<MediaBrowserCompat.MediaItem> groups = list.getMediaGroups();
        assertEquals("Custom stations", groups.get(0).getDescription().getTitle());
        assertTrue(groups.get(0).isBrowsable());
        // Group id "1" lists J-Pop's stations; each station item uses its channel id as its media
        // id and is playable.
        List<MediaBrowserCompat.MediaItem> stations = list.getMediaChildren("1", MyApp.context.getResources());
        assertEquals(List.of("J-Pop Powerplay", "Kawaii Beats"),
                List.of(stations.get(0).getDescription().getTitle().toString(), stations.get(1).getDescription().getTitle().toString()));
        assertEquals("1", stations.get(0).getMediaId());
        assertTrue(stations.get(0).isPlayable());
    }
}
