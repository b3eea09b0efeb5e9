/*
 * Assembles RichElementIndexItem values through chained setters, keeping all pending values in
 * static fields shared by every builder instance. create resets them to -1 and empty strings;
 * without it, values left from an earlier chain carry over. build does not reset, so a second
 * build repeats or inherits the previous values.
 */
package br.com.galvidor.renderer.integrator;

public final class RichElementItemBuilder {

	private static long pageId;
	private static String richElementName;
	private static String idDynamic;
	private static int pageSetOrderIndex;
	private static int sectionOrderIndex;
	private static String pageOrientationName;
	private static String pageSetLabel;
	
	public RichElementItemBuilder create(){
		
		pageId = -1;
		richElementName = "";
		idDynamic = "";
		pageSetOrderIndex = -1;
		sectionOrderIndex = -1;
		pageOrientationName = "";
		pageSetLabel = "";	
		
		return this;
	}
	
	public RichElementIndexItem build() {
		// Copies the current static values into a fresh item, so later builder calls do not change
		// an item already built.
		RichElementIndexItem rei = new RichElementIndexItem();
		rei.setPageId( pageId );
		rei.setRichElementName( richElementName );
		rei.setIdDynamic( idDynamic );
		rei.setPageSetOrderIndex( pageSetOrderIndex );
		rei.setSectionOrderIndex( sectionOrderIndex );
		rei.setPageOrientationName( pageOrientationName );
		rei.setPageSetLabel( pageSetLabel );
		
		return rei;
	}
	
	/**
	 * The argument is named pageSetId but sets the item's pageId.
	 */
	public RichElementItemBuilder pageId( long pageSetId ) {
		pageId = pageSetId;
		return this;
	}
	
	public RichElementItemBuilder richElementName( String name ) {
		richElementName = name;
		return this;
	}
	
	public RichElementItemBuilder idDynamic( String id ) {
		idDynamic = id;
		return this;
	}
	
	public RichElementItemBuilder pageSetOrderIndex( int pageSetOrderIndex ) {
		RichElementItemBuilder.pageSetOrderIndex = pageSetOrderIndex;
		return this;
	}
	
	public RichElementItemBuilder sectionOrderIndex( int sectionOrderIndex ) {
		RichElementItemBuilder.sectionOrderIndex = sectionOrderIndex;
		return this;
	}
	public RichElementItemBuilder pageOrientationName( String pageOrientationName ) {
		RichElementItemBuilder.pageOrientationName = pageOrientationName;
		return this;
	}
	
	public RichElementItemBuilder pageSetLabel( String pageSetLabel ) {
		RichElementItemBuilder.pageSetLabel = pageSetLabel;
		return this;
	}
}
