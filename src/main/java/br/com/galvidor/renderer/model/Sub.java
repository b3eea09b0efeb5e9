/*
 * Holds one parsed element of a rich page: its type string, bounds, rect string, scrolling, zoom
 * and playback flags, and raw string settings. Each Sub also owns a tree of child Subs and a list
 * of Taps. add(Sub) links the child back through parent(), so code can walk up from any nested
 * element. File paths come from the RichPage's path and section name. Equality and hashing look
 * only at rect and type, so two Subs with the same pair count as the same element whatever their
 * children hold.
 */
package br.com.galvidor.renderer.model;

import android.graphics.RectF;

import br.com.galvidor.commons.util.StringUtils;
import br.com.galvidor.commons.util.Validate;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class Sub {
	
	/**
	 * Starts as an empty string rather than null. Type.equals(String) can test it without regard
	 * to case.
	 */
	private String type = "";
	/**
	 * Stays null until setBounds is called. xywh() returns whatever RectF was stored.
	 */
	private RectF xywh;
	/**
	 * Cols and rows are kept as the raw strings. They are parsed only when cols() or rows() is
	 * called.
	 */
	private String cols;
	private String rows;
	
	private boolean bounces;
	
	private boolean distributeVertical;
	
	/**
	 * Kept unparsed; getAutoFullScreen returns the stored string as is.
	 */
	private String autoFullScreen;
	
	private boolean directionalLock;
	
	
	/**
	 * Defaults to an empty string. Together with type it is the whole identity used by equals and
	 * hashCode.
	 */
	private String rect = "";
	
	/**
	 * Raw string. isHideControllers turns it into a boolean, while hideControllers() returns it
	 * unchanged.
	 */
	private String hideControllers;
	
	private boolean hideHotspotsOnScroll;
	
	public void setType(String type) {
		this.type = type;
	}

	public void setDistributeVertical(boolean distributeVertical) {
		this.distributeVertical = distributeVertical;
	}

	public void setBounces(boolean bounces) {
		this.bounces = bounces;
	}

	public void setDirectionalLock(boolean directionalLock) {
		this.directionalLock = directionalLock;
	}

	/**
	 * Returns null until setProperties has been called.
	 */
	public SubProperties props() {
		return properties;
	}

	public void setPaging(boolean paging) {
		this.paging = paging;
	}

	public void setRect(String rect) {
		this.rect = rect;
	}


	
	public void add(Tap tap){ taps.add(tap); }
	/**
	 * Besides storing the child, this points the child's parent at this Sub. If the same child is
	 * added to a second Sub, parent then points at the later one.
	 */
	public void add(Sub sub){ 
		subs.add(sub);
		sub.parent = this;
	}
	
	
	/**
	 * Both return the live lists, so anything added through them is seen by this Sub and by later
	 * calls.
	 */
	public List<Tap> taps(){ return taps; }
	public List<Sub> subs(){ return subs; }
	
	private String offset = "";
	private String id;
	/**
	 * Null for a root Sub; it is only set when another Sub's add(Sub) receives this one.
	 */
	private Sub parent;
	private String uuid;
	private String name;
	private String richElementName;
	public static enum Type {
		FRAGMENTED_IMAGE("FragmentedImage"),
		VIDEO("Video"), 
		IMAGE("Image"),
		SCROLL("Scroll"),
		VIEW("View"),
		WEBVIEW("WebView"),
		PDF("PDF"),
		DYNAMIC("Dynamic"),
		SCROLL360("360"),
		TEXT("Text"),
		PAINT("imagePaint");
		
		private String name;
		
		Type(String name){
			this.name = name;
		}
		
		public String getName(){
			return name;
		}
		
		/**
		 * Overloads equals with a String parameter instead of overriding Object.equals. It
		 * compares the display name ignoring case, so SCROLL.equals("scroll") is true and
		 * SCROLL360.equals("360") is true.
		 */
		public boolean equals(String type){
			return name.equalsIgnoreCase(type);
		}
		
	}
	
	private List<Tap> taps = new ArrayList<Tap>();
	private SubProperties properties;
	
	private List<Sub> subs = new ArrayList<Sub>();
	
	private boolean paging;
	
	private boolean autoPlay;
	
	private boolean expanded;
	
	private boolean zoomEnabled;
	
	/**
	 * Null until setTapCloseAll is called.
	 */
	private Tap tapCloseAll;
	
	public String getType() {
		return type;
	}

	public String getName() {
		return name;
	}

	public boolean isDistributeVertical() {
		return distributeVertical;
	}

	public boolean isBounces() {
		return bounces;
	}

	public boolean isDirectionalLock() {
		return directionalLock;
	}

	public boolean isPaging() {
		return paging;
	}

	public String rect(){ return rect; }
	
	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}
	
	private String url;
	private boolean clipView;
	private boolean distributeHorizontal;

	public void setUrl(String url){
		this.url = url;
	}
	
	public boolean isAutoPlay() {
		return autoPlay;
	}
	
	public String getUrl() {
		return url;
	}

	public void setClipView(boolean clipView) {
		this.clipView = clipView;
	}
	
	public void setDistributeHorizontal(boolean distributeHorizontal) {
		this.distributeHorizontal = distributeHorizontal;
	}
	
	public boolean isClipView() {
		return clipView;
	}

	public boolean isDistributeHorizontal() {
		return distributeHorizontal;
	}

	public void setOffset(String offset) {
		this.offset = offset;
	}
	
	public String offset(){ return offset; }
	
	public String hideControllers(){ return hideControllers; }
	
	public boolean isHideControllers(){
		// A null value reads as false. Otherwise Boolean.parseBoolean applies, so "TRUE" gives
		// true and "yes" or "1" give false.
		return hideControllers == null ? false : Boolean.parseBoolean(hideControllers);
	}
	

	public boolean isHideHotspotsOnScroll() {
		return hideHotspotsOnScroll;
	}

	public void setHideHotspotsOnScroll(boolean hideHotspotsOnScroll) {
		this.hideHotspotsOnScroll = hideHotspotsOnScroll;
	}

	/**
	 * The parent directory is formed by joining page.path() and the section name with no separator
	 * added. Path "/data/book/" with section "sec1" and url "a.mp4" gives "/data/book/sec1/a.mp4".
	 * A null url makes the File constructor throw NullPointerException.
	 */
	public String url(RichPage page){
		return new File(page.path() + page.getSectionName(), getUrl()).getAbsolutePath();
	}
	
	/**
	 * Resolves the path with the same steps as url(RichPage).
	 */
	public String paintUrl(RichPage page) {
		return new File(page.path()+page.getSectionName(), getUrl()).getAbsolutePath();
	}

	public void setId(String id) {
		this.id = id;
	}
	
	public String id(){ return id; }

	private String bgColor;

	public void setAutoFullScreen(String autoFullScreen){
		this.autoFullScreen = autoFullScreen;
	}

	public void setBackgroundColor(String bgColor) {
		this.bgColor = bgColor;
	}

	public boolean hasBackgroundColor(){
		// True only when a color string was set and StringUtils.isEmpty does not treat it as
		// empty.
		return bgColor != null && !StringUtils.isEmpty(bgColor);
	}

	public Sub parent() {
		return parent;
	}

	public String getAutoFullScreen() {
		return autoFullScreen;
	}

	public void setMaxZoom(String maxZoom) {
		this.maxZoom = maxZoom;
	}
	
	public String getMaxZoom() {
		return maxZoom;
	}
	
	public void setMinZoom(String minZoom) {
		this.minZoom = minZoom;
	}
	
	public String getMinZoom() {
		return minZoom;
	}
	
	/**
	 * Both are stored as unparsed strings.
	 */
	private String maxZoom;
	private String minZoom;

	public void setZoomEnabled(boolean zoomEnabled) {
		this.zoomEnabled = zoomEnabled;
	}
	
	public boolean isZoomEnabled() {
		return zoomEnabled;
	}

	public static class Target {
		private final String targetId;
		private final String targetDynamic;
		// Accepts "id:dynamic"; without a colon only a numeric id is kept and dynamic is "true"
		public Target(String target) {
			// The target != null test inside the last clause is always true there, because null
			// already matched the first clause.
			if (target == null || StringUtils.isEmpty(target) || (target != null && !target.contains(":"))) {
				targetId = Validate.isNumber(target) ? target : "";
				targetDynamic = "true";
			}else {
				// "12:false" gives id "12" and dynamic "false". Any parts after a second colon are
				// ignored. "12:" gives dynamic "true".
				String[] ids = target.split("[:]", -1);
				targetId = ids[0];
				targetDynamic = StringUtils.isEmpty(ids[1]) ? "true" : ids[1];
			}

		}

		public String id() {
			return targetId;
		}
		
		public String dynamic() {
			return targetDynamic;
		}
	}

	/**
	 * Stores a File bundle, separate from the Target class. getTargetBundle returns it unchanged.
	 */
	public void setTarget(File sunflowerDynamicBundle) {
		this.sunflowerDynamicBundle = sunflowerDynamicBundle;
	}
	
	public File getTargetBundle() {
		return sunflowerDynamicBundle;
	}

	private File sunflowerDynamicBundle;

	public RectF xywh() { return xywh; }

	public void setBounds(RectF xywh) {
		this.xywh = xywh;
	}

	public void setAspectRatio(String ratio) {
		this.ratio = ratio;
	}

	private String ratio;

	public String ratio(){
		return ratio;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setRows(String rows) {
		this.rows = rows;
	}

	public void setCols(String cols) {
		this.cols = cols;
	}

	public void setHideControllers(String hideControllers) {
		this.hideControllers = hideControllers;
	}

	/**
	 * Mixes only rect and type, matching equals, so hash sets and maps merge Subs that share both
	 * values. With rect hash r and type hash t, the result is 31 * (31 + r) + t.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((rect == null) ? 0 : rect.hashCode());
		result = prime * result + ((type == null) ? 0 : type.hashCode());
		return result;
	}

	/**
	 * Null fields match only other null fields. Children, taps and flags are not compared.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Sub other = (Sub) obj;
		if (rect == null) {
			if (other.rect != null)
				return false;
		} else if (!rect.equals(other.rect))
			return false;
		if (type == null) {
			if (other.type != null)
				return false;
		} else if (!type.equals(other.type))
			return false;
		return true;
	}

	/**
	 * Parses on every call. A null or non-integer rows string throws NumberFormatException; "3"
	 * gives 3.
	 */
	public int rows() {
		return Integer.parseInt(rows);
	}

	/**
	 * Parses cols the same way as rows(), with the same exceptions.
	 */
	public int cols() {
		return Integer.parseInt(cols);
	}

	public void setProperties(SubProperties properties) {
		this.properties = properties;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getRichElementName() {
		return richElementName;
	}

	public void setRichElementName(String richElementName) {
		this.richElementName = richElementName;
	}

	public boolean expanded() {
		return expanded;
	}

	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
	}

	public Tap getTapCloseAll() {
		return tapCloseAll;
	}

	public void setTapCloseAll(Tap tapCloseAll) {
		this.tapCloseAll = tapCloseAll;
	}
}
