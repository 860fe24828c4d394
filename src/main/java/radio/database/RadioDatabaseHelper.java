package radio.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/** The older database file (radio.db), kept open with the same tables as the stable one. */
public class RadioDatabaseHelper extends StableDatabaseHelper {

    public RadioDatabaseHelper(Context context, String databaseName, SQLiteDatabase.CursorFactory factory, int databaseVersion) {
        super(context, databaseName, factory, databaseVersion);
    }
}
