package br.com.galvidor.reader.view;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import br.com.galvidor.commons.log.LogU;
import br.com.galvidor.commons.util.ApplicationException;
import br.com.galvidor.commons.util.Command;
import br.com.galvidor.commons.util.CommandHook;
import br.com.galvidor.commons.util.Event;
import br.com.galvidor.commons.util.Observer;
import br.com.galvidor.reader.content.EditionQuery;
import br.com.galvidor.reader.content.PageLoader;
import br.com.galvidor.reader.content.PageSet;
import br.com.galvidor.reader.content.integrator.Esd;
import br.com.galvidor.reader.content.integrator.Greenhouse;
import br.com.galvidor.renderer.model.Page;
import br.com.galvidor.renderer.util.Size;
import br.com.galvidor.renderer.view.PageView;

/**
 * A ViewGroup that controls the actual load and view of a Page.
 */
public class RichContentView extends FrameLayout {
	/**
	 * Gates only the "load finished" path: tearDown clears it so an async load that finishes
	 * afterwards does not bring the page back. Load errors switch to the empty state and run the
	 * error hook regardless.
	 */
	private boolean showRequested;
	private final Size containerSize;
	private PageLoader pageLoader;
    private ViewState currentState;
    private final EmptyViewState emptyViewState = new EmptyViewState();
    private final PageViewState pageViewState = new PageViewState();
    private PageSet pageSet;
    private Object contentUri;
    private final CommandHook closeHook = new CommandHook();
    private final CommandHook errorHook = new CommandHook();

    public RichContentView(Context context, Size s) {
    	super(context);
        this.containerSize = s;
    }

    // edition, pageset
    //
    public void show(EditionQuery query, PageSet ps) {
        // A show for an equal PageSet is a no-op, so repeated calls do not restart loading or
        // rebuild the page view.
        if (this.pageSet == null || !this.pageSet.equals(ps)) {
            // This must run before cleanUp drops the page view. It only acts while the page state
            // is current.
            cancelFutureDisplayHook();

            this.pageSet = ps;
            this.contentUri = null;
            // This drops the old PageView, so the next showView builds a new view from the new
            // loader's page instead of reusing the stale one.
            this.pageViewState.cleanUp();
            this.pageLoader = new PageLoader(query, ps, this.containerSize);
            // Register to finish
            this.pageLoader.addLoadObserver(new LoadingObserver());
            // Set before loading, because a synchronous load() may notify the observer straight
            // away. The following execute(pageViewState) is then a no-op through the identity
            // check in execute.
            this.showRequested = true;
            // if content is already in cache, show it, otherwise show an empty View and trigger a load
            try {
                // If content is cached, load synchronously and show the page now. Otherwise show
                // the empty view, and LoadingObserver switches to the page when the async load
                // finishes.
                if (Greenhouse.isSunflowerCachedWithDependencies(ps, query)) {
                    this.pageLoader.load();
                    execute(pageViewState);
                } else {
                    execute(this.emptyViewState);
                    this.pageLoader.asyncLoad();
                }
            } catch (ApplicationException e) {
                execute(this.emptyViewState);
                LogU.w("View", "Error loading preview:", e.getMessage());
            }
        }
    }

    // local/online content
    //
    public void show(String uri) {
        // Same rule as the PageSet overload, keyed on the uri. Each overload clears the other's
        // key. toString prefers contentUri once it is set.
        if (this.contentUri == null || !this.contentUri.equals(uri)) {
            cancelFutureDisplayHook();

            this.contentUri = uri;
            this.pageSet = null;
            this.pageViewState.cleanUp();
            this.pageLoader = new PageLoader(uri, this.containerSize);
            // Register to finish
            this.pageLoader.addLoadObserver(new LoadingObserver());
            this.showRequested = true;
            // if content is already in cache, show it, otherwise show an empty View and trigger a load
            try {
                if (Esd.sunflowerAdOf(uri).exists()) { // TODO - check if there's a better way to know if a page is local
                    this.pageLoader.load();
                    execute(pageViewState);
                } else {
                    execute(this.emptyViewState);
                    this.pageLoader.asyncLoad();
                }
            } catch (ApplicationException e) {
                execute(this.emptyViewState);
                LogU.w("View", "Error loading preview:", e.getMessage());
            }
        }
    }

    public void tearDown() {
        // Cleared before switching, so a pending load_finished_event is ignored. The empty state
        // tears down any page view.
        this.showRequested = false;
        execute(emptyViewState);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean consumed = false;
        // Touches before the first show are dropped and reported as not consumed.
        if (this.currentState == null) {
            LogU.w("ContentView", "Trying to dispatch a touch, but it's not in any state yet, just ignoring it.");
        } else {
            consumed = currentState.dispatchTouchEvent(event);
        }
        return consumed;
    }

    @Override
    public String toString() {
        return "ContentView [" +
               (this.contentUri != null ? "contentUri=" + this.contentUri : "pageSet=" + this.pageSet) +
               ", currentState=" + this.currentState + "]";
    }

    private void execute(ViewState newState) {
        // States are compared by identity, so re-entering the current state does not call showView
        // again, unless the page state has lost its view.
        if (this.currentState != newState || (newState == pageViewState && pageViewState.pageView == null)) {
            this.currentState = newState;
            this.currentState.showView();
        }
    }

    public void cancelFutureDisplayHook() {
        if (currentState == pageViewState) {
            this.pageViewState.pageView.cancelFutureDisplayHook();
        }
    }

    public void doOnClose(Command cmd) {
    	this.closeHook.doOnHook(cmd);
    }

    public void doOnError(Command cmd) {
    	this.errorHook.doOnHook(cmd);
    }

    /**
     * The defaults do nothing. Each state overrides only what it needs.
     */
    static abstract class ViewState {
        void showView() { }
        public boolean dispatchTouchEvent(MotionEvent evt) { return false; }
        public void cleanUp() { }
    }
    
    class EmptyViewState extends ViewState {
    	@Override
    	public void showView() {
    		pageViewState.cleanUp();
    		removeAllViews();
    	}
    }

    class PageViewState extends ViewState {
        private PageView pageView;

        PageViewState() { }
        @Override
        public void showView() {
            // An existing view is reused. A new one is built from the loader's page only when none
            // exists.
            if (this.pageView == null) {
            	final Page page = pageLoader.loadedPage();
            	try {
            		this.pageView = page.newView(getContext(), null);
            	} catch (ApplicationException e) {
            		// If the view cannot be created, fall back to the empty state, add nothing and
            		// run the error hook.
            		LogU.w("View", "Error creating page view:", e.getMessage());
            		execute(emptyViewState);
            		errorHook.doOnHook();
            		return;
            	}
            }
            addView((View) this.pageView);
            // Closing from inside the page is forwarded to listeners registered through doOnClose.
            this.pageView.doOnClose(closeHook);
        }
        @Override
        public boolean dispatchTouchEvent(MotionEvent evt) {
            return this.pageView.dispatchTouchEvent(evt);
        }
        @Override
        public void cleanUp() {
            if (this.pageView != null) {
                // The view is removed before teardown and the field is nulled, so the next
                // showView creates a new one.
                removeView((View) this.pageView);
                this.pageView.tearDown();
                this.pageView = null;
            }
        }
    }

    class LoadingObserver implements Observer {
        // The loader that was current when this observer was registered.
        private final PageLoader loader = pageLoader;
        @Override
        public void reactTo(Event e) {
        	final Object eventName = e.get("event_key");
            if (this.loader != pageLoader) {
                return;
            }
            if ("load_error_event".equals(eventName)) {
                execute(emptyViewState);
                errorHook.doOnHook();
            }
            // A finished load shows the page only while a show is still requested.
            if ("load_finished_event".equals(eventName) && RichContentView.this.showRequested) {
                execute(pageViewState);
            }
        }
    }
}
