/*
 * Holds a content id and a growable list of file entries, each pairing an id with a url. The
 * constructor starts the list empty, and add appends to it.
 */
package br.com.galvidor.renderer.model;

import java.util.ArrayList;
import java.util.List;

public class Content {
	
	private String id;
	
	private List<ContentFile> files;

	public void setId(String id) {
		this.id = id;
	}
	
	public String id() {
		return id;
	}
	
	public Content(String idContent) {
		this.id = idContent;
		files = new ArrayList<Content.ContentFile>();
	}
	
	/**
	 * Returns the field itself, so a caller's changes to the list change this content.
	 */
	public List<ContentFile> files() {
		return files;
	}
	
	public void add(ContentFile file) {
		files.add(file);
	}
	
	public static class ContentFile {
		
		private final String id;
		private final String url;
		
		public ContentFile(String value, String href) {
			this.id = value;
			this.url = href;
		}
		
		public String id() {
			return id;
		}
		
		public String url() {
			return url;
		}
		
	}
}
