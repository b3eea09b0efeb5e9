package br.com.galvidor.renderer.model;

import android.content.Context;

import br.com.galvidor.commons.util.Validate;
import br.com.galvidor.renderer.integrator.AnnotationsManager;
import br.com.galvidor.renderer.util.Matrix;
import br.com.galvidor.renderer.view.PageView;
import br.com.galvidor.renderer.view.RichPageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Page model holding subs (pins and sub-pins), layout data and the links to its sunflower set up
 * by Advertise.
 */
public class RichPage implements Page {

	private String sectionName;
	
	private String orientation;
	
	private String rect;
	
	private Matrix matrix;
	
	private List<Sub> subs;
	
	private String pthumb;
	
	private boolean defaultPage;
	
	private String id;
	
	private String path;
	
	private Advertise root;
	
	private long sunflowerId;
	
	private AnnotationsManager mng;
	
	{
		// The section name starts empty rather than null, and subs starts as an empty list, so
		// isEmpty and dynamicIds work before any sub is added.
		sectionName = "";
		subs = new ArrayList<Sub>();
	}
	
	public void setOrientation(String orientation) {
		this.orientation = orientation;
	}
	
	public void setRect(String rect) {
		this.rect = rect;
	}
	
	public void setMatrix(Matrix matrix) {
		this.matrix = matrix;
	}
	
	/**
	 * Returns the current orientation of this page.
	 * @return The current orientation.
	 */
	public String getOrientation() {
		return orientation;
	}
	
	/**
	 * Returns the matrix transformation requested for this page.
	 * @return The matrix transformation.
	 * @see Matrix
	 */
	public Matrix matrix() {
		return matrix;
	}
		
	/**
	 * Returns the bound rectangle for this page.
	 * @return The bound rectangle.
	 */
	public String rect() {
		return rect;
	}
	
	/**
	 * Returns the list of sub-items of this page. Usually, pin and sub-pins items.
	 * @return The sub-items of this page.
	 */
	public List<Sub> subs() {
		return subs;
	}	
	
	/**
	 * Adds a new sub-item for this page.
	 * @param sub The sub-item.
	 */
	public void add(Sub sub) {
		subs.add(sub);
	}	
	
	/**
	 * Returns if this page is for landscape orientation.
	 * @return <code>true</code> if the page defined for landscape,
	 * <code>false</code> otherwise.
	 */
	public boolean isLandscape() {
		// Requires the orientation to be set. It is compared against the exact lower-case text
		// "landscape".
		return getOrientation().equals("landscape");
	}
	
	/**
	 * Gets the section name.
	 * @return The section name.
	 */
	public String getSectionName() {
		return sectionName;
	}
	
	public void setSectionName(String name) {
		this.sectionName = name;
	}

	public void setPreview(String pthumb) {
		this.pthumb = pthumb;
	}
	
	public String getThumb() {
		return pthumb;
	}
	
	/**
	 * Preview and thumb return the same stored value.
	 */
	public String getPreview() {
		return pthumb;
	}

	public String getId() {
		return id;
	}
	
	public void setId(String id) {
		this.id = id;
	}
	
	public String path() {
		return getPath();
	}
	
	public void setPath(String path) {
		this.path = path;
	}

	public String getPath() {
		return path;
	}
	
	@Override
	public PageView newView(Context context, AnnotationsManager mng) {
		// The manager is stored before the view is built, so annotationManager() already returns
		// it while the view is being built.
		this.mng = mng;
		Validate.notNull(context, "context cannot be null");
		RichPageView richPageView = new RichPageView(context, this);
		richPageView.completeLoading();
		return richPageView;
	}
	
	public void setRoot(Advertise root) {
		this.root = root;
	}
	
	public Advertise root() {
		return root;
	}
	
	public void setDefault(boolean defaultPage) {
		this.defaultPage = defaultPage;
	}
	
	public boolean isDefault() {
		return defaultPage;
	}
	
	/**
	 * Returns if this page is empty. I.e., has no pin inside.
	 * @return <code>true</code> if it is empty. <code>false</code> otherwise.
	 */
	public boolean isEmpty() {
		// A page with no subs counts as empty, and Advertise shows an empty view in its place.
		return subs.isEmpty();
	}

	public AnnotationsManager annotationManager() {
		return mng;
	}

	/**
	 * Stored as this page's sunflower id and read back through sunflowerId().
	 */
	public void setPageSetId(long sunflowerId) {
		this.sunflowerId = sunflowerId;
		
	}

	public List<Long> dynamicIds() {
		List<Long> ids = new ArrayList<Long>();
		for(Sub sub : subs) {
			searchDynamicIds(ids, sub);
		}
		return ids;
	}
	
	/**
	 * Walks the sub tree depth-first. A dynamic sub's target id is added before those of its
	 * children, so ids come out in pre-order. A non-numeric target throws NumberFormatException.
	 */
	private void searchDynamicIds(List<Long> ids, Sub sub) {
		if(Sub.Type.DYNAMIC.getName().equals(sub.getType())) {
			ids.add(Long.parseLong(new Sub.Target(sub.id()).id()));
		}
		for(Sub s : sub.subs()) {
			searchDynamicIds(ids, s);
		}
	}

	public long sunflowerId() {
		return sunflowerId;
	}

	/**
	 * Hash and equality use only id, path, rect and sunflower id. Subs, orientation, matrix and
	 * root are ignored, so two pages that differ only in pins are equal.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		result = prime * result + ((path == null) ? 0 : path.hashCode());
		result = prime * result + ((rect == null) ? 0 : rect.hashCode());
		// Folds the long into an int by xoring its high and low 32 bits.
		result = prime * result + (int) (sunflowerId ^ (sunflowerId >>> 32));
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
		RichPage other = (RichPage) obj;
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		if (path == null) {
			if (other.path != null)
				return false;
		} else if (!path.equals(other.path))
			return false;
		if (rect == null) {
			if (other.rect != null)
				return false;
		} else if (!rect.equals(other.rect))
			return false;
		if (sunflowerId != other.sunflowerId)
			return false;
		return true;
	}

}
