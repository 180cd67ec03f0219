/*
 * Persists Telrilin and RecommendApp records in one SQLite database reached through a shared
 * helper from getInstance. Writers hand a complete list to a resetData method, which deletes the
 * table's rows and inserts the list. Readers call a get...Data method that maps every row back
 * into a new object list. Each of these public methods opens the database itself and closes it
 * before returning.
 */
package com.telrilin.zhaonimeigonglue.database;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.telrilin.zhaonimeigonglue.bean.Telrilin;
import com.telrilin.zhaonimeigonglue.bean.RecommendApp;
import com.telrilin.zhaonimeigonglue.common.Logs;

import java.util.ArrayList;

/**
 * Stores three tables of server-fed data: server_telrilin, my_telrilin and recommend_app. Each reset
 * method replaces a whole table in one transaction.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
	/**
	 * Once created, the instance is kept in this static field, so only the context given on the
	 * first call is used.
	 */
	private static DatabaseHelper mInstance = null;
	private static final String DATABASE_NAME = "ZhaonimeiTelrilin";
	private static final int DATABASE_VERSION = 2;

	public static DatabaseHelper getInstance(Context ctx) {
		if(mInstance == null) {
			mInstance = new DatabaseHelper(ctx);
		}
		return mInstance;
	}

	private DatabaseHelper(Context context) {
		this(context, DATABASE_NAME);
	}

	private DatabaseHelper(Context context, String name) {
		this(context, name, DATABASE_VERSION);
	}

	private DatabaseHelper(Context context, String name, int version) {
		this(context, name, null, version);
	}

	/**
	 * A null factory makes SQLite use its default cursors.
	 */
	private DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Runs only when the database file does not exist yet, creating all three tables at once.
		createServerTelrilinTable(db);
		createMyTelrilinTable(db);
		createRecommendAppTable(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// A version 1 database lacks recommend_app, so upgrading from it adds only that table; any
		// other old version is left unchanged.
		if(oldVersion == 1) {
			createRecommendAppTable(db);
		}
	}

	public void createServerTelrilinTable(SQLiteDatabase db) {
		// nid is not declared unique, so the same nid can be stored twice; dowload is the column
		// name every insert and query here uses.
		String sql = "CREATE TABLE server_telrilin (_id INTEGER DEFAULT '1' NOT NULL PRIMARY KEY AUTOINCREMENT, " +
				"nid INTEGER NOT NULL, timestamp INTEGER, title TEXT NOT NULL, ishot INTEGER, isnew INTEGER, dowload INTEGER, " +
				"url TEXT)";

		try {
			db.execSQL(sql);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public void createMyTelrilinTable(SQLiteDatabase db) {
		String sql = "CREATE TABLE my_telrilin (_id INTEGER DEFAULT '1' NOT NULL PRIMARY KEY AUTOINCREMENT, " +
				"nid INTEGER NOT NULL, timestamp INTEGER, title TEXT NOT NULL, " +
				"url TEXT)";

		try {
			db.execSQL(sql);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public void createRecommendAppTable(SQLiteDatabase db) {
		String sql = "CREATE TABLE recommend_app (_id INTEGER DEFAULT '1' NOT NULL PRIMARY KEY AUTOINCREMENT, " +
				"nid INTEGER NOT NULL, timestamp INTEGER, title TEXT NOT NULL, summary TEXT, image TEXT, " +
				"url TEXT, rating INTEGER)";

		try {
			db.execSQL(sql);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/*
	 *	server_telrilin - Table
 	 */
	public boolean insertServerTelrilin(SQLiteDatabase db, Telrilin gl) {
		// Booleans are stored as 1 or 0 and read back with == 1 in getServerTelrilinData.
		int ishot = gl.mIsHot ? 1 : 0;
		int isnew = gl.mIsNew ? 1 : 0;
		int download = gl.mHasDownload ? 1 : 0;

		String sql = "INSERT INTO server_telrilin(nid, timestamp, title, ishot, isnew, dowload, url) " +
						"values(?, ?, ?, ?, ?, ?, ?)";

		Logs.e("kke", "sql = " + sql);

		try {
			// Values are bound as ? arguments rather than spliced into the SQL, so quotes in a
			// title are stored unchanged.
			db.execSQL(sql, new Object[] { gl.mNid, gl.mTimestamp, String.valueOf(gl.mTitle), ishot, isnew,
					download, String.valueOf(gl.mFileUrl) });
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}

	public boolean clearServerTelrilin(SQLiteDatabase db) {
		String sql = "DELETE FROM server_telrilin";

		try {
			db.execSQL(sql);
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}

	/**
	 * If any insert fails, ret stays below list.size(), so the transaction is not marked
	 * successful and endTransaction rolls back, keeping the old rows. An empty list gives ret == 0
	 * == size and commits an empty table. A null list throws at list.size(), is printed, and
	 * returns false.
	 */
	public boolean resetDataServerTelrilin(ArrayList<Telrilin> list) {
		boolean success = false;
		SQLiteDatabase db = this.getWritableDatabase();
		db.beginTransaction();

		try {
			if (clearServerTelrilin(db)) {
				int ret = 0;
				for (int i = 0 ; i < list.size() ; i++) {
					if (insertServerTelrilin(db, list.get(i))) {
						ret++;
					}
				}
				if (ret == list.size()) {
					success =  true;
					db.setTransactionSuccessful();
				}
			}
		}catch (Exception error) {
			error.printStackTrace();
		} finally {
			db.endTransaction();
		}

		// Closes the database this call opened; later calls reopen it through getWritableDatabase
		// or getReadableDatabase.
		db.close();

		return success;
	}

	/**
	 * Rows come back in whatever order SQLite yields, with no sort. If the query throws, the list
	 * is empty rather than null.
	 */
	public ArrayList<Telrilin> getServerTelrilinData() {
		Logs.e("kke", "getServerTelrilinData");
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = null;
		ArrayList<Telrilin> list = new ArrayList<Telrilin>();

		try {
			cursor = db.query("server_telrilin",null,null,null,null,null,null);
		} catch (SQLException e) {
			e.printStackTrace();
		}

		if(cursor != null) {
			int nidIndex = cursor.getColumnIndex("nid");
			int timestampIndex = cursor.getColumnIndex("timestamp");
			int titleIndex = cursor.getColumnIndex("title");
			int ishotIndex = cursor.getColumnIndex("ishot");
			int isnewIndex = cursor.getColumnIndex("isnew");
			int dowloadIndex = cursor.getColumnIndex("dowload");
			int urlIndex = cursor.getColumnIndex("url");

			// On an empty cursor moveToFirst leaves isAfterLast true, so no rows are added.
			for(cursor.moveToFirst(); !cursor.isAfterLast() ; cursor.moveToNext()) {
				Telrilin gl = new Telrilin();
				gl.mNid = cursor.getInt(nidIndex);
				gl.mTimestamp = cursor.getLong(timestampIndex);
				gl.mTitle = cursor.getString(titleIndex);
				gl.mIsHot = cursor.getInt(ishotIndex) == 1;
				gl.mIsNew = cursor.getInt(isnewIndex) == 1;
				gl.mHasDownload = cursor.getInt(dowloadIndex) == 1;
				gl.mFileUrl = cursor.getString(urlIndex);

				list.add(gl);
			}

			cursor.close();
		}

		db.close();

		return list;
	}

	/*
 *	my_telrilin - Table
 */
	public boolean insertMyTelrilin(SQLiteDatabase db, Telrilin gl) {
		String sql = "INSERT INTO my_telrilin(nid, timestamp, title, url) " +
				"values(?, ?, ?, ?)";

		try {
			db.execSQL(sql, new Object[] { gl.mNid, gl.mTimestamp, String.valueOf(gl.mTitle),
					String.valueOf(gl.mFileUrl) });
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}

	public boolean clearMyTelrilin(SQLiteDatabase db) {
		String sql = "DELETE FROM my_telrilin";

		try {
			db.execSQL(sql);
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}

	/**
	 * Follows the same rule as resetDataServerTelrilin: a single failed insert also rolls back the
	 * delete.
	 */
	public boolean resetDataMyTelrilin(ArrayList<Telrilin> list) {
		boolean success = false;
		SQLiteDatabase db = this.getWritableDatabase();
		db.beginTransaction();

		try {
			if (clearMyTelrilin(db)) {
				int ret = 0;
				for (int i = 0 ; i < list.size() ; i++) {
					if (insertMyTelrilin(db, list.get(i))) {
						ret++;
					}
				}
				if (ret == list.size()) {
					success =  true;
					db.setTransactionSuccessful();
				}
			}
		}catch (Exception error) {
			error.printStackTrace();
		} finally {
			db.endTransaction();
		}

		db.close();

		return success;
	}

	/**
	 * Reads nid, timestamp, title and url from every row; a failed query yields an empty list.
	 */
	public ArrayList<Telrilin> getMyTelrilinData() {
		Logs.e("kke", "getMyTelrilinData");
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = null;
		ArrayList<Telrilin> list = new ArrayList<Telrilin>();

		try {
			cursor = db.query("my_telrilin",null,null,null,null,null,null);
		} catch (SQLException e) {
			e.printStackTrace();
		}

		if(cursor != null) {
			int nidIndex = cursor.getColumnIndex("nid");
			int timestampIndex = cursor.getColumnIndex("timestamp");
			int titleIndex = cursor.getColumnIndex("title");
			int urlIndex = cursor.getColumnIndex("url");

			for(cursor.moveToFirst(); !cursor.isAfterLast() ; cursor.moveToNext()) {
				Telrilin gl = new Telrilin();
				gl.mNid = cursor.getInt(nidIndex);
				gl.mTimestamp = cursor.getLong(timestampIndex);
				gl.mTitle = cursor.getString(titleIndex);
				gl.mFileUrl = cursor.getString(urlIndex);

				// my_telrilin has no flag columns, so all flags read back as false.
				gl.mIsHot = false;
				gl.mIsNew = false;
				gl.mHasDownload = false;

				list.add(gl);
			}

			cursor.close();
		}

		db.close();

		return list;
	}


	/*
 	 *	recommend_app - Table
	 */
	public boolean insertRecommendApp(SQLiteDatabase db, RecommendApp ra) {
		// summary, image and url are bound as text and rating as a number, matching the columns
		// getRecommendAppData reads back.
		String sql = "INSERT INTO recommend_app(nid, timestamp, title, summary, image, url, rating) " +
				"values(?, ?, ?, ?, ?, ?, ?)";

		Logs.e("kke", "sql = " + sql);

		try {
			db.execSQL(sql, new Object[] { ra.mNid, ra.mTimestamp, String.valueOf(ra.mTitle),
					String.valueOf(ra.mSummary), String.valueOf(ra.mImageUrl), String.valueOf(ra.mFileUrl),
					ra.mRating });
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}

	public boolean clearRecommendApp(SQLiteDatabase db) {
		String sql = "DELETE FROM recommend_app";

		try {
			db.execSQL(sql);
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}

	/**
	 * Replaces recommend_app in one transaction, committing only when every app in the list was
	 * inserted.
	 */
	public boolean resetDataRecommendApp(ArrayList<RecommendApp> list) {
		boolean success = false;
		SQLiteDatabase db = this.getWritableDatabase();
		db.beginTransaction();

		try {
			if (clearRecommendApp(db)) {
				int ret = 0;
				for (int i = 0 ; i < list.size() ; i++) {
					if (insertRecommendApp(db, list.get(i))) {
						ret++;
					}
				}
				if (ret == list.size()) {
					success =  true;
					db.setTransactionSuccessful();
				}
			}
		}catch (Exception error) {
			error.printStackTrace();
		} finally {
			db.endTransaction();
		}

		db.close();

		return success;
	}

	/**
	 * Maps each row back to a RecommendApp column by column, mirroring insertRecommendApp.
	 */
	public ArrayList<RecommendApp> getRecommendAppData() {
		Logs.e("kke", "getRecommendAppData");
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = null;
		ArrayList<RecommendApp> list = new ArrayList<RecommendApp>();

		try {
			cursor = db.query("recommend_app",null,null,null,null,null,null);
		} catch (SQLException e) {
			e.printStackTrace();
		}

		if(cursor != null) {
			int nidIndex = cursor.getColumnIndex("nid");
			int timestampIndex = cursor.getColumnIndex("timestamp");
			int titleIndex = cursor.getColumnIndex("title");
			int summaryIndex = cursor.getColumnIndex("summary");
			int imageIndex = cursor.getColumnIndex("image");
			int urlIndex = cursor.getColumnIndex("url");
			int ratingIndex = cursor.getColumnIndex("rating");

			for(cursor.moveToFirst(); !cursor.isAfterLast() ; cursor.moveToNext()) {
				RecommendApp ra = new RecommendApp();
				ra.mNid = cursor.getInt(nidIndex);
				ra.mTimestamp = cursor.getLong(timestampIndex);
				ra.mTitle = cursor.getString(titleIndex);
				ra.mSummary = cursor.getString(summaryIndex);
				ra.mImageUrl = cursor.getString(imageIndex);
				ra.mFileUrl = cursor.getString(urlIndex);
				ra.mRating = cursor.getInt(ratingIndex);

				list.add(ra);
			}

			cursor.close();
		}

		db.close();

		return list;
	}
}
