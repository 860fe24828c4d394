/*
 * ORMLite open helper for the favourites, hidden groups and history tables, with DAOs fetched
 * lazily. Creation makes each table only if it is absent. An upgrade reruns that creation instead
 * of dropping anything, so existing rows survive a version change and any missing table is added.
 */
package radio.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.garrorel.animeradio.data.FavoriteItem;
import com.garrorel.animeradio.data.HiddenGroupItem;
import com.garrorel.animeradio.data.HistoryItem;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

/** Favourites, hidden groups and song history. */
public class StableDatabaseHelper extends OrmLiteSqliteOpenHelper {

    /**
     * Public caches filled by the accessors below; each is null until first use.
     */
    public Dao<FavoriteItem, Integer> cachedFavoritesDao;
    public Dao<HiddenGroupItem, String> cachedHiddenGroupsDao;
    public Dao<HistoryItem, Integer> cachedHistoryDao;

    public StableDatabaseHelper(Context context, String databaseName, SQLiteDatabase.CursorFactory factory, int databaseVersion) {
        super(context, databaseName, factory, databaseVersion);
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            TableUtils.createTableIfNotExists(connectionSource, FavoriteItem.class);
            TableUtils.createTableIfNotExists(connectionSource, HiddenGroupItem.class);
            TableUtils.createTableIfNotExists(connectionSource, HistoryItem.class);
        } catch (SQLException e) {
            // A SQLException is rethrown unchecked because this override cannot declare checked
            // exceptions, so opening the database fails.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        onCreate(database, connectionSource);
    }

    /**
     * Each DAO is fetched from ORMLite once and then reused through its public field; a failed
     * getDao leaves the field null, so the next call tries again.
     */
    public Dao<FavoriteItem, Integer> favoritesDao() throws SQLException {
        if (cachedFavoritesDao == null)
            cachedFavoritesDao = getDao(FavoriteItem.class);
        return cachedFavoritesDao;
    }

    public Dao<HiddenGroupItem, String> hiddenGroupsDao() throws SQLException {
        if (cachedHiddenGroupsDao == null)
            cachedHiddenGroupsDao = getDao(HiddenGroupItem.class);
        return cachedHiddenGroupsDao;
    }

    public Dao<HistoryItem, Integer> historyDao() throws SQLException {
        if (cachedHistoryDao == null)
            cachedHistoryDao = getDao(HistoryItem.class);
        return cachedHistoryDao;
    }
}
