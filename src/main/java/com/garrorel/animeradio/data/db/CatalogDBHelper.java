/*
 * Creates the SQLite database playlist.db from SQL scripts kept as raw resources, and rebuilds it
 * on upgrade. Both lifecycle callbacks hand each script's text to executeMultipleSql, which runs
 * it one statement at a time.
 */
package com.garrorel.animeradio.data.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.garrorel.animeradio.R;
import com.garrorel.utils.FileUtils;

public class CatalogDBHelper extends SQLiteOpenHelper {
	
	static String tag = "CatalogDBHelper";
	static boolean inDebug = true;	
	/**
	 * Writes to logcat only while inDebug is set and msg is non-null.
	 */
	public static void log(String msg) {
		if (inDebug)
			if (msg != null) Log.i(tag, msg);
	}
	
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "playlist.db";
    
    private Context context;

    public CatalogDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    	// Tables are created before indexes, since an index needs its table to exist.
    	executeMultipleSql(db, FileUtils.readRawTextFile(context,R.raw.create_all_tables));
    	executeMultipleSql(db, FileUtils.readRawTextFile(context,R.raw.create_all_indexes));
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    	// For any target version other than 2, indexes are dropped before tables and everything is
    	// rebuilt from scratch, discarding stored rows.
    	if (newVersion != 2) {
    		executeMultipleSql(db, FileUtils.readRawTextFile(context,R.raw.drop_all_indexes));
    		executeMultipleSql(db, FileUtils.readRawTextFile(context,R.raw.drop_all_tables));
    		onCreate(db);    		
    	}
    }
    
    /**
     * Splits on every ';', so no single statement may contain a semicolon. Blank pieces are
     * skipped: "CREATE TABLE a(x);\n" yields "CREATE TABLE a(x)" and "\n", and only the first is
     * executed.
     */
    public static void executeMultipleSql(SQLiteDatabase db, String multipleSqlStatement) {
    	String[] sqlStatements = multipleSqlStatement.split(";");
    	for (int i=0;i<sqlStatements.length;i++) {
    		if (sqlStatements[i].trim().length() > 0) {
    			log("Execute SQL: " + sqlStatements[i]);
        		db.execSQL(sqlStatements[i]);    			
    		}
    	}
    }

}
