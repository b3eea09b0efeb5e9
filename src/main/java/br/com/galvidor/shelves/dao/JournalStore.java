/*
 * Maps Journal objects to rows of the LIBRARY table and back. A store built from a Context owns a
 * DBSupport helper and must be opened before any read or write, because db stays null until open.
 * A store built from an SQLiteDatabase uses that database directly and never touches the helper.
 * add writes a row and stamps the new row id onto the Journal; journals rebuilds Journals from the
 * rows that match a raw where clause; find, remove and removeJournal address rows by that row id,
 * and internalId maps a journal id to it.
 */
package br.com.galvidor.shelves.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import br.com.galvidor.commons.log.LogU;
import br.com.galvidor.shelves.content.Journal;

import java.util.ArrayList;
import java.util.List;

/**
 * Representa a biblioteca no banco de dados
 * 
 */
public class JournalStore {
	private static final String LOG_TAG = "LibraryStore";
	private SQLiteDatabase db;
	private DBSupport helper;
	/**
	 * Tracks open and close on this instance only; the SQLiteDatabase constructor leaves it false.
	 */
	private boolean opened;

	/**
	 * DBSupport.onCreate reads this field, which makes the JVM run the static block below first,
	 * so the statement is ready before the table is created.
	 */
	public static String createLibraryStatement;

	static {
		final StringBuilder sb = new StringBuilder();
		sb.append("create table LIBRARY ( ");
		sb.append("id integer primary key autoincrement, ");
		sb.append("jid integer, ");
		sb.append("pubid integer, ");
		sb.append("type integer, ");
		sb.append("thumbUri text, ");
		sb.append("preview text, ");
		sb.append("title text, ");
		sb.append("author text, ");
		sb.append("description text, ");
		sb.append("isbn text, ");
		sb.append("publicationUid text, ");
		sb.append("version text, ");
		sb.append("date text ");
		sb.append(");");

		createLibraryStatement = sb.toString();
	}

	public JournalStore(Context context) {
		helper = new DBSupport(context);
		opened = false;
	}

	public JournalStore(SQLiteDatabase db) {
		this.db = db;
	}

	public boolean isOpen() {
		return opened;
	}

	public JournalStore open() {
		db = helper.getWritableDatabase();
		opened = true;
		return this;
	}

	public JournalStore close() {
		db.close();
		opened = false;
		return this;
	}

	public void add(List<Journal> items) {
		for (Journal el : items) {
			add(el);
		}
	}

	public JournalStore add(Journal item) {
		ContentValues values = new ContentValues();

		values.put("jid", item.id());
		values.put("pubid", item.publisherId());
		// Stored as the enum ordinal, so reordering the type enum changes what saved rows decode
		// to.
		values.put("type", item.type().ordinal());
		values.put("thumbUri", item.thumbUri());
		values.put("preview", item.preview());

		values.put("title", item.title());
		values.put("author", item.author());
		values.put("description", item.description());
		values.put("isbn", item.isbn());
		values.put("version", item.version());
		values.put("date", item.dateAsString());

		// SQLiteDatabase.insert returns -1 on failure, and that -1 is then set as the Journal's db
		// id.
		long l = db.insert("LIBRARY", null, values);
		item.setDbId(l);
		LogU.d(LOG_TAG, "Row added [" + l + "]");
		return this;
	}

	public Journal find(long id) {
		// Throws IndexOutOfBoundsException when no row has that id.
		return journals("id=" + id).get(0);
	}

	public long internalId(long id) {
		// The result stays -1 when no row has that jid; with duplicate jids, the first row the
		// cursor returns wins.
		long ret = -1;
		Cursor c = db.query("LIBRARY", new String[] { "id" }, "jid=" + id,
				null, null, null, null, null);
		if (c.moveToFirst())
			ret = c.getLong(c.getColumnIndex("id"));
		c.close();
		return ret;
	}

	public List<Journal> journals(String where) {
		List<Journal> ret = new ArrayList<Journal>();
		Cursor c = db.query("LIBRARY", new String[] { "id", "jid", "pubid",
				"type", "thumbUri", "preview", "title", "author", "description",
				"isbn", "publicationUid", "version", "date" }, where, null,
				null, null, null, null);
		// moveToFirst is false on an empty result, which leaves the list empty instead of reading
		// a row that isn't there.
		if (c.moveToFirst())
			do {
				Journal.Builder builder = new Journal.Builder(
						c.getLong(c.getColumnIndex("jid")), c.getLong(c
								.getColumnIndex("pubid")));
				builder.type(c.getInt(c.getColumnIndex("type")));
				builder.thumbUri(c.getString(c.getColumnIndex("thumbUri")));
				builder.preview(c.getString(c.getColumnIndex("preview")));
				builder.title(c.getString(c.getColumnIndex("title")));
				builder.author(c.getString(c.getColumnIndex("author")));
				builder.description(c.getString(c
						.getColumnIndex("description")));
				builder.isbn(c.getString(c.getColumnIndex("isbn")));
				builder.version(c.getString(c.getColumnIndex("version")));
				builder.date(c.getString(c.getColumnIndex("date")));
				final Journal journal = builder.build();
				// The Builder takes only jid and pubid, so the autoincrement row id is set
				// afterwards; remove depends on it.
				journal.setDbId(c.getLong(c.getColumnIndex("id")));
				ret.add(journal);
			} while (c.moveToNext());
		c.close();
		return ret;
	}

	public JournalStore remove(Journal journal) {
		db.execSQL("DELETE FROM LIBRARY WHERE id=" + journal.dbId());
		return this;
	}

	public JournalStore removeJournal(long id) {
		db.execSQL("DELETE FROM LIBRARY WHERE id=" + id);
		return this;
	}

	public JournalStore deleteAll() {
		db.execSQL("delete from LIBRARY");
		return this;
	}
}
