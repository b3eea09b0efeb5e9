/*
 * Stores a bookmark on one page set of an edition, with a description, the page set's index and a
 * mutable selection state that starts at STATE_DEFAULT. Equality and hashing use only editionId
 * and pageSetId, so bookmarks on the same page set are equal even when their description, index or
 * state differ.
 */
package br.com.galvidor.reader.content;

public class Bookmark {

	private final long editionId;
	private final long pageSetId;
	private final String description;
	private final long indexOfPageSet;
	
	public static final int STATE_DEFAULT = 0;
	public static final int STATE_SELECTED = 1; 
	public static final int STATE_UNSELECTED = 2;
	
	/**
	 * This is not part of equals or hashCode, so changing it leaves the bookmark's position in
	 * hashed collections unchanged.
	 */
	private int currentStateSelection;
	
	public Bookmark(long editionId, long pageSetId, String description, long indexOfPageSet) {
		this.editionId = editionId;
		this.pageSetId = pageSetId;
		this.description = description;
		this.indexOfPageSet = indexOfPageSet;
		
		this.currentStateSelection = STATE_DEFAULT;
		
		
	}

	public Bookmark(PageSet pageSet, String description, int indexOfPageSet) {
		this(pageSet.edition().id(), pageSet.id(), description, indexOfPageSet);
	}

	public long editionId(){
		return editionId;
	}

	public long pageSetId(){
		return pageSetId;
	}
	
	public String description(){
		return description;
	}

	public long indexOfPageSet() {
		return indexOfPageSet;
	}
	
	public void setCurrentState(int state) {
		this.currentStateSelection = state;
	}
	
	public int getCurrentState() {
		return this.currentStateSelection;
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Each long is folded to an int by XORing its high and low halves; for example, editionId
		// 5 and pageSetId 7 give 31*1+5=36, then 36*31+7=1123.
		result = prime * result + (int) (editionId ^ (editionId >>> 32));
		result = prime * result + (int) (pageSetId ^ (pageSetId >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Bookmark other = (Bookmark) obj;
		if (editionId != other.editionId)
			return false;
		if (pageSetId != other.pageSetId)
			return false;
		return true;
	}
}
