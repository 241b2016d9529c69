/*
 * Keeps one process-wide DAO over StreamDBHelper that stores and reads download progress rows
 * keyed by url. Opening and closing are reference-counted: openDateBase must run before delete,
 * insert, isExist, query or update, because db is assigned only there. Each openDateBase must
 * later be matched by one closeDatabase. The data methods do nothing when db is closed. They catch
 * their own exceptions and return null or a success flag instead.
 */
package io.dcloud.appstream.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.concurrent.atomic.AtomicInteger;

public class StreamDao {
	@SuppressWarnings("unused")
	private final String TAG = "StreamDao";
	private static StreamDao mDao;
	private StreamDBHelper mOpenHelper;
	private SQLiteDatabase db;
	public static final String STREAM_DB_SQL_INSTER = "insert into "
			+ StreamDBHelper.STREAM_DBHELPER_NAME + " ( ";
	/**
	 * Number of callers currently holding the database; only the 0→1 step opens it and only the
	 * 1→0 step closes it.
	 */
	private AtomicInteger mOpenCounter = new AtomicInteger();

	private StreamDao(Context context) {
		if (null == mOpenHelper) {
			mOpenHelper = new StreamDBHelper(context);
		}
	}

	public static synchronized StreamDao getInstance(Context context) {
		if (null == mDao) {
			mDao = new StreamDao(context);
		}
		return mDao;
	}

	public synchronized void closeDatabase() {
		// With two prior opens, the first close brings the count to 1 and keeps db open; the
		// second brings it to 0 and closes it.
		if (mOpenCounter.decrementAndGet() == 0) {
			db.close();
		}
	}

	public void delete(StreamDownloadModel model) {
		if (db.isOpen()) {
			try {
				db.delete(StreamDBHelper.STREAM_DBHELPER_NAME, "url = ?",
						new String[] { model.getUrl() });
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public boolean insert(StreamDownloadModel model) {
		// Starts true, so only an exception from execSQL makes this return false; a closed
		// database writes nothing yet reports true.
		boolean isSuccess = true;
		if (db.isOpen()) {
			StringBuilder sql = new StringBuilder();
			// Produces "insert into streamDBHelper ( url,complete_size,length) values (?,?,?)"
			// with the three model values bound in that order.
			sql.append(STREAM_DB_SQL_INSTER).append("url,complete_size,length) values (")
					.append("?")
					.append(",?")
					.append(",?").append(")");
			try {
				db.execSQL(sql.toString(), new Object[] { model.getUrl(),
						model.getCompleteSize(), model.getLength() });
			} catch (Exception e) {
				isSuccess = false;
			}
		}
		return isSuccess;
	}

	public StreamDownloadModel isExist(String url) {
		StreamDownloadModel sdm = null;
		if (db.isOpen()) {
			Cursor cursor = null;
			try {
				cursor = db.query(StreamDBHelper.STREAM_DBHELPER_NAME, new String[] { "url",
						"complete_size", "length" }, "url=?",
						new String[] { url }, null, null, null);
				// If several rows share the url, each later row replaces sdm, so the last one read
				// is returned; no match gives null.
				while (cursor.moveToNext()) {
					String urlStr = cursor.getString(cursor
							.getColumnIndex("url"));
					int completeSize = cursor.getInt(cursor
							.getColumnIndex("complete_size"));
					int length = cursor
							.getInt(cursor.getColumnIndex("length"));
					sdm = new StreamDownloadModel(urlStr, completeSize, length);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (cursor != null) {
				cursor.close();
			}
		}

		return sdm;
	}

	public synchronized SQLiteDatabase openDateBase() {
		if (mOpenCounter.incrementAndGet() == 1) {
			db = mOpenHelper.getWritableDatabase();
		}
		return db;
	}

	/**
	 * Runs the same lookup as isExist and returns the same result.
	 */
	public StreamDownloadModel query(String url) {
		StreamDownloadModel sdm = null;
		if (db.isOpen()) {
			Cursor cursor = null;
			try {
				cursor = db.query(StreamDBHelper.STREAM_DBHELPER_NAME, new String[] { "url",
						"complete_size", "length" }, "url=?",
						new String[] { url }, null, null, null);
				while (cursor.moveToNext()) {
					String urlStr = cursor.getString(cursor
							.getColumnIndex("url"));
					int completeSize = cursor.getInt(cursor
							.getColumnIndex("complete_size"));
					int length = cursor
							.getInt(cursor.getColumnIndex("length"));
					sdm = new StreamDownloadModel(urlStr, completeSize, length);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (cursor != null) {
				cursor.close();
			}
		}
		return sdm;
	}

	/**
	 * Only complete_size changes; length stays as inserted, and a url with no row updates nothing.
	 */
	public void update(String url, int completeSize) {
		if (db.isOpen()) {
			try {
				ContentValues values = new ContentValues();
				values.put("complete_size", completeSize);
				db.update(StreamDBHelper.STREAM_DBHELPER_NAME, values, " url = ? ",
						new String[] { url });
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
