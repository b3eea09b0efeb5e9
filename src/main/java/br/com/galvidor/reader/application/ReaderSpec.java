/*
 * Describes how one reader build is configured. Subclasses must supply the name, publisher id,
 * annotation and help switches and request headers, and they may override the feature flags, bar
 * views, CRUD listeners and domain name, whose defaults live here. The active spec is fetched with
 * get() from Registry under KEY, so a subclass instance must be registered there before any caller
 * uses it.
 */
package br.com.galvidor.reader.application;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Pair;

import br.com.galvidor.commons.util.Registry;
import br.com.galvidor.reader.ReaderActivity;
import br.com.galvidor.reader.content.Bookmark;
import br.com.galvidor.reader.content.Edition;
import br.com.galvidor.reader.integrator.PageAnnotation;
import br.com.galvidor.reader.integrator.PageAnnotationCRUDListener;
import br.com.galvidor.reader.integrator.PageBookmarkCRUDListener;
import br.com.galvidor.reader.view.BottomBarView;
import br.com.galvidor.reader.view.bars.DefaultBottomBarView;
import br.com.galvidor.reader.view.bars.DefaultTopBarView;
import br.com.galvidor.reader.view.bars.TopBarView;

public abstract class ReaderSpec {
	
	/**
	 * get() reads KEY on every call, so the lookup uses whatever value KEY holds at that moment.
	 */
	public static String KEY = "ReaderSpec";
	
	public abstract String name();
	public abstract long publisherId();
	public abstract boolean annotationEnabled();
	public abstract boolean helpEnabled();
	
	public boolean hasHotCorners(){
		return true;
	}
	
	public boolean hasLms(){
		return false;
	}
	
	public boolean hasBookmarkBtn(){
		return true;
	}
	
	public boolean hasSearchBtn(){
		return true;
	}
	
	public boolean hasRichElementsButton(){
		return false;
	}
	
	public String LmsServiceName(){
		return null;
	}
	
	public boolean hasBackShelfButton(){
		return false;
	}
	
	public boolean hasWPaintButton(){
		return false;
	}
	
	public boolean isBarFixed(){
		return false;
	}
	
	public boolean isSmartVersion(){
		return false;
	}
	
	public static ReaderSpec get(){
		// The cast means a value under this key that is not a ReaderSpec throws
		// ClassCastException; a missing entry is returned as whatever Registry gives back.
		return (ReaderSpec)Registry.get(ReaderSpec.KEY);
	}
	
	public TopBarView newTopBarView(Context context, Edition edition){
		return new DefaultTopBarView(context, edition);
	}
	
	/**
	 * The default ignores the edition and passes only the activity to DefaultBottomBarView.
	 */
	public BottomBarView newBottomBarView(ReaderActivity context, Edition edition){
		return new DefaultBottomBarView(context);
	}
	
	/**
	 * Each call returns a new no-op listener, so annotation add, update and remove events are
	 * discarded unless a subclass overrides this.
	 */
	public PageAnnotationCRUDListener annotationCRUDListener(){
		return new EmptyListener();
	}
	
	/**
	 * Likewise discards bookmark add and remove events by default.
	 */
	public PageBookmarkCRUDListener bookmarkCRUDListener(){
		return new EmptyBookListener();
	}
	
	public ReaderListener readerListener(){
		return new DefaultReaderListener();
	}
	
	public String domainName() {
		return "sunflower";
	}
	
	/**
	 * Abstract with no default, so every concrete spec must provide these header pairs.
	 */
	abstract public Pair<String, String>[] headerToRequestSunflower();
	
	/**
	 * Every callback body is empty, so the default spec reacts to no reader lifecycle event.
	 */
	private static class DefaultReaderListener implements ReaderListener{

		@Override
		public void onRestart(Activity activity) {
		}

		@Override
		public void onStop() {
			
		}

		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			
		}

		@Override
		public void finish() {
			
		}
		
	}
	
	private static class EmptyListener implements PageAnnotationCRUDListener{

		@Override
		public void update(PageAnnotation annotation, boolean hard) {}

		@Override
		public void add(PageAnnotation annotation) {}

		@Override
		public void remove(PageAnnotation annotation) {}
		
	}
	
	private static class EmptyBookListener implements PageBookmarkCRUDListener{

		@Override
		public void add(Bookmark book) {}

		@Override
		public void remove(Bookmark book) {}
		
	}
	
	public boolean hasSectionIndex(){
		return false;
	}
	
	public boolean BottomIsTop() {
		return false;
	}

	
	public boolean hasPinsFromServer(){
		return false;
	}
	
	
	
	/*Exibir as Secoes (e por conseguinte, as pages sets) em forma de paginas*/
	public boolean isPageSetSections() {
		return false;
	}

}
