/*
 * Holds the app's single radio catalogue. Built-in stations, groups and config are decoded from a
 * packed asset, user stations come from an XML file in the cache directory, and favorites, hidden
 * groups and track history live in ORMLite tables. The constructor loads these in a fixed order
 * and merges custom and built-in stations into originChannels, which all id and name lookups scan.
 * getGroups lazily builds the visible, search-filtered groups into preparedGroups. Changes to
 * search text, favorites, custom stations or the sort preference clear that cache, and navigation
 * and media-browser items are derived from it.
 */
package com.garrorel.animeradio.data;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.text.TextUtils;
import android.util.Xml;

import com.google.gson.Gson;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.garrorel.animeradio.MyApp;
import com.garrorel.animeradio.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Random;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import org.xml.sax.Attributes;
import org.xmlpull.v1.XmlSerializer;

import radio.arrays.ByteConstants;
import radio.database.RadioDatabaseHelper;
import radio.database.StableDatabaseHelper;
import radio.preferences.PreferencesHolder;
import radio.utils.BitmapUtils;
import radio.utils.FileUtils;

/**
 * Only one instance exists, created by getInstance, because the constructor is private.
 */
@SuppressWarnings("unchecked")
public class RadioList {

    private static final String TAG = "RadioList";

    /**
     * Caps the number of rows getHistory reads from the database.
     */
    private static final int SONG_COUNT = 300;
    /**
     * 24 * 7 * 60 * 60 * 1000 = 604,800,000 ms, which still fits in int, so the int arithmetic
     * does not overflow before widening to long.
     */
    private static final long ONE_WEEK = 24 * 7 * 60 * 60 * 1000;

    /**
     * Cache of history rows; an empty list makes getHistory query again, so every history write
     * clears it.
     */
    private ArrayList<HistoryItem> historyList = new ArrayList<>();
    /**
     * Filled from the decoded asset; stays null if reading or decoding the asset fails.
     */
    private ArrayList<GroupItem> internalGroups;

    /**
     * Custom stations first, then built-in ones, as rebuilt by buildList; lookups return the first
     * match in this order.
     */
    private ArrayList<RadioChannel> originChannels = new ArrayList<>();
    /**
     * Raw station array from the asset, including disabled stations; getGroups and getFavorites
     * skip those.
     */
    private RadioChannel[] internalChannels;
    /**
     * May be null; getGroups and getStationGroups then place otherGroup after the internal groups.
     */
    private PlaylistConfig playlistConfig;

    private String searchText = "";
    private SharedPreferences prefs;
    /**
     * Holds enabled built-in stations that are neither favorites nor claimed by an internal group;
     * getGroups refills it.
     */
    public GroupItem otherGroup = new GroupItem(MyApp.context.getString(R.string.stations), false, false);
    public GroupItem userStationsGroup = new GroupItem(MyApp.context.getString(R.string.custom_stations), true, false);
    public GroupItem favoritesGroup = new GroupItem(MyApp.context.getString(R.string.favorites), true, true);
    /**
     * Cleared by invalidateCache; getFirstChannel only scans internalChannels when this list is
     * empty.
     */
    private ArrayList<RadioChannel> preparedChannels = new ArrayList<>();
    /**
     * Cache of the groups to show; empty means stale, and getGroups rebuilds it on the next call.
     */
    private ArrayList<GroupItem> preparedGroups = new ArrayList<>();
    private final ArrayList<RadioChannel> customChannels = new ArrayList<>();
    /**
     * Counter for custom station ids. It restarts at 10000 on every launch and loadCustomList
     * numbers stations in file order, so a custom station's id depends on its position in
     * playlist.xml.
     */
    private int lastCustomId = 10000;
    private RadioChannel currentChannel;

    private RadioDatabaseHelper databaseHelper;
    private StableDatabaseHelper stableDatabaseHelper;

    private static RadioList instance;

    /**
     * Repeating XOR key applied by decode before inflating.
     */
    byte[] key = "PlaylistFormatSecured".getBytes(StandardCharsets.UTF_8);
    /**
     * Scratch output buffer of 8192 bytes, reused by every decode call.
     */
    byte[] buffer = new byte[8192];

    /**
     * Orders by String.compareTo on names, which is case-sensitive, so "Zeta" sorts before
     * "alpha".
     */
    Comparator<RadioChannel> sortComparator = new Comparator<RadioChannel>() {
        @Override
        public int compare(RadioChannel radioChannel, RadioChannel o2) {
            return radioChannel.name.compareTo(o2.name);
        }
    };

    /**
     * Kept in a field because SharedPreferences holds registered listeners only weakly; a sort
     * preference change just drops the cached groups.
     */
    SharedPreferences.OnSharedPreferenceChangeListener prefsChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if (key.equals("pref_sort_by_name")) {
                invalidateCache();
            }
        }
    };

    /**
     * Order matters: the asset must be loaded before favorites and hidden groups are applied to
     * its stations and groups. buildList must run before getChannel-based lookups in
     * loadLastChannel, and the final getList call builds preparedGroups.
     */
    private RadioList() {
        databaseHelper = new RadioDatabaseHelper(MyApp.context, "radio.db", null, 2);
        stableDatabaseHelper = new StableDatabaseHelper(MyApp.context, "stable.db", null, 2);
        // Resets the helper's cached DAO fields before any DAO is requested from it.
        stableDatabaseHelper.cachedFavoritesDao = null;
        stableDatabaseHelper.cachedHiddenGroupsDao = null;
        stableDatabaseHelper.cachedHistoryDao = null;
        prefs = PreferencesHolder.prefs;
        prefs.registerOnSharedPreferenceChangeListener(prefsChangeListener);
        // drop non-favorite history entries older than a week
        try {
            DeleteBuilder<HistoryItem, Integer> deleteBuilder = stableDatabaseHelper.historyDao().deleteBuilder();
            // Removes non-favorite history rows whose time is more than a week before now;
            // favorite rows are kept regardless of age.
            deleteBuilder.where().eq("isFavorite", false).and().lt("time", System.currentTimeMillis() - ONE_WEEK)
                    .prepare();
            deleteBuilder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        loadInternalList();
        loadCustomList();
        loadOldFavorites();
        loadFavorites();
        buildList();
        loadHiddenGroups();
        loadLastChannel();
        getList();
    }

    /**
     * Reads the whole asset and decodes it with decode (XOR, then inflate). The result is parsed
     * as JSON into stations, groups and config. On IOException or DataFormatException the fields
     * stay null and the error is only printed.
     */
    private void loadInternalList() {
        try {
            Gson gson = new Gson();
            InputStream is = MyApp.context.getAssets().open("playlist.plfs");
            // The buffer is sized from available() and filled by a single read call.
            byte[] buffer = new byte[is.available()];
            is.read(buffer);
            is.close();
            byte[] decodedBytes = decode(buffer);
            // Uses the platform default charset, which is UTF-8 on Android.
            String playlist = new String(decodedBytes);
            PlaylistFileFormat playlistFormat = gson.fromJson(playlist, PlaylistFileFormat.class);
            internalChannels = playlistFormat.stations;
            internalGroups = playlistFormat.groups;
            playlistConfig = playlistFormat.config;
            // Gives each group an empty channel list that getGroups later clears and fills from
            // stationsIds.
            for (GroupItem g : internalGroups)
                g.channels = new ArrayList<>();
        } catch (IOException | DataFormatException e) {
            e.printStackTrace();
        }
    }

    /**
     * XORs the input with the key, then inflates it.
     */
    private byte[] decode(byte[] input) throws DataFormatException {

        // Modifies input in place, then inflates it in chunks of up to 8192 bytes, growing result
        // by one copy per chunk. For example, 20,000 inflated bytes arrive as 8192 + 8192 + 3616
        // and end in one 20,000-byte array.
        Inflater decompresser = new Inflater();

        if (key != null) {
            for (int i = 0; i < input.length; i++) {
                // The key repeats: with a 21-byte key, byte 25 of the input is XORed with key[4].
                byte k = key[i % key.length];
                input[i] = (byte) (input[i] ^ k);
            }
        }

        decompresser.setInput(input);
        byte[] result = new byte[0];// output
        while (!decompresser.finished()) {
            int decompressedDataLength = decompresser.inflate(buffer);
            byte[] decompressedData = buffer;
            // A short chunk is trimmed to the bytes actually produced; a full 8192-byte chunk is
            // appended without copying. When inflate returns 0, copy returns an empty array and
            // nothing is appended.
            if (decompressedDataLength != decompressedData.length) {
                decompressedData = copy(buffer, 0, Math.min(decompressedDataLength, buffer.length));
            }
            byte[] res = new byte[result.length + decompressedData.length];
            System.arraycopy(result, 0, res, 0, result.length);
            System.arraycopy(decompressedData, 0, res, result.length, decompressedData.length);
            result = res;
        }

        return result;
    }

    /**
     * Returns a new array holding a[from, to), with the bounds clamped to the array. An empty or
     * inverted range gives the shared empty constant, so copy(buf, 0, 3616) yields 3616 bytes and
     * copy(buf, 0, 0) yields none.
     */
    private static byte[] copy(byte[] a, int from, int to) {
        if (to <= from) {
            return ByteConstants.EMPTY;
        }
        from = Math.max(from, 0);
        to = Math.min(to, a.length);
        byte[] res = new byte[to - from];
        System.arraycopy(a, from, res, 0, res.length);
        return res;
    }

    /**
     * Rebuilds customChannels from playlist.xml. Each channel element becomes a station with the
     * next lastCustomId and userStationsGroup as its group. A missing file leaves the list
     * untouched; a parse error keeps the stations read before the error.
     */
    private void loadCustomList() {
        // Cache directory and file name are joined as plain strings; the same expression is used
        // for the existence check, the read and saveCustomChannels.
        String path = MyApp.context.getCacheDir() + "playlist.xml";
        if (!new File(path).exists())
            return;

        try {
            String xml = FileUtils.readFile(MyApp.context.getCacheDir() + "playlist.xml");

            RootElement root = new RootElement("playlist");
            root.getChild("channel").setStartElementListener(new StartElementListener() {
                @Override
                public void start(Attributes attributes) {
                    customChannels.add(new RadioChannel(
                            lastCustomId++,
                            attributes.getValue("name"),
                            attributes.getValue("stream"),
                            attributes.getValue("type"),
                            userStationsGroup));
                }
            });

            try {
                // Cleared before parsing so a second load does not duplicate stations.
                customChannels.clear();
                Xml.parse(xml, root.getContentHandler());
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Migrates a legacy favorites file. Each favorite id is stored through setChannelFavorite, and
     * a name, if present, is also matched through setFavorite. The file is deleted only after a
     * full parse, so a parse failure leaves it for the next launch.
     */
    private void loadOldFavorites() {
        String path = MyApp.context.getCacheDir() + "favorites.xml";
        if (!new File(path).exists())
            return;

        try {
            String xml = FileUtils.readFile(MyApp.context.getCacheDir() + "favorites.xml");

            RootElement root = new RootElement("favorites");
            root.getChild("favorite").setStartElementListener(new StartElementListener() {
                @Override
                public void start(Attributes attributes) {
                    // Integer.valueOf throws on a missing or non-numeric id. That aborts the
                    // parse, which is caught below, and the file is kept.
                    int id = Integer.valueOf(attributes.getValue("id"));
                    String name = attributes.getValue("name");
                    setChannelFavorite(id, true);
                    if (name != null)
                        setFavorite(name);
                    else if (getChannel(id) != null)
                        getChannel(id).isFavorite = true;
                }
            });

            try {
                Xml.parse(xml, root.getContentHandler());
                FileUtils.deleteFile(path);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets each built-in and custom station's isFavorite from whether its id has a row in the
     * favorites table. It runs one query per station and overwrites flags set earlier in the
     * constructor.
     */
    private void loadFavorites() {
        try {
            for (RadioChannel c : internalChannels) {
                c.isFavorite = stableDatabaseHelper.favoritesDao().idExists(c.id);
            }
            for (RadioChannel c : customChannels) {
                c.isFavorite = stableDatabaseHelper.favoritesDao().idExists(c.id);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * A group is visible unless its name has a row in the hidden-groups table. The table is keyed
     * by name, so renaming a group in the asset makes it visible again.
     */
    private void loadHiddenGroups() {
        try {
            for (GroupItem g : internalGroups) {
                g.isVisible = !stableDatabaseHelper.hiddenGroupsDao().idExists(g.name);
            }
            otherGroup.isVisible = !stableDatabaseHelper.hiddenGroupsDao().idExists(otherGroup.name);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    private void loadLastChannel() {
        // -1 marks "never saved"; getChannel then falls back to the first channel.
        int id = prefs.getInt("channelId", -1);
        setCurrentChannel(getChannel(id));
    }

    /**
     * With no id match, returns getFirstChannel's result instead of null.
     */
    public RadioChannel getChannel(int id) {
        for (RadioChannel i : originChannels)
            if (i.id == id)
                return i;
        return getFirstChannel();
    }

    public RadioChannel getCurrentChannel() {
        return currentChannel;
    }

    /**
     * Unlike getChannel, returns null when no station has the id; getGroups relies on that to skip
     * stale stationsIds.
     */
    private RadioChannel findOriginalChannel(int id) {
        for (RadioChannel c : originChannels) {
            if (c.id == id)
                return c;
        }
        return null;
    }

    /**
     * Searches only the prepared groups, so it returns "" for a station hidden by the search
     * filter or a hidden group.
     */
    public String getGroupName(RadioChannel c) {
        for (GroupItem g : getGroups())
            if (g.channels.contains(c))
                return g.name;
        return "";
    }

    /**
     * Same lookup as getGroupName, but falls back to the first prepared group.
     */
    public GroupItem getGroup(RadioChannel c) {
        for (GroupItem g : getGroups())
            if (g.channels.contains(c))
                return g;
        return preparedGroups.get(0); // fall back to the first group
    }

    /**
     * Matches names case-insensitively and returns the first match, custom stations first, or 0
     * when nothing matches.
     */
    private int getStationId(String name) {
        for (RadioChannel c : originChannels) {
            if (c.name.equalsIgnoreCase(name))
                return c.id;
        }
        return 0;
    }

    private RadioChannel getFirstChannel() {
        // While the prepared cache is empty, returns the first enabled built-in station.
        if (preparedChannels.size() == 0) {
            for (RadioChannel c : internalChannels)
                if (c.enabled)
                    return c;
        }

        return preparedChannels.get(0);
    }

    /**
     * Moves relative to currentChannel within the grouped, filtered list; getList rebuilds the
     * groups first if they are stale.
     */
    public RadioChannel getNextChannel() {
        return getNextChannel(currentChannel, getList());
    }

    public RadioChannel getPrevChannel() {
        return getPrevChannel(currentChannel, getList());
    }

    public RadioChannel getRandomChannel() {
        return getRandomChannel(currentChannel);
    }

    public RadioChannel getNextChannel(RadioChannel channel) {
        return getNextChannel(channel, getList());
    }

    public RadioChannel getPrevChannel(RadioChannel channel) {
        return getPrevChannel(channel, getList());
    }

    /**
     * Draws uniformly from the grouped list and draws again, recursively, while the pick equals
     * channel or its stream URL contains the excluded substring. A one-item list returns that item
     * even if it equals channel; an empty list returns channel unchanged.
     */
    public RadioChannel getRandomChannel(RadioChannel channel) {
        if (getList().size() > 1) {
            Random rand = new Random();
            RadioChannel c = getList().get(rand.nextInt(getList().size()));
            if (channel.equals(c) || c.stream.toLowerCase().contains("radionomy")) // skip radionomy stations
                return getRandomChannel(channel);
            else
                return c;
        } else if (getList().size() == 1)
            return getList().get(0);

        return channel;
    }

    /**
     * A favorite or custom station cycles only through custom stations followed by favorites.
     * Other stations use the given list. The last entry wraps to the first: in [A, B, C], next of
     * C is A. A station absent from the list is returned unchanged.
     */
    public RadioChannel getNextChannel(RadioChannel channel, List<RadioChannel> list) {
        if (channel.isFavorite || channel.isCustom) { // get next channel only from favorite/custom
            ArrayList<RadioChannel> favoriteList = new ArrayList<>();
            favoriteList.addAll(getCustomChannels());
            favoriteList.addAll(getFavorites());
            list = favoriteList;
        }
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).equals(channel)) {
                if (i < list.size() - 1)
                    return list.get(i + 1);
                else
                    return list.get(0);
            }
        }
        return channel;
    }

    /**
     * Mirror of getNextChannel: in [A, B, C], the previous of A wraps to C, and an absent station
     * is returned unchanged.
     */
    public RadioChannel getPrevChannel(RadioChannel channel, List<RadioChannel> list) {
        if (channel.isFavorite || channel.isCustom) { // get prev channel only from favorite/custom
            ArrayList<RadioChannel> favoriteList = new ArrayList<>();
            favoriteList.addAll(getCustomChannels());
            favoriteList.addAll(getFavorites());
            list = favoriteList;
        }
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).equals(channel)) {
                if (i > 0)
                    return list.get(i - 1);
                else
                    return list.get(list.size() - 1);
            }
        }
        return channel;
    }

    /**
     * The first call runs the full loading constructor, including the database cleanup and asset
     * decoding.
     */
    public static RadioList getInstance() {
        if (instance == null)
            instance = new RadioList();
        return instance;
    }

    private void buildList() {
        originChannels.clear();
        // Custom stations go first, so lookups by id or name find them before built-in stations.
        originChannels.addAll(customChannels);
        originChannels.addAll(Arrays.asList(internalChannels));
    }

    /**
     * Rebuild order: custom stations, then enabled favorites, then built-in groups, with
     * otherGroup before or after them depending on config. The custom and favorites groups ignore
     * isVisible and are added only when non-empty. Each built-in group claims its stations from
     * otherGroup, so a station appears in one group at most; hidden groups still claim theirs.
     */
    public ArrayList<GroupItem> getGroups() {
        if (preparedGroups.isEmpty()) {
            userStationsGroup.channels.clear();
            for (RadioChannel c : customChannels) {
                c.group = userStationsGroup;
                // Custom stations skip the enabled check that built-in stations get.
                if (matchSearch(c))
                    userStationsGroup.channels.add(c);
            }
            if (!userStationsGroup.channels.isEmpty())
                preparedGroups.add(userStationsGroup);
            favoritesGroup.channels.clear();
            for (RadioChannel c : getFavorites()) {
                c.group = favoritesGroup;
                if (c.enabled && matchSearch(c))
                    favoritesGroup.channels.add(c);
            }
            if (!favoritesGroup.channels.isEmpty())
                preparedGroups.add(favoritesGroup);
            otherGroup.channels.clear();
            for (RadioChannel c : internalChannels)
                if (c.enabled && !c.isFavorite && matchSearch(c)) {
                    otherGroup.channels.add(c);
                    c.group = otherGroup;
                }
            // Added early here, but later groups may still remove all its stations; the check at
            // the end handles that.
            if (playlistConfig != null && playlistConfig.stationsBeforeGroups)
                if (!otherGroup.channels.isEmpty() && otherGroup.isVisible)
                    preparedGroups.add(otherGroup);
            for (GroupItem g : internalGroups) {
                g.channels.clear();
                for (int stationId : g.stationsIds) {
                    RadioChannel ch = findOriginalChannel(stationId);
                    if (ch == null)
                        continue;
                    if (ch.enabled && !ch.isFavorite && matchSearch(ch)) {
                        g.channels.add(ch);
                        ch.group = g;
                        // Removing the station from otherGroup keeps it out of the catch-all
                        // group, even when this group ends up hidden.
                        otherGroup.channels.remove(ch);
                    }
                }
                if (!g.channels.isEmpty() && g.isVisible)
                    preparedGroups.add(g);
            }
            // A null config places otherGroup after the internal groups.
            if (playlistConfig == null || !playlistConfig.stationsBeforeGroups)
                if (!otherGroup.channels.isEmpty() && otherGroup.isVisible)
                    preparedGroups.add(otherGroup);
            // Added before the groups, the other group may have been emptied by them since.
            if (otherGroup.channels.isEmpty())
                preparedGroups.remove(otherGroup);
        }

        return preparedGroups;
    }

    /**
     * Flattens the prepared groups in display order into a new list; each call builds a fresh
     * list.
     */
    public List<RadioChannel> getGroupedList() {
        ArrayList<RadioChannel> list = new ArrayList<>();

        for (GroupItem g : getGroups())
            list.addAll(g.channels);

        return list;
    }


    public List<RadioChannel> getFavoritesList() {
        return getGroupedList();
    }

    /**
     * Lists every internal group regardless of visibility or content, with otherGroup placed as in
     * getGroups. Its channel lists reflect the last getGroups run.
     */
    public List<GroupItem> getStationGroups() {
        List<GroupItem> list = new ArrayList<>();
        if (playlistConfig != null && playlistConfig.stationsBeforeGroups)
            list.add(otherGroup);
        list.addAll(internalGroups);
        if (playlistConfig == null || !playlistConfig.stationsBeforeGroups)
            list.add(otherGroup);
        return list;
    }

    public List<GroupItem> getInternalGroups() {
        return internalGroups;
    }

    public List<RadioChannel> getList() {
        return getGroupedList();
    }


    /**
     * New list, on each call, of enabled, non-custom favorites in originChannels order.
     */
    public ArrayList<RadioChannel> getFavorites() {
        ArrayList<RadioChannel> list = new ArrayList<>();
        for (RadioChannel c : originChannels)
            if (c.isFavorite && !c.isCustom && c.enabled)
                list.add(c);
        return list;
    }

    /**
     * Returns the live list; changing it directly skips saving and cache invalidation.
     */
    public ArrayList<RadioChannel> getCustomChannels() {
        return customChannels;
    }


    /**
     * Distinct "type bitrate" strings in first-seen order; a null type becomes "null" through
     * string concatenation.
     */
    public List<String> getBitrates() {
        List<String> bitrates = new ArrayList<>();
        for (RadioChannel ch : originChannels) {
            String s = ch.type + " " + ch.bitrate;
            if (!bitrates.contains(s))
                bitrates.add(s);
        }
        return bitrates;
    }

    public void setSearchText(String searchText) {
        // Stored trimmed and lowercased, so "  Jazz " becomes "jazz"; the cache is cleared only
        // when the text actually changes.
        String s = searchText.trim().toLowerCase();
        if (!this.searchText.equalsIgnoreCase(s)) {
            this.searchText = s;
            invalidateCache();
        }
    }

    public String getSearchText() {
        return searchText;
    }

    /**
     * An empty search matches everything. Otherwise the name is compared case-insensitively, and
     * the bitrate is compared as is against the lowercased text, so "128" matches a bitrate of
     * "128".
     */
    private boolean matchSearch(RadioChannel c) {
        if (TextUtils.isEmpty(searchText))
            return true;
        if (c.name.toLowerCase().contains(searchText))
            return true;
        if (c.bitrate.contains(searchText))
            return true;
        return false;
    }

    /**
     * Returns the first station, custom ones first, whose name contains the given text, ignoring
     * case; returns null if none does.
     */
    public RadioChannel searchForChannel(String name) {
        for (RadioChannel ch : originChannels)
            if (ch.name.toLowerCase().contains(name.toLowerCase()))
                return ch;
        return null;
    }

    /**
     * Updates the in-memory flag and then the favorites table, which is keyed by channel id.
     * Adding uses createOrUpdate, so repeating it does not duplicate rows. The groups are rebuilt
     * on the next read.
     */
    public void setChannelFavorite(int channelId, boolean isFavorite) {
        try {
            getChannel(channelId).isFavorite = isFavorite;
            if (isFavorite) {
                stableDatabaseHelper.favoritesDao().createOrUpdate(new FavoriteItem(channelId));
            } else {
                stableDatabaseHelper.favoritesDao().delete(new FavoriteItem(channelId));
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        invalidateCache();
    }

    /**
     * Sets only the in-memory flag, on the first case-insensitive name match, and leaves the cache
     * as it is.
     */
    public void setFavorite(String name) {
        for (RadioChannel ch : originChannels)
            if (ch.name.equalsIgnoreCase(name)) {
                ch.isFavorite = true;
                break;
            }
    }

    /**
     * Adds a track to the history if it is not equal to the one added last time
     */
    public void addToHistory(String artist, String track, int channelId) {
        // Tracks with an empty artist or title are ignored. The comparison with the newest row
        // ignores case, so repeated metadata for the same song stores one row.
        if (TextUtils.isEmpty(artist) || TextUtils.isEmpty(track))
            return;
        HistoryItem item = getLastHistoryItem();
        if (!(item != null && item.artist.equalsIgnoreCase(artist) && item.track.equalsIgnoreCase(track))) {
            try {
                item = new HistoryItem(artist, track, channelId, System.currentTimeMillis(), false);
                stableDatabaseHelper.historyDao().createOrUpdate(item);
                historyList.clear();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * return last track from the history
     */
    public HistoryItem getLastHistoryItem() {
        try {
            // Newest row by time; queryForFirst yields null for an empty table, and SQL errors
            // also give null.
            QueryBuilder<HistoryItem, Integer> queryBuilder = stableDatabaseHelper.historyDao().queryBuilder();
            queryBuilder.orderBy("time", false);
            queryBuilder.limit(1L);
            return stableDatabaseHelper.historyDao().queryForFirst(queryBuilder.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * sets the favorite status for a very last track in the history
     */
    public boolean setLastHistoryFavorite(boolean state) {
        // Returns whether there was a row to update.
        HistoryItem item = getLastHistoryItem();
        if (item != null) {
            setHistoryItemFavorite(item, state);
            return true;
        }
        return false;
    }

    /**
     * update favorite status in the database
     */
    public void setHistoryItemFavorite(HistoryItem item, boolean state) {
        // Updates the row by its id and clears the history cache so the next getHistory sees the
        // change.
        item.isFavorite = state;
        try {
            stableDatabaseHelper.historyDao().update(item);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        historyList.clear();
    }

    /**
     * return the song history from the database
     * size: SONG_COUNT
     */
    public List<HistoryItem> getHistory() {
        // Rows are sorted by isFavorite descending, so favorites come first, then by newest time.
        // Because the cache reloads only when empty, an empty table is queried on every call.
        if (historyList.isEmpty()) {
            try {
                QueryBuilder<HistoryItem, Integer> queryBuilder = stableDatabaseHelper.historyDao().queryBuilder();
                queryBuilder.orderBy("isFavorite", false);
                queryBuilder.orderBy("time", false);
                queryBuilder.limit((long) SONG_COUNT);
                PreparedQuery<HistoryItem> preparedQuery = queryBuilder.prepare();
                List<HistoryItem> list = stableDatabaseHelper.historyDao().query(preparedQuery);
                historyList.addAll(list);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return historyList;
    }

    /**
     * Rewrites playlist.xml only, unlike save, which also stores hidden groups, then rebuilds
     * originChannels and drops the cached groups.
     */
    public void removeChannel(RadioChannel c) {
        customChannels.remove(c);
        saveCustomChannels();
        buildList();
        invalidateCache();
    }

    public void clearHistory() {
        // delete every non-favorite history entry
        try {
            DeleteBuilder<HistoryItem, Integer> deleteBuilder = stableDatabaseHelper.historyDao().deleteBuilder();
            deleteBuilder.where().eq("isFavorite", false).prepare();
            deleteBuilder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        historyList.clear();
    }

    public void clearUserStations() {
        customChannels.clear();
        saveCustomChannels();
        buildList();
        invalidateCache();
    }

    /**
     * ch must be non-null because its id is written to preferences at once; apply saves it
     * asynchronously.
     */
    public void setCurrentChannel(RadioChannel ch) {
        currentChannel = ch;
        prefs.edit().putInt("channelId", currentChannel.id).apply();
    }

    public void addChannel(String name, String url) {
        // New stations get no type; save also stores hidden-group state.
        customChannels.add(new RadioChannel(lastCustomId++, name, url, null, userStationsGroup));
        save();
        buildList();
        invalidateCache();
    }

    /**
     * Id 0 marks a new station, which gets the next custom id. Otherwise the station with the same
     * id is replaced at its index, keeping list order; a non-zero id with no match changes nothing
     * in the list but still saves.
     */
    public void createOrUpdate(RadioChannel ch) {
        ch.group = userStationsGroup;
        if (ch.id == 0) {
            ch.id = lastCustomId++;
            customChannels.add(ch);
        } else {
            for (int i = 0; i < customChannels.size(); i++) {
                if (ch.id == customChannels.get(i).id) {
                    customChannels.remove(i);
                    customChannels.add(i, ch);
                    break;
                }
            }
        }
        save();
        buildList();
        invalidateCache();
    }

    public void save() {
        saveCustomChannels();
        saveHiddenGroups();
    }

    /**
     * Clearing both caches makes the next getGroups or getList rebuild from current flags and
     * search text.
     */
    public void invalidateCache() {
        if (preparedChannels != null)
            preparedChannels.clear();
        if (preparedGroups != null)
            preparedGroups.clear();
    }

    /**
     * Rewrites the whole file with only name and stream. Types and ids are not stored, so after
     * reload types are null and ids are renumbered from 10000.
     */
    private void saveCustomChannels() {
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            serializer.startDocument("UTF-8", true);
            serializer.startTag("", "playlist");

            for (RadioChannel ch : customChannels) {
                serializer.startTag("", "channel");
                serializer.attribute("", "name", ch.name);
                serializer.attribute("", "stream", ch.stream);
                serializer.endTag("", "channel");
            }

            serializer.endTag("", "playlist");
            serializer.endDocument();
            String xml = writer.toString();
            FileUtils.writeFile(xml, MyApp.context.getCacheDir() + "playlist.xml");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Makes the hidden-groups table match the current isVisible flags: visible groups lose their
     * row, hidden ones get one by name.
     */
    private void saveHiddenGroups() {
        try {
            for (GroupItem g : internalGroups)
                if (g.isVisible)
                    stableDatabaseHelper.hiddenGroupsDao().deleteById(g.name);
                else
                    stableDatabaseHelper.hiddenGroupsDao().createOrUpdate(new HiddenGroupItem(g.name));

            if (otherGroup.isVisible)
                stableDatabaseHelper.hiddenGroupsDao().deleteById(otherGroup.name);
            else
                stableDatabaseHelper.hiddenGroupsDao().createOrUpdate(new HiddenGroupItem(otherGroup.name));
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the custom stations as a PLS playlist. Two stations give File1, Title1, Length1=-1,
     * File2, Title2, Length2=-1, then NumberOfEntries=2 and Version=2; an empty list gives
     * NumberOfEntries=0.
     */
    public File exportCustomStations(String fileName, String path) throws IOException {
        StringBuilder sb = new StringBuilder();
        sb.append("[playlist]\n");
        int i = 0;
        for (RadioChannel ch : customChannels) {
            i++;
            sb.append("File").append(i).append('=').append(ch.stream).append("\n");
            sb.append("Title").append(i).append('=').append(ch.name).append("\n");
            sb.append("Length").append(i).append("=-1\n");
        }
        sb.append("NumberOfEntries=").append(i).append("\n");
        sb.append("Version=2");
        FileUtils.writeFile(sb.toString(), path + "/" + fileName);

        return new File(path, fileName);
    }

    public List<MediaBrowserCompat.MediaItem> getMediaGroups() {
        List<MediaBrowserCompat.MediaItem> mediaItems = new ArrayList<>();
        List<GroupItem> groups = getGroups();

        for (int j = 0; j < groups.size(); j++) {
            // The media id is the group's index in preparedGroups; getMediaChildren reads it back
            // by that index.
            String mediaId = String.valueOf(j);
            String title = groups.get(j).name;
            // The subtitle is the number of channels shown in the group.
            String subTitle = groups.get(j).channels.size() + "";
            Bitmap bitmap = null;

            MediaDescriptionCompat.Builder builder = new MediaDescriptionCompat.Builder();
            builder.setMediaId(mediaId);
            builder.setTitle(title);
            builder.setSubtitle(subTitle);
            builder.setIconBitmap(bitmap);

            MediaDescriptionCompat description = builder.build();
            mediaItems.add(new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
        }

        mediaItems.size();

        return mediaItems;
    }

    /**
     * The index is valid only while preparedGroups stays unchanged since getMediaGroups. A search
     * or favorite change that rebuilds the cache can make the same index point to another group.
     */
    public List<MediaBrowserCompat.MediaItem> getMediaChildren(String groupIndexString, Resources resources) {
        List<MediaBrowserCompat.MediaItem> mediaItems = new ArrayList<>();

        // parseInt throws NumberFormatException on a non-numeric id.
        int groupIndex = Integer.parseInt(groupIndexString); // Convert groupIndexString to an integer
        List<RadioChannel> channels = getGroups().get(groupIndex).channels;

        for (int i = 0; i < channels.size(); i++) {
            // Playable items use the channel id as media id, so it can be resolved with
            // getChannel.
            String mediaId = String.valueOf(channels.get(i).id);
            String title = channels.get(i).name;
            Bitmap largeIcon = BitmapUtils.getChannelIcon(channels.get(i), 100);
            Uri streamUri = Uri.parse(channels.get(i).stream);

            MediaDescriptionCompat.Builder builder = new MediaDescriptionCompat.Builder();
            builder.setMediaId(mediaId);
            builder.setTitle(title);
            builder.setIconBitmap(largeIcon);
            builder.setMediaUri(streamUri);

            MediaDescriptionCompat mediaDescriptionCompat = builder.build();
            MediaBrowserCompat.MediaItem playableItem = new MediaBrowserCompat.MediaItem(
                    mediaDescriptionCompat
                    , MediaBrowserCompat.MediaItem.FLAG_PLAYABLE);
            mediaItems.add(playableItem);
        }

        mediaItems.size();

        return mediaItems;
    }
}
