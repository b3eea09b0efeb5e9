/*
 * Opens the app's SQLite file through SQLiteOpenHelper. On first use it creates the LIBRARY table
 * from the statement JournalStore builds, and whenever the stored schema version differs it
 * recreates that table empty.
 */
package br.com.galvidor.shelves.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBSupport extends SQLiteOpenHelper {
	private static final String DB_NAME = "library.db";

	private static final int DB_VERSION = 2;

	public DBSupport(Context context) {
		super(context, DB_NAME, null, DB_VERSION);

	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(JournalStore.createLibraryStatement);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Rows go with the table, so every version change, up or down, leaves an empty library.
		db.execSQL("DROP TABLE IF EXISTS " + "LIBRARY");
		onCreate(db);
	}

}
