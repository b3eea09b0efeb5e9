/*
 * Keeps PageAnnotation objects in the SQLite table ANNOTATION and tracks which rows still need
 * syncing with the server. A Context-built store, such as the shared one from getInstance, must be
 * opened before any query. Sync state lives in two timestamps. add and reply write syncAt 0, which
 * queues the row for upload. update and updateBounds move updatedAt past syncAt, which queues it
 * for update. rawAdd and rawUpdate write server rows as already synced, and remove(Annotation)
 * zeroes pageSetId and editionId to queue a deletion.
 */
package br.com.galvidor.reader.integrator;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import br.com.galvidor.reader.content.Edition;
import br.com.galvidor.reader.integrator.sql.DBSupport;
import br.com.galvidor.renderer.integrator.Annotation;

import java.util.ArrayList;
import java.util.List;

public class AnnotationStore {

	private static AnnotationStore	instance;

	/**
	 * Holds the CREATE TABLE text built in the static block; this class never executes it itself.
	 */
	public static String			createAnnotationStatement;

	private SQLiteDatabase			db;
	private DBSupport				helper;
	private boolean					opened;

	static {
		// SQL that creates the annotation table
		final StringBuilder sql = new StringBuilder();
		sql.append("create table ANNOTATION ( ");
		sql.append("id integer primary key autoincrement, ");
		sql.append("globalId integer, ");
		sql.append("replicateToEdition integer, ");
		sql.append("pageSetId integer, ");
		sql.append("editionId integer, ");
		sql.append("body text, ");
		sql.append("isPrivate boolean, ");
		sql.append("editionThumbUri text, ");
		sql.append("pageThumbUri text, ");
		sql.append("journalTitle text,");
		sql.append("user text,");
		sql.append("typeToDisplay text,");
		// x and y are declared integer but receive float values. SQLite keeps fractional values as
		// REAL, and annotations(String) reads them back with getInt, which drops the fraction:
		// 47.5 comes back as 47.
		sql.append("x integer, ");
		sql.append("y integer, ");
		sql.append("updatedAt integer, ");
		sql.append("syncAt integer, ");
		sql.append("isMy text, ");
		sql.append("type integer ");
		sql.append(");");

		createAnnotationStatement = sql.toString();
	}

	/**
	 * Only creates the helper; db stays null until open() runs.
	 */
	public AnnotationStore(Context context) {
		helper = new DBSupport(context);
		opened = false;
	}

	/**
	 * Wraps an already opened database. helper stays null, so open() must not be called on this
	 * instance, and opened is left false.
	 */
	public AnnotationStore(SQLiteDatabase db) {
		this.db = db;
	}

	public static AnnotationStore getInstance(Context context) {

		if (instance == null) {
			// The first caller's Context creates the shared store; Contexts passed later are
			// ignored.
			instance = new AnnotationStore(context);
		}

		return instance;
	}

	public boolean isOpen() {
		return opened;
	}

	public AnnotationStore open() {
		// Every read and write uses db, so this must run before any of them on a Context-built
		// store.
		db = helper.getWritableDatabase();
		opened = true;
		return this;
	}

	public AnnotationStore close() {
		db.close();
		opened = false;
		return this;
	}

	public void add(List<PageAnnotation> items) {
		for (PageAnnotation item : items) {
			add(item);
		}
	}

	public void addOrUpdate(List<PageAnnotation> annotations) {
		
		for (PageAnnotation pageAnnotation : annotations) {
			// Matches on the server id (globalId). On a match, the local row id is copied into the
			// object so that rawUpdate hits that row; otherwise a new row is inserted. Either way
			// the row ends up marked as synced.
			if( findByPinId( pageAnnotation) )
				rawUpdate(pageAnnotation);
			else
				rawAdd(pageAnnotation);
			
		}

	}
	
	private boolean findByPinId (PageAnnotation ann) {
		
		boolean found = false;
		
		// Only the first matching row is used; if several rows share a globalId, the others are
		// left untouched.
		List<PageAnnotation> dbResult = annotations("globalId = " + ann.bvId());
		if(dbResult.size() != 0){
			// As a side effect, the caller's annotation takes the local id of the stored row.
			ann.setId(dbResult.get(0).id());
			found = true;
		}

		return found;
		
	}
	
	public void rawAdd(PageAnnotation item) {
		
		ContentValues row = new ContentValues();
		row.put("globalId", item.bvId());
		row.put("isMy", item.isMy() ? "true" : "false");
		// The type is stored as its enum ordinal. item.type() must therefore be non-null, and the
		// order of the Annotation.Type constants must stay fixed for stored rows to read back
		// correctly.
		row.put("type", item.type().ordinal());
		row.put("body", item.body());
		row.put("pageSetId", item.pageSetId());
		row.put("editionId", item.editionId());
		row.put("user", item.user());
		row.put("typeToDisplay", item.typeToDisplay());
		
		row.put("isPrivate", item.isPrivate());
		row.put("editionThumbUri", item.editionThumbUri());
		row.put("pageThumbUri", item.pageThumbUri());
		row.put("journalTitle", item.journalTitle());
		row.put("x", item.x());
		row.put("y", item.y());		
		row.put("updatedAt", System.currentTimeMillis());
		// syncAt is set past updatedAt (updatedAt 1000 gives syncAt 1001 or later), so the row
		// lands in neither the add queue nor the update queue. replicateToEdition is not written.
		row.put("syncAt", System.currentTimeMillis() + 1);

		long id = db.insert(
				"ANNOTATION", null, row);

		item.setId(id);
		
	}
	
	/**
	 * Fills only the identity, ownership, page and privacy columns, leaving type, coordinates,
	 * thumbnails and timestamps unset.
	 */
	private void SetAnnotationRowData ( ContentValues row , PageAnnotation item){
				
		row.put("globalId", item.bvId());
		row.put("isMy", item.isMy() ? "true" : "false");
		row.put("body", item.body());
		row.put("user", item.user());
		row.put("typeToDisplay", item.typeToDisplay());
		row.put("pageSetId", item.pageSetId());
		row.put("editionId", item.editionId());	
		row.put("isPrivate", item.isPrivate());
	}

	public void add(PageAnnotation item) {

		ContentValues row = new ContentValues();
		row.put("globalId", item.bvId());
		row.put("isMy", item.isMy() ? "true" : "false");
		row.put("type", item.type().ordinal());
		row.put("body", item.body());
		row.put("user", item.user());
		row.put("typeToDisplay", item.typeToDisplay());
		row.put("pageSetId", item.pageSetId());
		row.put("editionId", item.editionId());
		row.put("isPrivate", item.isPrivate());
		row.put("editionThumbUri", item.editionThumbUri());
		row.put("pageThumbUri", item.pageThumbUri());
		row.put("journalTitle", item.journalTitle());
		row.put("x", item.x());
		row.put("y", item.y());
		row.put("updatedAt", System.currentTimeMillis());
		// syncAt 0 puts the row in addPinQueue as long as pageSetId and editionId are both
		// positive.
		row.put("syncAt", 0);
		row.put("replicateToEdition", item.replicateToEdition());

		long id = db.insert(
				"ANNOTATION", null, row);

		// db.insert returns -1 when the insert fails, and that value is then stored as the item's
		// id.
		item.setId(id);
	}

	/**
	 * Writes the same columns as add(PageAnnotation), so a reply is also queued for upload as a
	 * new row.
	 */
	public void reply(PageAnnotation item) {

		ContentValues row = new ContentValues();
		row.put("globalId", item.bvId());
		row.put("isMy", item.isMy() ? "true" : "false");
		row.put("type", item.type().ordinal());
		row.put("body", item.body());
		row.put("user", item.user());
		row.put("typeToDisplay", item.typeToDisplay());
		row.put("pageSetId", item.pageSetId());
		row.put("editionId", item.editionId());	
		row.put("isPrivate", item.isPrivate());
		row.put("editionThumbUri", item.editionThumbUri());
		row.put("pageThumbUri", item.pageThumbUri());
		row.put("journalTitle", item.journalTitle());
		row.put("x", item.x());
		row.put("y", item.y());
		row.put("updatedAt", System.currentTimeMillis());
		row.put("syncAt", 0);
		row.put("replicateToEdition", item.replicateToEdition());

		long id = db.insert(
				"ANNOTATION", null, row);

		item.setId(id);
	}
	
	public PageAnnotation find(long id) {
		PageAnnotation annotation = null;
		try {
			// Any failure, including no matching row, yields null.
			annotation = annotations("id=" + id).get(0);
		} catch (Throwable t) {
		}
		return annotation;
	}

	public List<PageAnnotation> annotations(long pageSetId) {
		return annotations("pageSetId=" + pageSetId);
	}

	public int pinId(PageAnnotation item) {

		PageAnnotation find = find(item.id());
		// 0 means there is no stored row for the item's local id, or the stored row has server id
		// 0.
		return (find == null) ? 0 : find.bvId();

	}

	public List<PageAnnotation> annotationsOf(Edition edition) {

		return annotations("editionId=" + edition.id());

	}

	/**
	 * The where clause is used as given, with no bound arguments; a null where returns every row.
	 */
	public List<PageAnnotation> annotations(String where) {

		List<PageAnnotation> result = new ArrayList<PageAnnotation>();

		Cursor cur = db.query("ANNOTATION", new String[] {
				"id",
				"pageSetId",
				"editionId",
				"globalId",
				"editionThumbUri",
				"pageThumbUri",
				"journalTitle",
				"body",
				"x",
				"y",
				"user",
				"typeToDisplay",
				"updatedAt",
				"syncAt",
				"isPrivate",
				"type",
				"isMy",
				"replicateToEdition"
			}, where, null, null, null, null, null);

		if (cur.moveToFirst()) {
			int typeCurIdx = cur.getColumnIndex("type");
			int isMyCurIdx = cur.getColumnIndex("isMy");

			do {
				// Rebuilds the type from the stored ordinal; an ordinal beyond the enum's range
				// throws.
				Annotation.Type type = Annotation.Type.values()[cur.getInt(typeCurIdx)];
				PageAnnotation item = new PageAnnotation(
						cur.getLong(cur.getColumnIndex("pageSetId")),
						type);

				item.setIsMy(cur.getString(isMyCurIdx).equals("true"));
				item.setBvId(cur.getInt(cur.getColumnIndex("globalId")));
				item.setId(cur.getLong(cur.getColumnIndex("id")));
				item.setReplicateToEdition(cur.getLong(cur.getColumnIndex("replicateToEdition")));
				item.setEditionId(cur.getLong(cur.getColumnIndex("editionId")));
				item.setBody(cur.getString(cur.getColumnIndex("body")));
				item.setUser(cur.getString(cur.getColumnIndex("user")));
				item.setTypeToDisplay(cur.getString(cur.getColumnIndex("typeToDisplay")));
				item.setEditionThumbUri(cur.getString(cur.getColumnIndex("editionThumbUri")));
				item.setPageThumbUri(cur.getString(cur.getColumnIndex("pageThumbUri")));
				item.setJournalTitle(cur.getString(cur.getColumnIndex("journalTitle")));				
				// ContentValues stores booleans as 1 or 0, so any positive value reads back as
				// private.
				item.setPinPrivate( cur.getInt(cur.getColumnIndex("isPrivate")) > 0 ? true : false );
				item.setX(cur.getInt(cur.getColumnIndex("x")));
				item.setY(cur.getInt(cur.getColumnIndex("y")));
				item.setUpdatedAt(cur.getLong(cur.getColumnIndex("updatedAt")));
				item.setSyncAt(cur.getLong(cur.getColumnIndex("syncAt")));
				// Runs only after every field, including x and y, has been loaded.
				item.buildViewBounds();

				result.add(item);
			} while (cur.moveToNext());
		}

		cur.close();

		return result;

	}

	public void updatePinId(PageAnnotation annotation) {

		// Records the server id once one has been assigned, keyed by the local row id.
		db.execSQL("update ANNOTATION"
				+ " set globalId = " + annotation.bvId()
				+ " WHERE id = " + annotation.id());
	}

	public List<PageAnnotation> addPinQueue() {
		// New local pins waiting for upload: never synced and still attached to both a page and an
		// edition.
		return annotations("syncAt = 0 AND pageSetId > 0 AND editionId > 0");
	}

	public List<PageAnnotation> updatePinQueue() {
		// Rows that were synced before and edited since. Rows with syncAt 0 are excluded, so pins
		// not yet uploaded are not also sent as updates.
		return annotations("syncAt < updatedAt AND syncAt > 0");
	}

	public List<PageAnnotation> removePinQueue() {
		// Rows soft-deleted by remove(Annotation) that are waiting for deletion on the server.
		return annotations("pageSetId = 0 AND editionId = 0");
	}

	public void updateSyncAt(PageAnnotation ann, long syncAt) {
		// A syncAt at or after updatedAt takes the row out of the update queue, and any nonzero
		// value takes it out of the add queue.
		db.execSQL("UPDATE ANNOTATION SET syncAt = " + syncAt
				+ " WHERE id = " + ann.id());
	}

	public void updateBounds(PageAnnotation item) {
		ContentValues row = new ContentValues();
		row.put("x", item.x());
		row.put("y", item.y());
		row.put("isPrivate", item.isPrivate());
		// Moving updatedAt forward without touching syncAt queues an already synced row for
		// update.
		row.put("updatedAt", System.currentTimeMillis());
		row.put("body" , item.body());
		db.update("ANNOTATION", row, "id='" + item.id() + "'", null);

	}

	public void rawUpdate(PageAnnotation item) {
		ContentValues row = new ContentValues();
		row.put("isMy", item.isMy() ? "true" : "false");
		row.put("type", item.type().ordinal());
		row.put("globalId", item.bvId());
		row.put("pageSetId", item.pageSetId());
		row.put("editionId", item.editionId());
		row.put("user", item.user());
		row.put("typeToDisplay", item.typeToDisplay());
		row.put("body", item.body());
		row.put("x", item.x());
		row.put("y", item.y());
		row.put("isPrivate", item.isPrivate());
		row.put("editionThumbUri", item.editionThumbUri());
		row.put("pageThumbUri", item.pageThumbUri());
		row.put("journalTitle", item.journalTitle());
		row.put("updatedAt", System.currentTimeMillis());
		// Writes server state as already synced, the same way as rawAdd.
		row.put("syncAt", System.currentTimeMillis() + 1 );

		db.update("ANNOTATION", row, "id='" + item.id() + "'", null);

	}
	
	/**
	 * Like updateBounds, this leaves syncAt alone and moves updatedAt forward, but it does not
	 * write x or y.
	 */
	public void update(PageAnnotation item) {
		ContentValues row = new ContentValues();
		row.put("isMy", item.isMy() ? "true" : "false");
		row.put("type", item.type().ordinal());
		row.put("globalId", item.bvId());
		row.put("pageSetId", item.pageSetId());
		row.put("editionId", item.editionId());	
		row.put("body", item.body());
		row.put("user", item.user());
		row.put("typeToDisplay", item.typeToDisplay());
		row.put("isPrivate", item.isPrivate());
		row.put("editionThumbUri", item.editionThumbUri());
		row.put("pageThumbUri", item.pageThumbUri());
		row.put("journalTitle", item.journalTitle());
		row.put("updatedAt", System.currentTimeMillis());

		db.update("ANNOTATION", row, "id='" + item.id() + "'", null);

	}

	public void remove(Annotation item) {
		
		// Soft delete: zeroing both ids drops the row from page, edition and add-queue queries and
		// puts it in removePinQueue, while the row itself stays.
		db.execSQL("UPDATE ANNOTATION"
				+ " SET pageSetId = 0, editionId = 0"
				+ " WHERE id =" + item.id());
	}

	public void remove(long itemId) {

		// Hard delete of the local row; nothing is queued for the server.
		db.execSQL("DELETE FROM ANNOTATION"
				+ " where id=" + itemId);
	}

	public AnnotationStore deleteAll() {

		// Empties the table but keeps its definition, and returns this for chaining.
		db.execSQL("delete from ANNOTATION");

		return this;
	}

}
