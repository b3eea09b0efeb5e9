package br.com.galvidor.reader.content.integrator;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Rect;

import br.com.galvidor.commons.log.LogU;
import br.com.galvidor.commons.math.BoundsUtils;
import br.com.galvidor.commons.sql.WhereBuilder;
import br.com.galvidor.commons.util.Validate;
import br.com.galvidor.reader.application.ReaderSpec;
import br.com.galvidor.reader.content.JournalInfo;
import br.com.galvidor.reader.content.PageContent;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A {@link br.com.galvidor.reader.content.JournalInfo JournalInfo} implementation
 * based on an auxliary sqlite database. This implementation's instances
 * are immutable.
 */
public final class SimpleJournalInfo implements JournalInfo {

    private static final String LOG_TAG = "SimpleJournalInfo";

    private final File dbPath;

    /**
     * Rejects a missing file. newInstance checks first and falls back instead of failing.
     */
    private SimpleJournalInfo(File dbPath) {
        Validate.isTrue(dbPath.exists(), "Unknown file: " + dbPath);
        this.dbPath = dbPath;
    }

    /**
     * Constructs a new instance given the <code>dbFile</code>,
     * which contains journal/page related data.
     *
     * @param dbFile the SQLite database which contains journal/page related data.
     * If the database does not exists this method returns a {@link JournalInfo} whose
     * methods' implementations always return <code>null</code>.
     * @return a new <code>JournalInfo</code> instance.
     */
    public static JournalInfo newInstance(File dbFile) {
        // A missing file yields a NullJournalInfo, whose methods return null rather than an empty
        // list, so callers must handle null.
        if (dbFile.exists()) {
            return new SimpleJournalInfo(dbFile);
        } else {
            LogU.w(LOG_TAG, "Unknow database file", dbFile, "; falling back to a NullJournalInfo");
            return new NullJournalInfo();
        }
    }

    @Override
    public List<PageContent> getPageContents() {
        return doGetPageContents(null, null);
    }

    @Override
    public List<PageContent> getPageContentsContaining(String text, String orientation) {
        Validate.notNull(text, "text cannot be null");

        final String where = where(text, orientation);

        return doGetPageContents(null, where);
    }

    /**
     * Opens the database on every call. The finally block closes the cursor and the database even
     * when a row fails to map.
     */
    private List<PageContent> doGetPageContents(String[] projection, String where) {
        SQLiteDatabase db = null;
        Cursor c = null;

        try {
            db = openOrCreateDatabase(dbPath);

            final String whereClause = where == null ? "" : " where " + where;
            if ("folhardp".equals(ReaderSpec.get().name())) {
                // this spec reads page contents without joining pageDimension
                c = db.rawQuery("select * from pageContent" + whereClause, null);
            } else {
                // The inner join on pageId leaves out pageContent rows that have no matching
                // pageDimension row.
                c = db.rawQuery("select * from pageContent as pc join pageDimension as pd on pd.pageId = pc.pageId" + whereClause, null);
            }

            List<PageContent> contents = new ArrayList<PageContent>();

            // From its initial position, moveToNext lands on the first row. An empty table gives
            // an empty list.
            if (c.moveToNext()) {
                do {
                    contents.add(PageContent.of(c));
                } while (c.moveToNext());
            }

            // Callers receive a read-only view and cannot change the result.
            return Collections.unmodifiableList(contents);
        } finally {
            close(c);
            close(db);
        }
    }

    @Override
    public List<Rect> searchWordRects(long pageSetId, String text) {
        List<Rect> result = new ArrayList<Rect>();

        SQLiteDatabase db = null;
        Cursor c = null;

        try {
            db = openOrCreateDatabase(dbPath);

            // text must not be null. Each word of "a b" is looked up on its own rows:
            // pageSetId = id AND word LIKE a, then pageSetId = id AND word LIKE b.
            for (String word : text.split(" ")) {
                close(c);
                c = db.query("word", null, new WhereBuilder().column("pageSetId").equals().value(pageSetId)
                        .and().column("word").like().value(word).toString(), null, null, null, null, null);

                // Column indexes are resolved once per word, outside the row loop.
                int xIdx = c.getColumnIndex("x");
                int yIdx = c.getColumnIndex("y");
                int wIdx = c.getColumnIndex("w");
                int hIdx = c.getColumnIndex("h");

                if (c.moveToFirst()) {
                    do {
                        // Values are passed in x, y, w, h order, as stored in the word table.
                        Rect wordRect = BoundsUtils.newRect(c.getInt(xIdx), c.getInt(yIdx), c.getInt(wIdx), c.getInt(hIdx));
                        result.add(wordRect);
                    } while (c.moveToNext());
                }
            }
        } finally {
            close(c);
            close(db);
        }

        // When nothing matches, the result is an empty list that callers can modify.
        return result;
    }

    private SQLiteDatabase openOrCreateDatabase(File dbPath) {
        LogU.d(LOG_TAG, "Loading database", dbPath);
        // openOrCreateDatabase creates an empty database if the file has disappeared since
        // construction.
        return SQLiteDatabase.openOrCreateDatabase(dbPath, null);
    }

    private String where(String text, String orientation) {
        return new WhereBuilder()
                .column("content").like().value(text)
                .and()
                .column("pageOrientation").equals().value(orientation)
                .toString();
    }

    private void close(Cursor c) {
        if (c != null) {
            c.close();
        }
    }

    private void close(SQLiteDatabase db) {
        if (db != null) {
            db.close();
        }
    }

    /**
     * Used when the database file is absent. Every method returns null, not an empty list.
     */
    private static class NullJournalInfo implements JournalInfo {

        @Override
        public List<PageContent> getPageContents() {
            return null;
        }

        @Override
        public List<PageContent> getPageContentsContaining(String text, String orientation) {
            return null;
        }

        @Override
        public List<Rect> searchWordRects(long pageSetId, String text) {
            return null;
        }
    }
}
