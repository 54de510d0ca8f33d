/*
 * Keeps font records in an SQLite table with one row per regular file name, which is its primary
 * key. The constructor opens a writable database at once. close releases it and open reopens it.
 * The insert, select and delete methods all go through the shared db handle, so they need it open.
 */
package com.jallatix.fontchanger;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.List;

public class DataHelper {
	private static final String DB_NAME = "data.db";
	/**
	 * Raising this number makes onUpgrade drop and rebuild the fonts table, so every stored font
	 * is lost.
	 */
	private static final int DB_VERSION = 6;

	private static final String TABLE_NAME_FONTS = "fonts";
	/**
	 * Order matters: indexes 0 to 3 are used for the column definitions, the ContentValues keys
	 * and the cursor reads. Column 1, regular, is the primary key.
	 */
	private static final String[] TABLE_COLUMNS_FONTS = {"name", "regular", "bold", "location"};

	private Context context;
	private OpenHelper oh;
	private SQLiteDatabase db;

	private static class OpenHelper extends SQLiteOpenHelper {
		public OpenHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}

		public void onCreate(SQLiteDatabase db) {
			String createTableFonts = "CREATE TABLE " + TABLE_NAME_FONTS + "(" +
				TABLE_COLUMNS_FONTS[0] + " TEXT, " +
				TABLE_COLUMNS_FONTS[1] + " TEXT PRIMARY KEY, " +
				TABLE_COLUMNS_FONTS[2] + " TEXT, " +
				TABLE_COLUMNS_FONTS[3] + " TEXT);";
			db.execSQL(createTableFonts);
		}

		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			String dropTableFonts = "DROP TABLE IF EXISTS " + TABLE_NAME_FONTS + ";";
			db.execSQL(dropTableFonts);
			onCreate(db);
		}
	}

	public DataHelper(Context context) {
		this.context = context;
		oh = new OpenHelper(this.context);
		db = oh.getWritableDatabase();
	}

	public void open() {
		if (db.isOpen() == false) {
			db = oh.getWritableDatabase();
		}
	}

	public void close() {
		if (db.isOpen() == true) {
			oh.close();
		}
	}

	/**
	 * When failOnExisting is true, a duplicate regular file name makes insertOrThrow throw. When
	 * it is false, insert returns -1 on the conflict and leaves the stored row unchanged.
	 */
	public long insertFont(Font newFont, boolean failOnExisting) {
		long result = -1;
		ContentValues cv = new ContentValues();

		cv.put(TABLE_COLUMNS_FONTS[0], newFont.getName());
		cv.put(TABLE_COLUMNS_FONTS[1], newFont.getRegularFileName());
		cv.put(TABLE_COLUMNS_FONTS[2], newFont.getBoldFileName());
		cv.put(TABLE_COLUMNS_FONTS[3], newFont.getLocation());

		if (failOnExisting == true) {
			try {
				result = db.insertOrThrow(TABLE_NAME_FONTS, null, cv);
			} catch (Exception e) {
				// Row already exists: update it instead
				db.update(TABLE_NAME_FONTS, cv, TABLE_COLUMNS_FONTS[1] + " = ?", new String[] {newFont.getRegularFileName()});
			}
		} else {
			result = db.insert(TABLE_NAME_FONTS, null, cv);
		}

		return result;
	}

	public void selectAllFonts(List<Font> fill) {
		Cursor cursor = db.query(TABLE_NAME_FONTS, TABLE_COLUMNS_FONTS, null, null, null, null, null);

		// moveToFirst is false on an empty table, so fill is left as it was. Rows are appended
		// after any items already in the list.
		if(cursor.moveToFirst()) {
			do {
				fill.add(new Font(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3)));
			} while(cursor.moveToNext());
		}

		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
	}

	public void deleteFont(Font oldFont) {
		// Matches on the primary key, so at most one row is removed.
		db.delete(TABLE_NAME_FONTS, TABLE_COLUMNS_FONTS[1] + " = ?", new String[] {oldFont.getRegularFileName()});
	}

	public void deleteAllFonts() {
		db.delete(TABLE_NAME_FONTS, null, null);
	}
}
