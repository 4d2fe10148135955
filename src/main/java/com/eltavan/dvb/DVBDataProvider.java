/*
 * Serves a single SQLite channel database, wrapped in a static DVBDatabase, through a content
 * provider whose URIs map to table names; query also accepts four special URIs that run raw SQL,
 * execute SQL, import a database file or export the live file. openDatabase is reference counted
 * by openCount, and on the first open it seeds the database from an APK asset, rebuilds it when
 * the stored version differs from DB_VERSION, or imports a channellist.db left in the public
 * Downloads folder. Imports attach the source file as "filedb" and copy its rows across with
 * INSERT ... SELECT. The per-satellite custom path instead inserts rows one at a time, remapping
 * net and transport-stream ids through shared maps. The modified flag is set by EXEC_SQL and
 * IMPORT_DB queries and makes sync push the data through DVBDatabase.sync.
 */
package com.eltavan.dvb;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemProperties;
import android.preference.PreferenceManager;
import android.sen5.Sen5ServiceManager;
import android.util.Log;

import com.eltavan.dvbmw.DVBDatabase;
import com.eltavan.dvbmw.Global;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DVBDataProvider extends ContentProvider{
	static
	{
		// Runs once, when the class is loaded and before any provider method; if either native
		// library is missing, loading fails with UnsatisfiedLinkError and the provider class
		// cannot be used.
		System.loadLibrary("am_adp");
		System.loadLibrary("am_mw");
	}
	private static final String TAG = "DVBDataProvider";
	private static final String AUTHORITY = "com.eltavan.dvb.DVBDataProvider";
	public static final String DB_NAME = "dvb.db";
	public static final String DB_VERSION_FIELD = "DATABASEVERSION";
	/**
	 * openDatabase compares this with the value stored under DB_VERSION_FIELD in the default
	 * SharedPreferences. On a mismatch it deletes dvb.db and reseeds it, so raising this number
	 * forces one rebuild on every device.
	 */
	private static final int DB_VERSION = 19;
	private static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);

	/**
	 * Each odd code is a whole-table URI and the even code after it is the same table with a
	 * numeric id suffix. getTableName has cases only for the whole-table codes, so an id-suffixed
	 * URI matches here but is then rejected as unknown by delete, insert, update and query.
	 */
	private static final int NET = 1;
	private static final int NET_ID = 2;
	private static final int TS = 3;
	private static final int TS_ID = 4;
	private static final int SRV = 5;
	private static final int SRV_ID = 6;
	private static final int EVT = 7;
	private static final int EVT_ID = 8;
	private static final int BOUQ = 9;
	private static final int BOUQ_ID = 10;
	private static final int REC = 11;
	private static final int REC_ID = 12;
	private static final int GRP = 13;
	private static final int GRP_ID = 14;
	private static final int GRP_MAP = 15;
	private static final int GRP_MAP_ID = 16;
	private static final int SUBTITLE = 17;
	private static final int SUBTITLE_ID = 18;
	private static final int TELETEXT = 19;
	private static final int TELETEXT_ID = 20;
	private static final int RAW_SQL = 21;
	private static final int DIMENSION = 22;
	private static final int DIMENSION_ID = 23;
	private static final int SAT_PARA = 24;
	private static final int SAT_PARA_ID = 25;
	private static final int EXEC_SQL = 26;
	private static final int IMPORT_DB = 27;
	private static final int EXPORT_DB = 28;
	private static final int TIMER = 29;
	private static final int TIMER_ID = 30;
	/**
	 * Counts openDatabase calls not yet matched by closeDatabase; only the call that finds it at 0
	 * builds mDB, and only the close that finds it at 1 releases mDB.
	 */
	private static int openCount = 0;
	/**
	 * Set on the first open; copyFromDatabase and copyToDatabase return -1 while it is still null.
	 */
	private static String mFileDBPath = null;

	/**
	 * Sentinel values passed as copyFromDatabase's filePath, meaning "read builtInPath from the
	 * APK assets" rather than a real file path.
	 */
	private static final String DB_FROM_ASSETS_FOLDER = "db_from_apk_assets_folder";
	private static final String DB_FROM_ASSETS_FOLDER_CUSTOM_DB = "db_from_assets_folder_custom_db";
	private static final String DB_DEFAULT_BUILT_IN_NAME = "builtin";
	/**
	 * Shared by every provider instance and by the static helpers; it is null before the first
	 * open and after the last close, and the CRUD methods then return 0 or null instead of
	 * throwing.
	 */
	private static DVBDatabase mDB = null;
	/**
	 * Set only by EXEC_SQL and IMPORT_DB queries and cleared by sync; writes made through insert,
	 * update and delete leave it unchanged.
	 */
	private static boolean modified = false;
	private static final UriMatcher URI_MATCHER;
	private static SharedPreferences mSharedPref = null;
	/**
	 * Maps each net_table db_id in the attached file to the db_id its copy received here.
	 * insertNewDataToNetTable fills it, the ts and srv inserts read it, and loadDBFromCustomFile
	 * clears it when it finishes without an exception.
	 */
	private static Map<Integer, Integer> mNetDbIdMap = new HashMap<Integer, Integer>();
	/**
	 * Non-null only while preloadDBFromSatInfo runs; loadDBFromCustomFile iterates it, so the
	 * custom-database path depends on that method having set it.
	 */
	private static List<DVBSatInfo> mSatInfos;

	static
	{
		// A "#" segment matches digits only, so "srv_table/abc" yields NO_MATCH (-1) rather than
		// SRV_ID.
		URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
		URI_MATCHER.addURI(AUTHORITY, "net_table", NET);
		URI_MATCHER.addURI(AUTHORITY, "net_table/#", NET_ID);
		URI_MATCHER.addURI(AUTHORITY, "ts_table", TS);
		URI_MATCHER.addURI(AUTHORITY, "ts_table/#", TS_ID);
		URI_MATCHER.addURI(AUTHORITY, "srv_table", SRV);
		URI_MATCHER.addURI(AUTHORITY, "srv_table/#", SRV_ID);
		URI_MATCHER.addURI(AUTHORITY, "evt_table", EVT);
		URI_MATCHER.addURI(AUTHORITY, "evt_table/#", EVT_ID);
		URI_MATCHER.addURI(AUTHORITY, "bouq_table", BOUQ);
		URI_MATCHER.addURI(AUTHORITY, "bouq_table/#", BOUQ_ID);
		URI_MATCHER.addURI(AUTHORITY, "rec_table", REC);
		URI_MATCHER.addURI(AUTHORITY, "rec_table/#", REC_ID);
		URI_MATCHER.addURI(AUTHORITY, "grp_table", GRP);
		URI_MATCHER.addURI(AUTHORITY, "grp_table/#", GRP_ID);
		URI_MATCHER.addURI(AUTHORITY, "grp_map_table", GRP_MAP);
		URI_MATCHER.addURI(AUTHORITY, "grp_map_table/#", GRP_MAP_ID);
		URI_MATCHER.addURI(AUTHORITY, "subtitle_table", SUBTITLE);
		URI_MATCHER.addURI(AUTHORITY, "subtitle_table/#", SUBTITLE_ID);
		URI_MATCHER.addURI(AUTHORITY, "teletext_table", TELETEXT);
		URI_MATCHER.addURI(AUTHORITY, "teletext_table/#", TELETEXT_ID);
		URI_MATCHER.addURI(AUTHORITY, "raw_sql", RAW_SQL);
		URI_MATCHER.addURI(AUTHORITY, "dimension_table", DIMENSION);
		URI_MATCHER.addURI(AUTHORITY, "dimension_table/#", DIMENSION_ID);
		URI_MATCHER.addURI(AUTHORITY, "sat_para_table", SAT_PARA);
		URI_MATCHER.addURI(AUTHORITY, "sat_para_table/#", SAT_PARA_ID);
		URI_MATCHER.addURI(AUTHORITY, "timer_table", TIMER);
		URI_MATCHER.addURI(AUTHORITY, "timer_table/#", TIMER_ID);
		URI_MATCHER.addURI(AUTHORITY, "exec_sql", EXEC_SQL);
		URI_MATCHER.addURI(AUTHORITY, "import_db", IMPORT_DB);
		URI_MATCHER.addURI(AUTHORITY, "export_db", EXPORT_DB);
	}

	/**
	 * Returns null for NO_MATCH, for every id-suffixed code and for the four special SQL and file
	 * codes, and logs a warning in each case; callers treat null as an unknown URI.
	 */
	private String getTableName(int id)
	{
		String tableName = null;
		switch (id)
		{
		case NET:
			tableName = new String("net_table");
			break;
		case TS:
			tableName = new String("ts_table");
			break;
		case SRV:
			tableName = new String("srv_table");
			break;
		case EVT:
			tableName = new String("evt_table");
			break;
		case BOUQ:
			tableName = new String("bouq_table");
			break;
		case REC:
			tableName = new String("rec_table");
			break;
		case GRP:
			tableName = new String("grp_table");
			break;
		case GRP_MAP:
			tableName = new String("grp_map_table");
			break;
		case SUBTITLE:
			tableName = new String("subtitle_table");
			break;
		case TELETEXT:
			tableName = new String("teletext_table");
			break;
		case DIMENSION:
			tableName = new String("dimension_table");
			break;
		case SAT_PARA:
			tableName = new String("sat_para_table");
			break;
		case TIMER:
			tableName = new String("timer_table");
			break;
		default:
			Log.w(TAG, "getTableName: id is invalid, id = " + id);
			break;
		}
		return tableName;
	}
	public DVBDataProvider()
	{
	}


	/**
	 * Returns 0 when no database is open, -1 when SQLite reports the database locked, and
	 * otherwise the number of deleted rows. The notifyChange call lets cursors registered in query
	 * on the same URI refresh.
	 */
	@Override
	public int delete(Uri uri, String where, String[] whereArgs)
	{
		try {
			if (null == mDB)
				return 0;
			int id = URI_MATCHER.match(uri);
			String tableName = getTableName(id);
			if (tableName == null)
			{
				// IllegalArgumentException is not the locked-database exception, so it propagates
				// out of the catch below to the caller.
				throw new IllegalArgumentException("Unkown URI: " + uri);
			}
			int res = -1;
			res = mDB.getWritableDatabase().delete(tableName, where, whereArgs);
			getContext().getContentResolver().notifyChange(uri, null);
			return res;
		} catch (SQLiteDatabaseLockedException e) {
			e.printStackTrace();
			Log.e(TAG,"sorry,database is locked by others when you are deleting table data");
			return -1;
		}
	}

	@Override
	public String getType(Uri uri)
	{
		// No MIME type is reported for any URI.
		return null;
	}

	/**
	 * The empty nullColumnHack is passed straight to SQLiteDatabase.insert, which returns -1 on
	 * failure. The returned URI then ends in /-1 rather than the method returning null.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		try {
			String tableName = null;
			if (null == mDB)
				return null;
			int id = URI_MATCHER.match(uri);
			tableName = getTableName(id);
			if (tableName == null)
			{
				throw new IllegalArgumentException("Unkown URI: " + uri);
			}
			long rowId = mDB.getWritableDatabase().insert(tableName, "", values);
			Uri _uri = Uri.withAppendedPath(CONTENT_URI, rowId + "");
			getContext().getContentResolver().notifyChange(uri, null);
			return _uri;
		} catch (SQLiteDatabaseLockedException e) {
			Log.e(TAG,"sorry,database is locked by others when you are inserting table data");
			return null;
		}
	}

	@Override
	public boolean onCreate() {
		Log.d(TAG, "DVBDataProvider onCreate");
		openDatabase(getContext());
		if (null != mDB) {
			return true;
		} else
			return false;
	}

	/**
	 * For table URIs this is a plain query that keeps sortOrder. The special URIs reuse the
	 * parameters: selection carries the SQL text or a file path, sortOrder carries the asset name
	 * for IMPORT_DB, and projection and selectionArgs are ignored.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder)
	{
		Cursor cursor = null;
		if (null == mDB)
			return null;
		int id = URI_MATCHER.match(uri);
		String tableName = getTableName(id);
		// The four special codes have no table name, so they are let through here and handled by
		// the branches below.
		if (tableName == null && id != RAW_SQL && id != EXEC_SQL && id != IMPORT_DB && id != EXPORT_DB)
		{
			throw new IllegalArgumentException("Unkown URI: " + uri);
		}
		if (id == RAW_SQL)
		{
			// No bind arguments are passed, so selection must be a complete SQL statement;
			// selectionArgs is not used.
			cursor = mDB.getReadableDatabase().rawQuery(selection, null);
		} else if (id == EXEC_SQL) {
			Log.d(TAG, "DVBDataProvider excute raw sql");
		    // execSQL returns nothing, so this branch leaves the cursor null; a null result here
		    // does not mean the statement failed.
		    mDB.getWritableDatabase().execSQL(selection);
		    modified = true;
		} else if (id == IMPORT_DB) {
			Log.d(TAG, "Import database from " + selection);
			cursor = null;
			// selection is the source path and sortOrder is used only when selection is one of the
			// asset sentinels. For example, selection "db_from_apk_assets_folder" with sortOrder
			// "builtin.db" reloads that asset, while any other selection is attached as a file and
			// sortOrder is ignored.
			if (copyFromDatabase(getContext(),selection,sortOrder) == -1) {
				return null;
			}
			// A non-null cursor is returned only to signal that the import succeeded; failure
			// returns null a few lines above.
			cursor = new MyCursor();
			modified = true;
		} else if (id == EXPORT_DB) {
			Log.d(TAG, "Export database to " + selection);
			cursor = null;
			// The cursor stays null whatever copyToDatabase returns, so callers get no success
			// result from an export.
			copyToDatabase(getContext(),selection);
		} else {
			cursor = mDB.getReadableDatabase().query(tableName, projection, selection, selectionArgs, null, null, sortOrder);
			if (cursor != null) {
				// Registering the URI ties this cursor to the notifyChange calls in insert and
				// delete.
				cursor.setNotificationUri(getContext().getContentResolver(), uri);
			}
		}
		return cursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs)
	{
		// Returns 0 when no database is open and -1 when the database is locked; otherwise it
		// returns the number of rows SQLite reports as changed.
		if (null == mDB)
			return 0;
		int id = URI_MATCHER.match(uri);
		String tableName = getTableName(id);
		if (tableName == null)
		{
			throw new IllegalArgumentException("Unkown URI: " + uri);
		}
		int cnt =0;
		try
		{
			cnt = mDB.getWritableDatabase().update(tableName, values, selection, selectionArgs);
		} catch (SQLiteDatabaseLockedException e)
		{
			e.printStackTrace();
			Log.e(TAG,"sorry,database is locked by others when you are updating table data");
			cnt = -1;
		}
		return cnt;
	}

	/**
	 * Only the first open chooses a source. A channellist.db in Downloads is imported over the
	 * local database, which is seeded first if absent. A missing local file is seeded from the
	 * assets, and an existing file whose stored version differs is deleted and reseeded.
	 * mFileDBPath must be set before any of these, because copyFromDatabase returns -1 while it is
	 * null. Every call, first or not, increments openCount.
	 */
	public static synchronized void openDatabase(Context ctx) {
		Log.d(TAG, "openDatabase: openCount = " + openCount);
		if (openCount == 0) {
			// The path is under the app's own databases directory; the file itself may not exist
			// yet.
			File file = ctx.getDatabasePath(DB_NAME);
			mFileDBPath = new String(file.getAbsolutePath());
			File folder = Environment.getExternalStoragePublicDirectory(
					Environment.DIRECTORY_DOWNLOADS);
			File channelListDB = new File(folder.getAbsolutePath() + "/channellist.db");
			//import a channel list placed in the public Downloads folder
			if (channelListDB.exists()) {
				Log.d(TAG, "openDatabase: Database channellistDb exists ");
				int ret = 0;
				// The local file is seeded from the assets first, so the Downloads import lands on
				// a database that already has the built-in content.
				if (!file.exists()) {
					mDB = new DVBDatabase(ctx, DB_NAME, 1);
					recoveryDatabase(ctx);
				}
				if (null == mDB) {
					mDB = new DVBDatabase(ctx, DB_NAME, 1);
				}
				// A real path rather than a sentinel, so copyFromDatabase attaches the file
				// directly.
				ret = copyFromDatabase(ctx, channelListDB.getAbsolutePath(), null);
				if (ret < 0) {
					Log.e(TAG, "copyFrom StoragePublicDirectory failure");
				} else {
					if (mSharedPref == null) {
						mSharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
					}
					// The version is stored only when the import succeeded; on failure the next
					// first open falls into the version check.
					mSharedPref.edit().putInt(DB_VERSION_FIELD, DB_VERSION).commit();
				}
				// The file is deleted whether the import succeeded or not, so the same Downloads
				// file is picked up at most once.
				channelListDB.delete();
			} else if (!file.exists()) //First time to create database
			{
				Log.d(TAG, "openDatabase: Database file " + file.getAbsolutePath() + " not exist, now copy from built-in db");
				mDB = new DVBDatabase(ctx, DB_NAME, 1);
				recoveryDatabase(ctx);
			} else {
				//Judge the version of dvb.db file
				mSharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
				// -1 is the default when nothing was ever stored, and it never equals DB_VERSION,
				// so cleared preferences also trigger a rebuild.
				int curVersion = mSharedPref.getInt(DB_VERSION_FIELD, -1);
				Log.d(TAG, "openDatabase: CHECK DVB database version, current/expect:" + curVersion + "/" + DB_VERSION);
				if (curVersion != DB_VERSION) {
					Log.d(TAG, "openDatabase: Now will delete the current version DB, and build the new version DB...");
					File oldDbFile = new File(mFileDBPath);
					// The old file is removed before a new DVBDatabase is made for the same name
					// and reseeded.
					oldDbFile.delete();
					mDB = new DVBDatabase(ctx, DB_NAME, 1);
					recoveryDatabase(ctx);
				}
			}
			// Covers the path where the file exists at the current version and no branch above
			// built mDB. It also covers a reopen after closeDatabase has nulled mDB, since
			// openCount is then 0 again.
			if (null == mDB) {
				mDB = new DVBDatabase(ctx, DB_NAME, 1);
			}
		}
		openCount++;
	}

	/**
	 * Only the close that finds openCount at 1 closes and nulls mDB. Surplus calls decrement to -1
	 * and are clamped back to 0 without touching mDB.
	 */
	public static synchronized void closeDatabase() {
		Log.d(TAG, "closeDatabase: openCount = " + openCount);
		if (openCount == 1) {
			mDB.close();
			mDB = null;
		}
		openCount--;
		if (openCount < 0) {
			openCount = 0;
		}
	}

	/**
	 * Chooses the asset "<product>.db", or "<product>_2.db" for one product name when the
	 * persist.sys.sab.factreset property is not "true" (case-insensitive). If the chosen asset is
	 * absent it falls back to builtin.db. For example, a product "X1" with no X1.db asset loads
	 * builtin.db. The stored version is written only if the load succeeded.
	 */
	private static void recoveryDatabase(Context ctx)
	{
		int ret = -1;

		Sen5ServiceManager sen5Service = (Sen5ServiceManager) ctx.getSystemService("sen5_service");
		// Side effect: the customer and product names are stored in Global for other code to read.
		Global.currentCustomerName = sen5Service.getCustomerName();
		Global.currentProductName = sen5Service.getProductName();

		Log.d(TAG, "currentProductName ---------------------->" + Global.currentProductName);

		// SystemProperties.get returns "false" here when the property is unset, which selects the
		// "_2" asset for that product.
		String sab_factreset = SystemProperties.get("persist.sys.sab.factreset", "false");
		Log.d(TAG, "sab_factreset ---------------------->" + sab_factreset);

		String tempName = Global.currentProductName.equals("SU6B0B_EU049") &&  !sab_factreset.equalsIgnoreCase("true") ? Global.currentProductName + "_2"+ ".db" : Global.currentProductName + ".db";
		if (!dbFileIsExist(ctx, tempName))
		{
			tempName = "builtin" + ".db";
		}

		ret = copyFromDatabase(ctx, DB_FROM_ASSETS_FOLDER, tempName);
		if(ret < 0)
		{
			Log.e(TAG, "copyFromDatabase failure");
		 }else
		 {
			 if (mSharedPref == null)
			 {
				mSharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
			 }
			 mSharedPref.edit().putInt(DB_VERSION_FIELD, DB_VERSION).commit();
		 }
	}

	/**
	 * Merges the asset "custom_<product>.db" per satellite into the open database; returns 0 on
	 * success or -1. mSatInfos is set only for the duration of the copy and reset to null
	 * afterwards, including after a failed copy.
	 */
	public static int preloadDBFromSatInfo(Context ctx, List<DVBSatInfo> satInfos)
	{
		int ret = -1;
		mSatInfos = satInfos;
		Sen5ServiceManager sen5Service = (Sen5ServiceManager) ctx.getSystemService("sen5_service");
		Global.currentCustomerName = sen5Service.getCustomerName();
		Global.currentProductName = sen5Service.getProductName();

		Log.d(TAG, "currentProductName ---------------------->" + Global.currentProductName);
		ret = copyFromDatabase(ctx, DB_FROM_ASSETS_FOLDER_CUSTOM_DB, "custom_" + Global.currentProductName + ".db");
		mSatInfos = null;
		return ret;
	}
	/**
	 * Works in two stages. First it resolves a readable path: for a sentinel it copies the asset
	 * builtInPath into the app's private files directory, overwriting any earlier copy, and uses
	 * that file; otherwise it uses filePath as is. Then it loads from that path. The result is 0
	 * when the load stage completes, and -1 when mFileDBPath is null, the asset copy throws, or
	 * the load throws.
	 */
	private static int copyFromDatabase(Context ctx,String filePath, String builtInPath) {
		Log.d(TAG, "copyFromDatabase: filePath = " + filePath + " mFileDBPath = " + mFileDBPath + " DBName= " + builtInPath);
		if (null == mFileDBPath) {
			Log.d(TAG, "copyFromDatabase: mFileDBPath =  NULL");
			return -1;
		}
		String myInputFilePath = null;
		int ret = -1;
		try {
			if (filePath.equals(DB_FROM_ASSETS_FOLDER) || filePath.equals(DB_FROM_ASSETS_FOLDER_CUSTOM_DB)) {

				Log.d(TAG, "copyFromDatabase: filePath equals built-in");
				//copy the db from the apk assets into the app's files dir
				final InputStream inputStream = ctx.getAssets().open(builtInPath);
				OutputStream outputStream = ctx.openFileOutput(builtInPath,ctx.MODE_PRIVATE);
				// read returns -1 at end of stream, so the loop copies 1024-byte chunks until
				// then.
				byte[] buffer = new byte[1024];
				int length ;
				while((length = inputStream.read(buffer)) > 0){
					outputStream.write(buffer,0,length);
				}
				inputStream.close();
				outputStream.close();

				// getFileStreamPath resolves the same name in the files directory that
				// openFileOutput just wrote, giving SQLite a real file to attach.
				File file = ctx.getFileStreamPath(builtInPath);
				myInputFilePath = new String(file.getAbsolutePath());
			}else{
				Log.d(TAG, "copyFromDatabase: filePath != built-in");
				myInputFilePath = new String(filePath);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (myInputFilePath != null) {
			try {
				if (filePath.equals(DB_FROM_ASSETS_FOLDER)) {
					loadDBFromFile(myInputFilePath, false);
				}
				
				// The custom sentinel goes through loadDBFromCustomFile, which merges per
				// satellite; any other value reaches loadDBFromFile with isFromUSB true.
				if (filePath.equals(DB_FROM_ASSETS_FOLDER_CUSTOM_DB)) {
					loadDBFromCustomFile(myInputFilePath);
				} else {
					loadDBFromFile(myInputFilePath, true);
				}
				ret = 0;
			} catch (Exception e) {
				Log.w(TAG, "loadDBFromFile failture,db file is error format ");
			}
		}
		Log.d(TAG, "copyFromDatabase: Copying Done");
		return ret;
	}

	/**
	 * Exports by copying the live dvb.db file byte for byte to path, deleting any existing file
	 * there first. It returns 0 only if the whole copy completed; otherwise it returns -1.
	 */
	private static int copyToDatabase(Context ctx, String path)
	{
		Log.d(TAG, "copyToDatabase: filePath = " + path);
		if (mFileDBPath == null)
		{
			Log.d(TAG, "copyToDatabase: mFileDBPath =  NULL");
			return -1;
		}
		int ret = -1;
		InputStream in = null;
		OutputStream out = null;
		try
		{
			File destFile = new File(path);
			if (destFile.exists()) {
				destFile.delete();
			}
			destFile.createNewFile();
			in = new FileInputStream(mFileDBPath);
			out = new FileOutputStream(destFile);
			// A 100 KB buffer; the read loop ends when read returns -1.
			byte[] buf = new byte[102400];
			int len;
			Log.d(TAG, "Copying to database :" + path);
			while ((len = in.read(buf)) > 0)
			{
				out.write(buf, 0, len);
			}
			out.flush();
			out.close();
			in.close();
			ret = 0;
		} catch (Exception e)
		{
			e.printStackTrace();
		} finally {
			// Runs after both the success and failure paths, so the streams are closed even when
			// the copy throws partway through.
			try { if (in != null) in.close(); } catch (Exception ex) { }
			try { if (out != null) out.close(); } catch (Exception ex) { }
		}
		Log.d(TAG, "copyToDatabase: finish");
		return ret;
	}

	/**
	 * Checks the APK assets, not the file system, by trying to open the name; any exception,
	 * including a missing asset, gives false.
	 */
	private static boolean dbFileIsExist(Context ctx, String filePath)
	{
		boolean ret = true;

		try {
			final InputStream inputStream = ctx.getAssets().open(filePath);
			if(inputStream != null)
			{
				inputStream.close();
			}
		} catch (Exception e) {
			Log.d(TAG, filePath + " is not exist");
			ret = false;
		}
		return ret;
	}

	// doubles single quotes so a value can be embedded in a quoted SQL literal
	private static String escapeQuotes(String value) {
		// For example, a name like Rock 'n' Roll becomes Rock ''n'' Roll, which SQLite reads back
		// as the original inside '...'. null is returned as null, and string concatenation then
		// writes it as the text null.
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Empties every table named in getTableName except bouq_table; with no open database it logs
	 * and returns without changing anything.
	 */
	private static void clearDB() {
		Log.d(TAG, "clearDB: enter");
		if (null == DVBDataProvider.getDatabase()) {
			Log.e(TAG, "clearDB: DVBDataProvider.getDatabase() = NULL ");
			return;
		}
		DVBDataProvider.getDatabase().getWritableDatabase().execSQL("delete from net_table");
		DVBDataProvider.getDatabase().getWritableDatabase().execSQL("delete from ts_table");
		DVBDataProvider.getDatabase().getWritableDatabase().execSQL("delete from srv_table");
		DVBDataProvider.getDatabase().getWritableDatabase().execSQL("delete from rec_table");
		DVBDataProvider.getDatabase().getWritableDatabase().execSQL("delete from grp_table");
		DVBDataProvider.getDatabase().getWritableDatabase().execSQL("delete from grp_map_table");
		DVBDataProvider.getDatabase().getWritableDatabase().execSQL("delete from subtitle_table");
		DVBDataProvider.getDatabase().getWritableDatabase().execSQL("delete from teletext_table");
		DVBDataProvider.getDatabase().getWritableDatabase().execSQL("delete from evt_table");
		DVBDataProvider.getDatabase().getWritableDatabase().execSQL("delete from dimension_table");
		DVBDataProvider.getDatabase().getWritableDatabase().execSQL("delete from sat_para_table");
		DVBDataProvider.getDatabase().getWritableDatabase().execSQL("delete from timer_table");
		Log.d(TAG, "clearDB: SUCCESS");
	}

	/**
	 * Attaches filePath as "filedb" and, in one transaction, appends seven of its tables with
	 * INSERT ... SELECT *, so the source tables need the same column count and order as the local
	 * ones. With isFromUSB true the clear runs inside the transaction, so a failed copy rolls the
	 * cleared rows back. With false the clear is done first and is not undone. Tables that are
	 * cleared but not listed, such as evt_table, rec_table and timer_table, end up empty.
	 */
	private static void loadDBFromFile(String filePath, boolean isFromUSB) {

		Log.d(TAG, "loadDBFromFile: enter isFromUSB = " + isFromUSB);
		if (null == getDatabase()) {
			Log.e(TAG, "loadDBFromFile: DVBDataProvider.getDatabase() = NULL ");
			return;
		}

		if (!isFromUSB) {
			clearDB();
		}

		try {
			Log.d(TAG, "loadDBFromFile: execSQL(attach database'" + filePath + "' as filedb");
			// SQLite refuses ATTACH inside an open transaction, so the attach comes before
			// beginTransaction; escapeQuotes keeps a path containing a quote inside a single
			// literal.
			mDB.getWritableDatabase().execSQL("attach database '" + escapeQuotes(filePath) + "' as filedb");
			getDatabase().getWritableDatabase().beginTransaction();

			if (isFromUSB)
			     clearDB();

			getDatabase().getWritableDatabase().execSQL("insert into net_table select * from filedb.net_table");
			getDatabase().getWritableDatabase().execSQL("insert into ts_table select * from filedb.ts_table");
			getDatabase().getWritableDatabase().execSQL("insert into srv_table select * from filedb.srv_table");
			getDatabase().getWritableDatabase().execSQL("insert into grp_table select * from filedb.grp_table");
			getDatabase().getWritableDatabase().execSQL("insert into grp_map_table select * from filedb.grp_map_table");

			getDatabase().getWritableDatabase().execSQL("insert into dimension_table select * from filedb.dimension_table");
			getDatabase().getWritableDatabase().execSQL("insert into sat_para_table select * from filedb.sat_para_table");
			getDatabase().getWritableDatabase().setTransactionSuccessful();
		} finally {
			// endTransaction commits only when setTransactionSuccessful was reached and rolls back
			// otherwise. Detach follows it because SQLite also refuses DETACH while a transaction
			// is open.
			getDatabase().getWritableDatabase().endTransaction();
			try {
			     mDB.getWritableDatabase().execSQL("detach database filedb");
			} catch (SQLException e) {
				 Log.w(TAG, "loadDBFromFile: detach database filedb failure");
			}
		}
		Log.d(TAG, "loadDBFromFile: Loading Done!");
	}

	/**
	 * Finds a satellite in the attached file by its lof_hi, lof_lo and sat_longitude values and
	 * returns the db_id of the first match, or -1; the caller treats any value above 0 as found.
	 */
	private static int findSatInFileDB(DVBSatInfo mSatInfo) {
		Cursor cursor = null;
		int result = -1; // db id is more than 0
		try {
			cursor = getDatabase().getWritableDatabase().rawQuery("select db_id from filedb.sat_para_table where lof_hi=" + mSatInfo.lof_hi
					+ " and lof_lo=" + mSatInfo.lof_lo + " and sat_longitude=" + mSatInfo.sat_longitude,null);
			if (cursor != null &&cursor.getCount()>0) {
				if (cursor.moveToFirst()) {
					result = cursor.getInt(cursor.getColumnIndex("db_id"));
				}
			}
		} finally {
			if (cursor != null) {
				if (!cursor.isClosed()) {
					cursor.close();
				}
			}
		}
		return result;
	}


	/**
	 * Removes this satellite's transport streams and services from the local database by its
	 * sat_db_id, and empties evt_table entirely, not only for this satellite.
	 */
	private static void deleteTpAndProgramBySatInfo(DVBSatInfo mSatInfo) {
		getDatabase().getWritableDatabase().execSQL("delete from ts_table where db_sat_para_id=" + mSatInfo.sat_db_id);
		getDatabase().getWritableDatabase().execSQL("delete from srv_table where db_sat_para_id=" + mSatInfo.sat_db_id);
		getDatabase().getWritableDatabase().execSQL("delete from evt_table");
	}

	/**
	 * For each file transport stream of the given satellite, inserts a local row with db_net_id
	 * remapped through mNetDbIdMap and db_sat_para_id set to the local satellite id. It then
	 * records file ts db_id to local db_id in outMap for insertNewSrvDataToSrvTable.
	 * insertNewDataToNetTable must run first, or the net lookups fail.
	 */
	private static void insertNewTpDataToTsTable(int fileDbSatId, DVBSatInfo nativeSatInfo,Map<Integer, Integer> outMap) {
		Cursor cursor = null;
		Log.d(TAG, "insertNewTpDataToTsTable:enter");
		getDatabase().getWritableDatabase().beginTransaction();
		try {
			cursor = getDatabase().getWritableDatabase().rawQuery("select * from filedb.ts_table where db_sat_para_id=" + fileDbSatId,null);
			if (cursor != null &&cursor.getCount()>0) {
				if (cursor.moveToFirst()) {
					while (!cursor.isAfterLast()) {
						Cursor c2 = null;
						int srcFileDbTsId = cursor.getInt(cursor.getColumnIndex("db_id"));
						int src = cursor.getInt(cursor.getColumnIndex("src"));
						int netDbId = cursor.getInt(cursor.getColumnIndex("db_net_id"));
						// Unboxing the map result throws NullPointerException for a net id that
						// was not mapped; the exception skips setTransactionSuccessful, so every
						// row of this call is rolled back.
						int destDbNetId = mNetDbIdMap.get(netDbId);
						int tsId = cursor.getInt(cursor.getColumnIndex("ts_id"));
						int modulation = cursor.getInt(cursor.getColumnIndex("freq"));
						int symbol_rate = cursor.getInt(cursor.getColumnIndex("symb"));
						int band_width = cursor.getInt(cursor.getColumnIndex("mod"));
						int freq = cursor.getInt(cursor.getColumnIndex("bw"));
						int snr = cursor.getInt(cursor.getColumnIndex("snr"));
						int ber = cursor.getInt(cursor.getColumnIndex("ber"));
						int strength = cursor.getInt(cursor.getColumnIndex("strength"));
						cursor.getInt(cursor.getColumnIndex("db_sat_para_id"));
						int polar = cursor.getInt(cursor.getColumnIndex("polar"));
						int dvbtFlag = cursor.getInt(cursor.getColumnIndex("dvbt_flag"));
						getDatabase().getWritableDatabase().execSQL("insert into ts_table (src,db_net_id,ts_id,freq,symb,mod,bw,snr,ber,strength,db_sat_para_id,polar,dvbt_flag) values ('"+ src + "','"
										+ destDbNetId+ "','"+ tsId + "','"+ modulation+ "','"
										+ symbol_rate+ "','"+ band_width+ "','"
										+ freq+ "','"+ snr+ "','"
										+ ber+ "','"+ strength
										+ "','"+nativeSatInfo.sat_db_id+ "','"+polar+ "','"+dvbtFlag+ "')");
						try {
							// The new db_id is taken as the last row of an unordered select over
							// the whole ts_table.
							c2 = getDatabase().getWritableDatabase().rawQuery("select db_id from ts_table", null);
							if (c2 != null && c2.getCount() > 0) {
								if (c2.moveToLast()) {
									int nativeDbId = c2.getInt(c2.getColumnIndex("db_id"));
									outMap.put(srcFileDbTsId, nativeDbId);
								}
							}
						} finally {
							if (c2 != null) {
								if (!c2.isClosed()) {
									c2.close();
								}
							}
						}
						cursor.moveToNext();
					}
				}
			}
			getDatabase().getWritableDatabase().setTransactionSuccessful();
		} finally {
			getDatabase().getWritableDatabase().endTransaction();
			if (cursor != null) {
				if (!cursor.isClosed()) {
					cursor.close();
				}
			}
		}
		Log.d(TAG, "insertNewTpDataToTsTable:FINISH");
	}

	/**
	 * Appends every net_table row of the attached file, with no satellite filter and without
	 * deleting existing local rows. It records each file db_id against the new local db_id; for
	 * example, file net 3 inserted as local row 8 gives the entry 3 to 8. The -1 to -1 entry lets
	 * rows whose db_net_id is -1 keep that value.
	 */
	private static void insertNewDataToNetTable() {
		Cursor cursor = null;
		mNetDbIdMap.put(-1, -1);
		getDatabase().getWritableDatabase().beginTransaction();
		try {
			cursor = getDatabase().getWritableDatabase().rawQuery("select * from filedb.net_table",null);
			if (cursor != null &&cursor.getCount()>0) {
				if (cursor.moveToFirst()) {
					while (!cursor.isAfterLast()) {
						int srcFileDbNetId = cursor.getInt(cursor.getColumnIndex("db_id"));
						String name = cursor.getString(cursor.getColumnIndex("name"));
						int id = cursor.getInt(cursor.getColumnIndex("network_id"));
						int src = cursor.getInt(cursor.getColumnIndex("src"));
						getDatabase().getWritableDatabase().execSQL("insert into net_table ( name,network_id,src" +
								" ) values ('"+ escapeQuotes(name) + "','"            + id + "','"            + src
								+ "')");
						Cursor c2 = null;
						try {
							// As with ts_table, the new id is read back as the last row of an
							// unordered select.
							c2 = getDatabase().getWritableDatabase().rawQuery("select db_id from net_table",null);
							if (c2 != null &&c2.getCount()>0) {
								if (c2.moveToLast()) {
									int nativeDbId = c2.getInt(c2.getColumnIndex("db_id"));
									mNetDbIdMap.put(srcFileDbNetId, nativeDbId);
								}
							}
						} finally {
							if (c2 != null) {
								if (!c2.isClosed()) {
									c2.close();
								}
							}
						}
						cursor.moveToNext();
					}
				}
			}
			getDatabase().getWritableDatabase().setTransactionSuccessful();
		} finally {
			getDatabase().getWritableDatabase().endTransaction();
			if (cursor != null) {
				if (!cursor.isClosed()) {
					cursor.close();
				}
			}
		}
	}

	/**
	 * Copies the satellite's services from the attached file. db_net_id and db_ts_id are remapped
	 * through mNetDbIdMap and inMap, db_sat_para_id is replaced by the local satellite id,
	 * scan_type is written as 0, and a NULL ts_id becomes -1. Other columns, such as db_sub_id,
	 * are copied unchanged.
	 */
	private static void insertNewSrvDataToSrvTable(int fileDbSatId, DVBSatInfo nativeSatInfo, Map<Integer, Integer> inMap) {
		Cursor cursor = null;
		Log.d(TAG,"insertNewSrvDataToSrvTable begin");
		getDatabase().getWritableDatabase().beginTransaction();
		try {
			cursor = getDatabase().getWritableDatabase().rawQuery(
					"select * from filedb.srv_table where db_sat_para_id=" + fileDbSatId,null);
			if (cursor != null &&cursor.getCount()>0) {
				if (cursor.moveToFirst()) {
					while (!cursor.isAfterLast()) {
						cursor.getInt(cursor.getColumnIndex("db_id"));
						int src = cursor.getInt(cursor.getColumnIndex("src"));
						int fileDbNetId = cursor.getInt(cursor.getColumnIndex("db_net_id"));
						int destDbNetId = mNetDbIdMap.get(fileDbNetId);
						// A db_ts_id with no entry in inMap throws NullPointerException on
						// unboxing and rolls back this call's transaction.
						int destDbTsId = inMap.get(cursor.getInt(cursor.getColumnIndex("db_ts_id")));
						String name = cursor.getString(cursor.getColumnIndex("name"));
						int service_id = cursor.getInt(cursor.getColumnIndex("service_id"));
						int service_type = cursor.getInt(cursor.getColumnIndex("service_type"));
						int eit_sch = cursor.getInt(cursor.getColumnIndex("eit_schedule_flag"));
						int eit_pf = cursor.getInt(cursor.getColumnIndex("eit_pf_flag"));
						int running = cursor.getInt(cursor.getColumnIndex("running_status"));
						int free_ca = cursor.getInt(cursor.getColumnIndex("free_ca_mode"));
						int volume = cursor.getInt(cursor.getColumnIndex("volume"));
						int track = cursor.getInt(cursor.getColumnIndex("aud_track"));
						int vid_pid = cursor.getInt(cursor.getColumnIndex("vid_pid"));
						int vid_fmt = cursor.getInt(cursor.getColumnIndex("vid_fmt"));
						int scrambled = cursor.getInt(cursor.getColumnIndex("scrambled_flag"));
						int current_aud = cursor.getInt(cursor.getColumnIndex("current_aud"));
						String aud_pids = cursor.getString(cursor.getColumnIndex("aud_pids"));
						String aud_fmts = cursor.getString(cursor.getColumnIndex("aud_fmts"));
						String aud_langs = cursor.getString(cursor.getColumnIndex("aud_langs"));
						int sub_db_id = cursor.getInt(cursor.getColumnIndex("db_sub_id"));
						int chan_num = cursor.getInt(cursor.getColumnIndex("chan_num"));
						int skip = cursor.getInt(cursor.getColumnIndex("skip"));
						int lock = cursor.getInt(cursor.getColumnIndex("lock"));
						int favor = cursor.getInt(cursor.getColumnIndex("favor"));
						Log.d(TAG,"insertNewSrvDataToSrvTable 4" );
						int lcn = cursor.getInt(cursor.getColumnIndex("lcn"));
						int sd_lcn= cursor.getInt(cursor.getColumnIndex("sd_lcn"));
						int hd_lcn = cursor.getInt(cursor.getColumnIndex("hd_lcn"));
						int default_chan_num = cursor.getInt(cursor.getColumnIndex("default_chan_num"));
						int chan_order = cursor.getInt(cursor.getColumnIndex("chan_order"));
						int db_sat_para_id = cursor.getInt(cursor.getColumnIndex("db_sat_para_id"));
						int dvbt2_plp_id = cursor.getInt(cursor.getColumnIndex("dvbt2_plp_id"));
						int major_chan_num = cursor.getInt(cursor.getColumnIndex("major_chan_num"));
						int minor_chan_num = cursor.getInt(cursor.getColumnIndex("minor_chan_num"));
						int access_controlled = cursor.getInt(cursor.getColumnIndex("access_controlled"));
						int hidden = cursor.getInt(cursor.getColumnIndex("hidden"));
						int hide_guide = cursor.getInt(cursor.getColumnIndex("hide_guide"));
						int source_id = cursor.getInt(cursor.getColumnIndex("source_id"));
						int pmt_pid = cursor.getInt(cursor.getColumnIndex("pmt_pid"));
						String provider_name = cursor.getString(cursor.getColumnIndex("provider_name"));
						int pcr_pid = cursor.getInt(cursor.getColumnIndex("pcr_pid"));

						int hd = cursor.getInt(cursor.getColumnIndex("hd"));
						String ca_systems = cursor.getString(cursor.getColumnIndex("ca_systems"));
						int one_seg = cursor.getInt(cursor.getColumnIndex("one_seg"));
						int lcn_visiable = cursor.getInt(cursor.getColumnIndex("lcn_visiable"));
						String target_region = cursor.getString(cursor.getColumnIndex("target_region"));
						Log.d(TAG,"insertNewSrvDataToSrvTable 5" );
						int ts_id = cursor.isNull(cursor.getColumnIndex("ts_id"))? -1:cursor.getInt(cursor.getColumnIndex("ts_id"));
						Log.d(TAG,"insertNewSrvDataToSrvTable 6" );
						getDatabase().getWritableDatabase().execSQL(
								"insert into srv_table (src,db_net_id,db_ts_id,name,service_id," +
								"service_type,eit_schedule_flag,eit_pf_flag,running_status,free_ca_mode,volume"
										+ ",aud_track,vid_pid,vid_fmt,scrambled_flag,current_aud,aud_pids" +
										",aud_fmts,aud_langs,db_sub_id,chan_num,skip,lock,favor,lcn"+ ",sd_lcn,hd_lcn"+ ",default_chan_num" +
										",chan_order,db_sat_para_id,dvbt2_plp_id,major_chan_num,minor_chan_num," +
										"access_controlled,hidden,hide_guide,source_id,pmt_pid,provider_name," +
										"pcr_pid,hd,ca_systems,one_seg,lcn_visiable,target_region,ts_id,scan_type"
										+ ") values ('"+ src + "','"
								+ destDbNetId+ "','"
								+ destDbTsId + "','"
								+ escapeQuotes(name)+ "','"
								+ service_id+ "','"
								+ service_type + "','"
								+ eit_sch+ "','"
								+ eit_pf + "','"
								+ running+ "','"
								+ free_ca+ "','"
								+ volume+ "','"
								+ track + "','"
								+ vid_pid+ "','"
								+ vid_fmt + "','"
								+ scrambled+ "','"
								+ current_aud + "','"
								+ escapeQuotes(aud_pids)+ "','"
								+ escapeQuotes(aud_fmts) + "','"
								+ escapeQuotes(aud_langs)+ "','"
								+ sub_db_id + "','"
								+ chan_num+ "','"
								+ skip + "','"
								+ lock + "','"
								+ favor+ "','"
								+ lcn + "','"
								+ sd_lcn+ "','"
								+ hd_lcn + "','"
								+ default_chan_num+ "','"
								+ chan_order + "','"
								+ nativeSatInfo.sat_db_id + "','"
								+ dvbt2_plp_id + "','"
								+ major_chan_num + "','"
								+ minor_chan_num + "','"
								+ access_controlled + "','"
								+ hidden + "','"
								+ hide_guide + "','"
								+ source_id + "','"
								+ pmt_pid + "','"
						        + escapeQuotes(provider_name) + "','"
						        + pcr_pid + "','"
							    + hd + "','"
								+ escapeQuotes(ca_systems) + "','"
								+ one_seg + "','"
								+ lcn_visiable +"','"
								+ escapeQuotes(target_region) +"','"
								+ ts_id +"','"
								+ "0"
								+ "')");
						cursor.moveToNext();
					}
				}
			}
			getDatabase().getWritableDatabase().setTransactionSuccessful();
		} finally {
			getDatabase().getWritableDatabase().endTransaction();
			if (cursor != null) {
				if (!cursor.isClosed()) {
					cursor.close();
				}
			}
		}
		Log.d(TAG,"insertNewSrvDataToSrvTable END");
	}

	/**
	 * Attaches filePath as "filedb", copies its networks, then for each satellite in mSatInfos
	 * that the file also contains replaces the local transport streams and services with the
	 * file's. Each helper commits its own transaction, so an exception midway leaves earlier
	 * satellites already replaced. detach runs in the finally block, but the map clearing below is
	 * reached only when no exception escaped.
	 */
	private static void loadDBFromCustomFile(String filePath) {
		Log.d(TAG, "loadDBFromCustomFile: enter");
		if (null == getDatabase()) {
			Log.e(TAG, "loadDBFromCustomFile: DVBDataProvider.getDatabase() = NULL ");
			return;
		}
		try {
			Log.d(TAG, "loadDBFromCustomFile: execSQL(attach database'" + filePath + "' as filedb");
			mDB.getWritableDatabase().execSQL("attach database '" + escapeQuotes(filePath) + "' as filedb");

			insertNewDataToNetTable();
            /*replace the TPs and programs of each satellite found in the file db*/
			for (DVBSatInfo mSatInfo : mSatInfos) {
				// A fresh map per satellite, so transport-stream ids from one satellite are never
				// used to remap another satellite's services.
				Map<Integer, Integer> map = new HashMap<Integer, Integer>();
				int fileDbDataSatId = findSatInFileDB(mSatInfo);
				if (fileDbDataSatId > 0) {
					deleteTpAndProgramBySatInfo(mSatInfo);
					insertNewTpDataToTsTable(fileDbDataSatId,mSatInfo, map);
					insertNewSrvDataToSrvTable(fileDbDataSatId,mSatInfo, map);
				} else {
					Log.d(TAG, "no find this sattilte");
				}
			}
		}finally {
			try {
				mDB.getWritableDatabase().execSQL("detach database filedb");
			} catch (SQLException e) {
				Log.w(TAG, "loadDBFromCustomFile: detach database filedb failure");
			}
		}
		if (mNetDbIdMap != null && !mNetDbIdMap.isEmpty()) {
			mNetDbIdMap.clear();
		}
		Log.d(TAG, "loadDBFromCustomFile: Loading Done!");
	}

	/**
	 * Null until the first openDatabase call.
	 */
	public static String getFileDBPath() {
		return mFileDBPath;
	}

	/**
	 * Calls DVBDatabase.sync only when an EXEC_SQL or IMPORT_DB query has set modified since the
	 * last sync; otherwise it does nothing.
	 */
	public synchronized static void sync() {
		if(modified)
		{
			Log.d(TAG, "sync: starting...");
			DVBDatabase.sync();
			modified = false;
			Log.d(TAG, "sync: finish");
		}
    }

	/**
	 * Returns null before the first open and after the last closeDatabase, which every static
	 * helper here checks or depends on.
	 */
	public static DVBDatabase getDatabase()
	{
		return mDB;
	}
}
