package br.com.galvidor.renderer.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The descriptions of a sub, in the order of its config.xml. The list starts empty.
 */
public class Descriptions {
	
	private final List<Description> descriptions = new ArrayList<Description>();
	
	public void add(Description description) {
		descriptions.add(description);
	}
	
	public List<Description> descriptions() {
		return descriptions;
	}
	
	/**
	 * A title and a description text; each stays null until its setter runs.
	 */
	public static class Description {
		
		private String title;
		
		private String description;
		
		public void setTitle(String title) {
			this.title = title;
		}
		
		public void setDescription(String description) {
			this.description = description;
		}
		
		public String getTitle() {
			return title;
		}
	}
}
