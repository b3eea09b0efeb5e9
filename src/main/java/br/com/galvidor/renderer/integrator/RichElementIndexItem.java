/*
 * Carries the index data that locates a rich element: its page, name, dynamic id, page-set and
 * section order, orientation name and page-set label. Equality and hashing cover all seven fields,
 * so items can serve as value keys in hash-based collections. A null string matches only another
 * null.
 */
package br.com.galvidor.renderer.integrator;

public class RichElementIndexItem {

	private long pageId;
	private String richElementName;
	private String idDynamic;
	private int pageSetOrderIndex;
	private int sectionOrderIndex;
	private String pageOrientationName;
	private String pageSetLabel;
	
	/**
	 * Leaves strings null and numbers zero. RichElementItemBuilder fills such an instance through
	 * the setters.
	 */
	public RichElementIndexItem() {}
	
	public RichElementIndexItem(long pageId, 
								String richElementName, 
								String idDynamic,
								int pageSetOrderIndex,
								int sectionOrderIndex,
								String pageOrientation,
								String pageSetLabel) {
		this.pageId = pageId;
		this.richElementName = richElementName;
		this.idDynamic = idDynamic; 
		this.pageSetOrderIndex = pageSetOrderIndex;
		this.sectionOrderIndex = sectionOrderIndex;
		// The pageOrientation argument is kept as pageOrientationName.
		this.pageOrientationName = pageOrientation;
		this.pageSetLabel = pageSetLabel;
	}
	
	public long getPageId() {
		return pageId;
	}

	public void setPageId(long pageId) {
		this.pageId = pageId;
	}

	public String getRichElementName() {
		return richElementName;
	}

	public void setRichElementName(String richElementName) {
		this.richElementName = richElementName;
	}

	public String getIdDynamic() {
		return idDynamic;
	}

	public void setIdDynamic(String idDynamic) {
		this.idDynamic = idDynamic;
	}

	public int getPageSetOrderIndex() {
		return pageSetOrderIndex;
	}

	public void setPageSetOrderIndex(int pageSetOrderIndex) {
		this.pageSetOrderIndex = pageSetOrderIndex;
	}

	public int getSectionOrderIndex() {
		return sectionOrderIndex;
	}

	public void setSectionOrderIndex(int sectionOrderIndex) {
		this.sectionOrderIndex = sectionOrderIndex;
	}

	public String getPageOrientationName() {
		return pageOrientationName;
	}

	public void setPageOrientationName(String pageOrientationName) {
		this.pageOrientationName = pageOrientationName;
	}

	public String getPageSetLabel() {
		return pageSetLabel;
	}

	public void setPageSetLabel(String pageSetLabel) {
		this.pageSetLabel = pageSetLabel;
	}

	@Override
	public int hashCode() {
		// Combines the fields in a fixed order, multiplying by 31 at each step, with a null string
		// counting as 0. It must cover exactly the fields equals compares, or equal items could
		// hash differently.
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((idDynamic == null) ? 0 : idDynamic.hashCode());
		// Folds the long into an int by xoring its high and low halves. A pageId of 4294967297
		// (high 1, low 1) contributes 0.
		result = prime * result + (int) (pageId ^ (pageId >>> 32));
		result = prime
				* result
				+ ((pageOrientationName == null) ? 0 : pageOrientationName
						.hashCode());
		result = prime * result
				+ ((pageSetLabel == null) ? 0 : pageSetLabel.hashCode());
		result = prime * result + pageSetOrderIndex;
		result = prime
				* result
				+ ((richElementName == null) ? 0 : richElementName.hashCode());
		result = prime * result + sectionOrderIndex;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Requires an exact class match, so a subclass instance never equals a plain
		// RichElementIndexItem even with identical fields.
		if (getClass() != obj.getClass())
			return false;
		RichElementIndexItem other = (RichElementIndexItem) obj;
		// Null-safe string comparison: two nulls are equal, while a null and a non-null are not.
		if (idDynamic == null) {
			if (other.idDynamic != null)
				return false;
		} else if (!idDynamic.equals(other.idDynamic))
			return false;
		if (pageId != other.pageId)
			return false;
		if (pageOrientationName == null) {
			if (other.pageOrientationName != null)
				return false;
		} else if (!pageOrientationName.equals(other.pageOrientationName))
			return false;
		if (pageSetLabel == null) {
			if (other.pageSetLabel != null)
				return false;
		} else if (!pageSetLabel.equals(other.pageSetLabel))
			return false;
		if (pageSetOrderIndex != other.pageSetOrderIndex)
			return false;
		if (richElementName == null) {
			if (other.richElementName != null)
				return false;
		} else if (!richElementName.equals(other.richElementName))
			return false;
		if (sectionOrderIndex != other.sectionOrderIndex)
			return false;
		return true;
	}	
	
}
