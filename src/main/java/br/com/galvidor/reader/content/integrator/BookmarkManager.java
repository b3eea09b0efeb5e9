/*
 * Keeps reader bookmarks in a local SQLite table and tracks which ones still need syncing. New
 * rows start with syncAt 0, which puts them in addBookmarkQueue until itemWasSync stamps a time.
 * removeFromBookmarks sets order_index to 999 instead of deleting the row, which puts it in
 * removeBookmarkQueue. Most methods open a writable database from DatabaseHelper, run one
 * statement and close it. Inserts and flagged removals are then reported to the bookmark listener
 * from ReaderSpec.
 */
package br.com.galvidor.reader.content.integrator;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import br.com.galvidor.commons.log.LogU;
import br.com.galvidor.commons.sql.WhereBuilder;
import br.com.galvidor.commons.util.Validate;
import br.com.galvidor.reader.application.ReaderSpec;
import br.com.galvidor.reader.content.Bookmark;
import br.com.galvidor.reader.content.EditionQuery;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BookmarkManager {

  private static BookmarkManager instance;

  private final DatabaseHelper dbHelper;

  private BookmarkManager(final Context context) {
    Validate.notNull(context, "context cannot be null");
    this.dbHelper = new DatabaseHelper(context);
  }

  /**
   * The context of the first call builds the helper; later calls return the same manager and
   * ignore their context.
   */
  public static BookmarkManager getInstance(Context context) {
    if (instance == null) {
      instance = new BookmarkManager(context);
    }
    return instance;
  }

  public void addToBookmark(Bookmark pageSet) {
    Validate.notNull(pageSet, "pageSet cannot be null");
    SQLiteDatabase db = null;
    try {
      db = dbHelper.getWritableDatabase();
      // insert does not look for an existing row with the same page id, so two calls store two
      // rows; addOrUpdate checks first.
      db.insert(Metadata.BOOKMARK, null, newContetValuesFor(pageSet));
    } finally {
      close(db);
    }
	  // The listener is notified after the database is closed; an exception from opening or
	  // inserting skips it.
	  ReaderSpec.get().bookmarkCRUDListener().add(pageSet);
  }

  public boolean hasBookmarkFor(long pageSetId) {
    Validate.notNull(pageSetId, "page cannot be null");
    SQLiteDatabase db = null;
    Cursor cursor = null;
    try {
      db = dbHelper.getWritableDatabase();
      cursor = db.query(Metadata.BOOKMARK, null, where(pageSetId), null, null, null, null);
      // moveToFirst is true when at least one row has this page id, including rows flagged 999 by
      // removeFromBookmarks.
      return cursor.moveToFirst();
    } finally {
      close(db);
      close(cursor);
    }
  }

  public List<Bookmark> allBookmarksOf(EditionQuery edition) {
    Validate.notNull(edition, "edition cannot be null");
    return bookmarksWhere(where(edition));
  }

  /**
   * Inserts a mark only when no row with its page id exists in any edition; existing rows,
   * including flagged ones, are left as they are.
   */
  public void addOrUpdate(List<Bookmark> marks) {
    for (Bookmark mark : marks) {
      List<Bookmark> ll = bookmarksWhere(where(mark));
      if (ll.size() == 0) {
        addToBookmark(mark);
      }
    }
  }

  public List<Bookmark> bookmarksWhere(final String where) {
    SQLiteDatabase db = null;
    Cursor cursor = null;
    try {
      db = dbHelper.getWritableDatabase();
      // Sorting by order_index places rows flagged 999 after those with lower indices; an empty
      // where string selects every row.
      cursor = db.query(Metadata.BOOKMARK, null, where, null, null, null, Metadata.ORDER_INDEX);
      return listOfPagesFrom(cursor);
    } finally {
      close(db);
      close(cursor);
    }
  }

  /**
   * The row is kept with order_index 999 so removeBookmarkQueue can find it, and the listener is
   * told it was removed; only rawRemove and deleteAll delete rows.
   */
  public void removeFromBookmarks(Bookmark pageSet) {
		StringBuilder sql = new StringBuilder("UPDATE ").append(Metadata.BOOKMARK).append(" SET ");
		sql.append(Metadata.ORDER_INDEX).append(" = 999 ");
		sql.append("WHERE ").append(where(pageSet));
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.execSQL(sql.toString());
		close(db);
		ReaderSpec.get().bookmarkCRUDListener().remove(pageSet);
  }

	public void itemWasSync(Bookmark pageSet) {
		StringBuilder sql = new StringBuilder("UPDATE ").append(Metadata.BOOKMARK).append(" SET ");
		// Stores the current time in milliseconds, making syncAt nonzero so the row leaves
		// addBookmarkQueue.
		sql.append(Metadata.SYNC_AT).append(" = ").append(System.currentTimeMillis());
		sql.append(" WHERE ").append(where(pageSet));
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.execSQL(sql.toString());
		close(db);
	}

	public List<Bookmark> addBookmarkQueue() {
		return bookmarksWhere("syncAt = 0");
	}

	public List<Bookmark> removeBookmarkQueue() {
		return bookmarksWhere(Metadata.ORDER_INDEX + " = 999");
	}

  private String where(EditionQuery edition) {
    return new WhereBuilder().column(Metadata.EDITION_ID).equals().value(edition.id())
        .toString();
  }

  private String where(Bookmark pageSet) {
    return new WhereBuilder().column(Metadata.PAGE_SET_ID).equals().value(pageSet.pageSetId())
        .toString();
  }

  private String where(long pageSetId) {
    return new WhereBuilder().column(Metadata.PAGE_SET_ID).equals().value(pageSetId)
        .toString();
  }

  public List<Bookmark> all() {
    return bookmarksWhere("");
  }

  private List<Bookmark> listOfPagesFrom(Cursor c) {
    List<Bookmark> pages = new ArrayList<>();
    if (c.moveToFirst()) {
      do {
        pages.add(cursorToPage(c));
      } while (c.moveToNext());
    }
    // Unmodifiable, and empty when the cursor has no rows.
    return Collections.unmodifiableList(pages);
  }

  /**
   * Deletes every row with this page id and does not notify the listener.
   */
  public void rawRemove(Bookmark bm) {
    doRemove(where(bm));
  }

  private int doRemove(String where) {
    SQLiteDatabase db = null;

    try {
      db = dbHelper.getWritableDatabase();
      return db.delete(Metadata.BOOKMARK, where, null);
    } finally {
      close(db);
    }
  }

  private Bookmark cursorToPage(Cursor c) {
    long pageSetId = c.getLong(c.getColumnIndex(Metadata.PAGE_SET_ID));
    long editionId = c.getLong(c.getColumnIndex(Metadata.EDITION_ID));
    String description = c.getString(c.getColumnIndex(Metadata.DESCRIPTION));
    // The stored order_index, 999 for flagged rows, becomes the Bookmark's fourth constructor
    // argument.
    long pageSetIdIndex = c.getLong(c.getColumnIndex(Metadata.ORDER_INDEX));
    return new Bookmark(editionId, pageSetId, description, pageSetIdIndex);
  }

  private ContentValues newContetValuesFor(Bookmark pageSet) {
    ContentValues cv = new ContentValues();
    cv.put(Metadata.EDITION_ID, pageSet.editionId());
    cv.put(Metadata.PAGE_SET_ID, pageSet.pageSetId());
    cv.put(Metadata.DESCRIPTION, pageSet.description());
    cv.put(Metadata.ORDER_INDEX, pageSet.indexOfPageSet());
	  // syncAt 0 marks the row as never synced; _id is left to the autoincrement.
	  cv.put(Metadata.SYNC_AT, 0);
	  cv.put(Metadata.UPDATED_AT, System.currentTimeMillis());

    return cv;
  }

  private void close(SQLiteDatabase db) {
    if (db != null) {
      db.close();
    }
  }

  private void close(Cursor c) {
    if (c != null) {
      c.close();
    }
  }

  public BookmarkManager deleteAll() {
    SQLiteDatabase db = dbHelper.getWritableDatabase();
    // Clears the table in one statement without notifying the listener, and returns this so calls
    // can be chained.
    db.execSQL("delete from "+Metadata.BOOKMARK);

    return this;
  }

  private static class Metadata {

    static final String BOOKMARK = "bookmark";
    static final String _ID = "_id";
    /**
     * The constant's name differs from its column: page-set ids are stored in page_id.
     */
    static final String PAGE_SET_ID = "page_id";
    static final String EDITION_ID = "edition_id";
    static final String DESCRIPTION = "description";
    static final String ORDER_INDEX = "order_index";
	  static final String SYNC_AT = "syncAt";
	  static final String UPDATED_AT = "updatedAt";
  }

  private static class DatabaseHelper extends SQLiteOpenHelper {

    private static final String LOG_TAG = "DatabaseHelper";

    private static final String DATABASE_NAME = "bookmarks.db";

    private static final int DATABASE_VERSION = 2;

    DatabaseHelper(Context context) {
      super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
      createTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      LogU.w(LOG_TAG, "Upgrading database from version", oldVersion, "to", newVersion,
          "; all data will be destroyed");
      dropTable(db);
      createTable(db);
    }

    private void createTable(SQLiteDatabase db) {
      LogU.i(LOG_TAG, "Creating", DATABASE_NAME, "database...");
      StringBuilder sql = new StringBuilder("CREATE TABLE ").append(Metadata.BOOKMARK).append(" (");
      sql.append(Metadata._ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
      sql.append(Metadata.EDITION_ID).append(" INTEGER NOT NULL, ");
      sql.append(Metadata.PAGE_SET_ID).append(" INTEGER NOT NULL, ");
      sql.append(Metadata.DESCRIPTION).append(" TEXT, ");
      sql.append(Metadata.SYNC_AT).append(" INTEGER, "); // 0 inserido e nunca sincronizado, >0 sincronizado em
      sql.append(Metadata.UPDATED_AT).append(" INTEGER, ");
      sql.append(Metadata.ORDER_INDEX).append(" INTEGER NOT NULL);");
      db.execSQL(sql.toString());
      // The edition_id index backs the lookups in allBookmarksOf.
      db.execSQL("CREATE INDEX bookIndex ON bookmark (edition_id);");
    }

    private void dropTable(SQLiteDatabase db) {
      db.execSQL("DROP TABLE IF EXISTS " + Metadata.BOOKMARK);
    }
  }
}
