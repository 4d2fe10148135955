/*
 * Creates the SQLite file storage.db containing table storage, with a text primary key name and a
 * text value. When an existing file has an older version, onUpgrade drops the table and recreates
 * it empty, so every stored pair is lost.
 */
package com.galdato.stbapi.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class KeyValueHelper extends SQLiteOpenHelper {
	public static final String KEYVALUE_TABLE_NAME = "storage";
	public static final String KEY_WORD = "name";
	public static final String VALUE_WORD = "value";

	private static final String TAG = "SQLiteOpenHelper";

	private static final String DATABASE_NAME = KEYVALUE_TABLE_NAME + ".db";
	/**
	 * Raising this number runs onUpgrade on existing databases, which erases their data.
	 */
	private static final int DATABASE_VERSION = 2;


	// Database creation statement
	private static final String KEYVALUE_TABLE_CREATE =	"CREATE TABLE " + KEYVALUE_TABLE_NAME + " ( " + 
			KEY_WORD + " TEXT PRIMARY KEY, " + VALUE_WORD + " TEXT);";

	public KeyValueHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		database.execSQL(KEYVALUE_TABLE_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
				+ newVersion + ", which will destroy all old data");
		db.execSQL("DROP TABLE IF EXISTS " + KEYVALUE_TABLE_NAME);
		onCreate(db);
	}

}
