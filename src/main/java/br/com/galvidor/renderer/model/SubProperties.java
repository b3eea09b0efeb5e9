/*
 * Bundles the descriptions, interactions and content of a Sub. Each part is set separately and
 * returned as stored, so a part not yet set reads as null.
 */
package br.com.galvidor.renderer.model;

public class SubProperties {
	
	private Descriptions descriptions;

	private Interactions interactions;
	
	private Content content;
	
	public Descriptions descriptions(){ return descriptions; }
	
	public Interactions interactions(){ return interactions; }
	
	public Content content(){ return content; }

	public void setInteractions(Interactions interactions) {
		this.interactions = interactions;
	}

	public void setContent(Content content) {
		this.content = content;
	}
	
	public void setDescriptions(Descriptions descriptions) {
		this.descriptions = descriptions;
	}
}
