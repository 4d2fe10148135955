/*
 * Stores name/value text pairs in the single table managed by KeyValueHelper and maps rows to
 * KeyValue objects. open() must be called before any query or update method, because database
 * stays null until then; close() releases the helper. A value is written in two steps: createKey
 * inserts a row holding only the name, then setKey updates the value of the row with that name.
 * fillDefaultKey runs both steps only for names not already stored.
 */
package com.galdato.stbapi.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class KeyValueDataSource {
	// Database fields
	private SQLiteDatabase database;
	/**
	 * Column order is fixed so that toKeyValue can read index 0 as the name and index 1 as the
	 * value.
	 */
	private String[] allColumns = { KeyValueHelper.KEY_WORD, KeyValueHelper.VALUE_WORD };
	private KeyValueHelper dbHelper;

	public KeyValue createKey(String name) {
		ContentValues values = new ContentValues();
		values.put(KeyValueHelper.KEY_WORD, name);
		// The name is the primary key, so inserting an existing name fails without throwing, and
		// the query below still returns the existing row.
		database.insert(KeyValueHelper.KEYVALUE_TABLE_NAME, null, values);
		Cursor cursor = database.query(KeyValueHelper.KEYVALUE_TABLE_NAME, allColumns,
				KeyValueHelper.KEY_WORD + " = ?", new String[] { String.valueOf(name) }, null, null, null);
		cursor.moveToFirst();
		KeyValue KeyValue = toKeyValue(cursor);
		cursor.close();
		return KeyValue;
	}

	public KeyValue getKey(String name) {
		Cursor cursor = database.query(KeyValueHelper.KEYVALUE_TABLE_NAME, allColumns,
				KeyValueHelper.KEY_WORD + " = ?", new String[] { String.valueOf(name) }, null, null, null);
		// A name that is not stored yields null rather than an empty KeyValue.
		if ( cursor.moveToFirst() == false ) {
			cursor.close();
			return null;
		}
		KeyValue KeyValue = toKeyValue(cursor);
		cursor.close();
		return KeyValue;
	}

	public void setKey( KeyValue KeyValue ) {
		ContentValues values = new ContentValues();
		values.put(KeyValueHelper.VALUE_WORD, KeyValue.value);
		// Only an existing row is updated; if the name is absent, nothing is written.
		database.update(KeyValueHelper.KEYVALUE_TABLE_NAME, values, KeyValueHelper.KEY_WORD
				+ " = ?", new String[] { String.valueOf(KeyValue.name) });
	}

	public KeyValueDataSource(Context context) {
		dbHelper = new KeyValueHelper(context);
	}

	private KeyValue toKeyValue( Cursor cursor ) {
		KeyValue keyValue = new KeyValue();
		keyValue.setName(cursor.getString(0));
		keyValue.setValue(cursor.getString(1));
		return keyValue;
	}

	public void close() {
		dbHelper.close();
	}

	public void deleteKey(KeyValue KeyValue) {
		String name = KeyValue.name;
		if (name == null) {
			return;
		}
		database.delete(KeyValueHelper.KEYVALUE_TABLE_NAME, KeyValueHelper.KEY_WORD
				+ " = ?", new String[] { name });
	}

	public void dropAllData() {
		// Drops the table and creates it again, empty.
		database.execSQL("DROP TABLE IF EXISTS " + KeyValueHelper.KEYVALUE_TABLE_NAME);
		// Calling onCreate directly rebuilds the schema without changing the database version.
		dbHelper.onCreate(database);
	}

	public void fillDefaultKey(String name, String value) {
		KeyValue key = getKey(name);
		if (key == null) {
			key = createKey(name);
			key.setValue(value);
			setKey(key);
		}
	}

	public void fillDefaultKeys() {
	}

	public List<KeyValue> getAllKeys() {
		List<KeyValue> keys = new ArrayList<KeyValue>();
		Cursor cursor = database.query(KeyValueHelper.KEYVALUE_TABLE_NAME, allColumns, null, null, null, null, null);
		// On an empty table, isAfterLast is already true, so an empty list is returned.
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			KeyValue KeyValue = toKeyValue(cursor);
			keys.add(KeyValue);
			cursor.moveToNext();
		}
		cursor.close();
		return keys;
	}

	public void open() {
		database = dbHelper.getWritableDatabase();
		fillDefaultKeys();
	}
}
