/*
 * Opens the app's SQLite database and creates its annotation table from the statement
 * AnnotationStore supplies. On a version change the table is dropped and rebuilt, so stored
 * annotations are lost.
 */
package br.com.galvidor.reader.integrator.sql;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import br.com.galvidor.reader.integrator.AnnotationStore;

public class DBSupport extends SQLiteOpenHelper {

    private static final String DB_NAME = "reader.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on existing databases.
     */
    private static final int DB_VERSION = 1;

    public DBSupport(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(AnnotationStore.createAnnotationStatement);

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS ANNOTATION");

        onCreate(db);
    }
}
