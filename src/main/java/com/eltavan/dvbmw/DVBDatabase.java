/*
 * SQLiteOpenHelper subclass that opens a writable database and hands it to native code, keeping
 * the int handle that native code returns. Schema creation and upgrades are left empty, so Java
 * defines no tables. The second constructor sets up native code only when isDefault is nonzero.
 * sync is a static pass-through to native code.
 */
package com.eltavan.dvbmw;

import android.content.Context;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DVBDatabase extends SQLiteOpenHelper {
    public static final String TAG = "DVBDatabase";

    static {
        System.loadLibrary("jnidvbdatabase");
    }

    /**
     * Stays 0 when the second constructor is used with isDefault equal to 0.
     */
    private int native_handle;

    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
    /**
     * Sent to the superclass; since onUpgrade is empty, a version change runs no Java migration.
     */
    public static final int DVB_DB_VERSION = 2;
    private int mdefault;

    public DVBDatabase(Context context,
                       String path) {
        super(context, path, null /* CursorFactory */, DVB_DB_VERSION, mErrorHandler);
        Log.d(TAG, "DVBDatabase1: dbName = " + path);
        mdefault = 0;

        // getWritableDatabase opens or creates the file at this point and throws SQLiteException
        // if it cannot.
        native_handle = native_db_init(getWritableDatabase());
    }

    public DVBDatabase(Context context,
                       String path,
                        int isDefault) {
        super(context, path, null /* CursorFactory */, DVB_DB_VERSION, mErrorHandler);
        Log.d(TAG, "new DVBDatabase2 [" + path + "] isdefault [" + isDefault + "]");
        String db_path = null;

        // When path is null, db_path stays null and native_db_init2 receives null as its target.
        if (path != null) {
            String source_path = getWritableDatabase().getPath();
            db_path = new String(source_path);
            Log.d(TAG, "DVBDatabase: db_path = " + db_path);
        }

        native_handle = 0;
        mdefault = 0;

        if (isDefault != 0) {
            mdefault = 1;
            native_handle = native_db_init2(getWritableDatabase(), db_path);
        }

    }

    private native int native_db_init2(SQLiteDatabase db, String target_path);

    private native int native_db_init(SQLiteDatabase db);

    private native int native_db_exit2();

    private static native void native_db_sync();

    public static void sync() {
        native_db_sync();
    }

    /**
     * Shared by both constructors; on corruption it only logs a warning, so the file stays in
     * place instead of being deleted as Android's default handler would do.
     */
    public static final DatabaseErrorHandler mErrorHandler = new DatabaseErrorHandler() {

        @Override
        public void onCorruption(SQLiteDatabase dbObj) {
            Log.w(TAG, "database fatal error happen ,DatabaseErrorHandler:onCorruption call");
        }

    };
}
