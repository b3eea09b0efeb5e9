/*
 * An annotation bound to a page set that also carries what LMS syncing needs: the server-side pin
 * id (bvId), an edition id, thumbnail URIs, a journal title and timestamps. pageSetId is fixed at
 * construction, and the other fields are set afterwards.
 */
package br.com.galvidor.reader.integrator;

import br.com.galvidor.renderer.integrator.Annotation;

public class PageAnnotation extends Annotation {
	private final long pageSetId;
	// replication to LMS
	private long editionId;
	/**
	 * Server-assigned pin id; it stays 0 until LmsServices.add stores the reply's id, and
	 * LmsServices sends pinId only when it is positive.
	 */
	private int bvId;

	private String pageThumbUri;
	private String editionThumbUri;
	private String journalTitle;
	private long updatedAt;
	private long syncAt;

	public PageAnnotation(long pageSetId, Type type) {
		super(type);
		this.pageSetId = pageSetId;
	}

	/**
	 * Takes the type from ann and then copies ann's other shown properties into this new instance
	 * through copy.
	 */
	public PageAnnotation(long pageSetId, Annotation ann) {
		super(ann.type());
		this.pageSetId = pageSetId;
		this.copy(ann);
	}
	
	/**
	 * Overwrites body, user, display type, privacy, id, position, view bounds and ownership from
	 * ann; it leaves pageSetId, editionId and bvId untouched.
	 */
	public void copy(Annotation ann) {
		this.setBody(ann.body());
		this.setUser(ann.user());
		this.setTypeToDisplay(ann.typeToDisplay());
		this.setPinPrivate(ann.isPrivate());
		this.setId(ann.id());
		this.setX(ann.x());
		this.setY(ann.y());
		this.setViewBounds(ann.getViewBounds());
		this.setIsMy(ann.isMy());
	}

	public long pageSetId() {
		return this.pageSetId;
	}

	public void setEditionId(long editionId) {
		this.editionId = editionId;
	}

	public long editionId() {
		return this.editionId;
	}

	public void setBvId(int bvId) {
		this.bvId = bvId;
	}

	public int bvId() {
		return this.bvId;
	}

	public void setPageThumbUri(String pageThumbUri) {
		this.pageThumbUri = pageThumbUri;
	}

	public String pageThumbUri() {
		return this.pageThumbUri;
	}

	public void setEditionThumbUri(String editionThumbUri) {
		this.editionThumbUri = editionThumbUri;
	}

	public String editionThumbUri() {
		return this.editionThumbUri;
	}

	public void setJournalTitle(String journalTitle) {
		this.journalTitle = journalTitle;
	}

	public String journalTitle() {
		return this.journalTitle;
	}

	public void setUpdatedAt(long updatedAt) {
		this.updatedAt = updatedAt;
	}

	public void setSyncAt(long syncAt) {
		this.syncAt = syncAt;
	}
}
