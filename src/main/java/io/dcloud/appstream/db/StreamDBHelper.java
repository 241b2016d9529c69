/*
 * Opens or creates the SQLite file "streamDBHelper.db" at schema version 1, with one table of the
 * same name holding a url, the byte count already downloaded and the total length. Because
 * onUpgrade is empty, raising the version number keeps the old table unchanged.
 */
package io.dcloud.appstream.db;

import android.content.Context;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class StreamDBHelper extends SQLiteOpenHelper {
	public static final String STREAM_DBHELPER_NAME = "streamDBHelper";

	public StreamDBHelper(Context context) {
		super(context, STREAM_DBHELPER_NAME + ".db", null, 1);
	}

	public StreamDBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version, DatabaseErrorHandler errorHandler) {
		super(context, name, factory, version, errorHandler);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Gives: CREATE TABLE IF NOT EXISTS streamDBHelper (_id INTEGER PRIMARY KEY AUTOINCREMENT
		// ,url CHAR ,complete_size INTEGER ,length INTEGER);
		String sql = "CREATE TABLE IF NOT EXISTS " + STREAM_DBHELPER_NAME
				+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT ,url CHAR "
				+ ",complete_size INTEGER " + ",length INTEGER);";
		db.execSQL(sql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
