/*
 * Describes a tappable region: its type, rect, target, url, timing and nested child taps. Most
 * accessors return the stored strings unchanged. delay() and isAbsolute() parse their strings with
 * fallbacks, and getUrl(RichPage) resolves the url against the page's folder.
 */
package br.com.galvidor.renderer.model;

import br.com.galvidor.commons.util.Validate;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class Tap {
	
	private String type;
	
	/**
	 * Defaults to an empty string, while the other string fields start as null.
	 */
	private String rect = "";
	
	private String id;
	
	private String rectLink;
	
	private boolean autoPlay;
	
	private String url;
	
	private String target;
	
	private boolean openInternal;
	
	/**
	 * taps() returns this live list, so additions through either add or the returned list are
	 * shared.
	 */
	private List<Tap> taps = new ArrayList<Tap>();
	private String delay;
	private String meta;
	private String content;
	private String absolute;

	private String richElementName;
	
	public void setType(String type) {
		this.type = type;
	}

	public void setRect(String rect) {
		this.rect = rect;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setRectLink(String rectLink) {
		this.rectLink = rectLink;
	}

	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getType() {
		return type;
	}

	public String rect() {
		return rect;
	}

	public String getId() {
		return id;
	}

	public String rectLink() {
		return rectLink;
	}

	public boolean isAutoPlay() {
		return autoPlay;
	}

	public String getUrl() {
		return url;
	}
	
	public String getUrl(RichPage page) {
		// Rejects a null page first. The path is then built as in Sub.url: page.path() joined
		// directly to the section name, then the url as child.
		Validate.notNull(page, "page cannot be null");
		return new File(page.path() + page.getSectionName(), getUrl()).getAbsolutePath();
	}

	public void setTarget(String target) {
		this.target = target;
	}

	public void setOpenInternal(boolean openInternal) {
		this.openInternal = openInternal;
	}
	
	public boolean isOpenInternal() {
		return openInternal;
	}

	public String getTarget() {
		return target;
	}

	public List<Tap> taps(){
		return taps;
	}
	
	public void add(Tap tap){
		taps.add(tap);
	}

	public void setDelay(String delay) {
		this.delay = delay;
	}
	
	public String getDelay() {
		return delay;
	}

	public void setMeta(String meta) {
		this.meta = meta;
	}
	
	public String meta() {
		return meta;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
	
	/**
	 * Returns 0 when parsing fails for any reason, including a null delay or text such as "abc". A
	 * delay of "1.5" gives 1.5f.
	 */
	public float delay(){
		float value = 0;
		try {
			value = Float.parseFloat(this.getDelay());
		} catch (Throwable e) {
			
		}
		return value;
	}

	public void setAbsolute(String absolute) {
		this.absolute = absolute;
	}
	
	public boolean isAbsolute(){
		// A null value gives false. Otherwise only "true", in any letter case, gives true.
		return this.absolute == null ? false : Boolean.parseBoolean(absolute);
	}

	public String getRichElementName() {
		return richElementName;
	}

	public void setRichElementName(String richElementName) {
		this.richElementName = richElementName;
	}
	
}
