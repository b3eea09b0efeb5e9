/*
 * Pages through an edition's content by laying out every page, or in stacked navigation every
 * section, side by side in one absolutely positioned container and scrolling this frame so one
 * screen-sized slot is visible. A pluggable axis object turns page indices into scroll offsets for
 * horizontal or vertical paging; in stacked mode an outer horizontal paginator holds one vertical
 * paginator per section. Touches are intercepted here and forwarded to the current page view, and
 * they are claimed for paging only when a drag runs along the axis toward an existing neighbour.
 * Animated moves run on a background thread that posts fixed steps to a handler, and when the
 * scroll lands on the current index, nearby pages are torn down and the new current view goes
 * live. The attribute-set constructor leaves the paginator empty until buildWithEdition is called.
 */
package br.com.galvidor.reader.view;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.FrameLayout;

import br.com.galvidor.commons.analytics.AnalyticsTracker;
import br.com.galvidor.commons.awt.MovementTracker;
import br.com.galvidor.commons.awt.MovementTracker.CardinalDirection;
import br.com.galvidor.commons.awt.MovementTracker.Direction;
import br.com.galvidor.commons.device.DeviceInfo;
import br.com.galvidor.commons.device.ScreenInfo;
import br.com.galvidor.commons.math.Vector2D;
import br.com.galvidor.commons.util.Cleanable;
import br.com.galvidor.commons.util.Registry;
import br.com.galvidor.commons.util.Validate;
import br.com.galvidor.commons.view.ViewUtils;
import br.com.galvidor.commons.view.util.LayoutParamsFactory;
import br.com.galvidor.reader.content.Edition;
import br.com.galvidor.reader.content.EditionQuery;
import br.com.galvidor.reader.content.PageSearchResult;
import br.com.galvidor.reader.content.PageSet;
import br.com.galvidor.reader.content.Section;
import br.com.galvidor.renderer.integrator.RichElementIndexItem;
import br.com.galvidor.renderer.view.PageView;
import br.com.galvidor.renderer.view.ViewContainer;
import br.com.galvidor.renderer.view.util.Paginator;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class ContentPaginator extends FrameLayout implements Cleanable, Paginator, ContentView {

	private EditionQuery editionQuery;
	
	private final int screenWidth;
	private final int screenHeight;
	
	private final Executor animExecutor = Executors.newSingleThreadExecutor();
	/**
	 * Index into pageSets of the page on screen; it is -1 until the first moveTo, so that first
	 * call always takes the page-change path.
	 */
	private int currentIndex = -1;
	/**
	 * Holds Section objects when this is the outer paginator in stacked navigation and PageSet
	 * objects otherwise; each build fills it with one kind, and the code tells the modes apart by
	 * checking element 0 with instanceof.
	 */
	private final List<Object> pageSets = new ArrayList<Object>();
	
	/**
	 * Absolute-layout container with one view per pageSets entry in the same order, so child i is
	 * the view for entry i.
	 */
	private ViewContainer child;
	
	/**
	 * Volatile because the animation thread sets it while the UI thread reads it; while true,
	 * moveNext, movePrevious and every touch event are ignored, and only updateCurrentView clears
	 * it.
	 */
	private volatile boolean animationHappening = false;
	
	/**
	 * View that receives forwarded touches, zoom, scale and highlight calls; refreshed by
	 * updateCurrentView and buildForSection.
	 */
	private ContentView currentView;

	private final Context context;

	/**
	 * Reset to false on ACTION_DOWN and set to the neighbour check once a drag passes the tracker;
	 * while true, moves scroll this paginator instead of going to the page view.
	 */
	private boolean assumeEvents;

	private MovementTracker moveTracker;

	private GestureDetector detector;

	/**
	 * Handler bound to the thread that constructs the view; it applies animation steps posted from
	 * animExecutor and runs the delayed cleanup after a scroll lands.
	 */
	private final TranslateHandler translatter = new TranslateHandler();

	/**
	 * Axis strategy, set by buildWithEdition or buildForSection.
	 */
	private OrientationModifier orientation;

	public boolean interactMovement;
	
	private Activity activity;
	
	/**
	 * Axis abstraction so one set of paging code drives both layouts: pinpoint maps an index to
	 * its scroll offset, point picks the axis coordinate, center gives a page's midpoint, and
	 * resistanceBorder gives the snap margin in pixels.
	 */
	private interface OrientationModifier {
		int scrollAmount();
		void scrollTo(int x);
		void smoothScrollTo(int x);
		int pinpoint(int index);
		void createViewAt(int index);
		boolean hasNeighborView(CardinalDirection dir);
		void scrollBy(MovementTracker moveTracker);
		Direction opositeDirection();
		int width(int size);
		int height(int size);
		int point(int x, int y);
		int center(int currentIndex);
		int axisSize();
		void scrollBy(int i);
		int resistanceBorder();
		void move(CardinalDirection directionOfMove);
	}
	
	/**
	 * Creates the modifier as an inner instance bound to one paginator, because modifiers read its
	 * scroll position and fields.
	 */
	public enum Orientation {
		HORIZONTAL {
			@Override
			OrientationModifier modifier(ContentPaginator instance) {
				return instance.new HorizontalOrientationModifier();
			}
		},
		VERTICAL {
			@Override
			OrientationModifier modifier(ContentPaginator instance) {
				return instance.new VerticalOrientationModifier();
			}
		};

		abstract OrientationModifier modifier(ContentPaginator instance);
	}
	
	private class HorizontalOrientationModifier implements OrientationModifier {
		
		public int scrollAmount() { return getScrollX(); }

		public void scrollTo(int x) { ContentPaginator.this.scrollTo(x, 0); }
		
		/**
		 * The Translatter gets the remaining distance as current minus target, e.g. 1440 - 720 =
		 * 720, and steps it back to zero.
		 */
		public void smoothScrollTo(int x) { animExecutor.execute(new Translatter(scrollAmount() - x)); }

		/**
		 * Page i starts i screen widths in; e.g. index 3 on a 720-pixel screen scrolls to 2160.
		 */
		public int pinpoint(int index) { return screenWidth * index; }
		
		public void createViewAt(int index) {
			final int left = screenWidth * index;

			final PageSet pageSet = (PageSet) pageSets.get(index);
			PageContentView v = new PageContentView(context, editionQuery, pageSet);
			
			child.addView(v, LayoutParamsFactory.newAbsolute(left, 0, screenWidth, screenHeight));
		}
		
		/**
		 * EAST checks the next index and any other direction the previous one; the range check
		 * against pageSets decides.
		 */
		public boolean hasNeighborView(CardinalDirection dir) {
			int offset = dir == CardinalDirection.EAST ? +1 : -1;
			return checkIndexRange(currentIndex + offset);
		}

		public void scrollBy(MovementTracker moveTracker) {
			int deltaX = (int) moveTracker.xOffset();
			ContentPaginator.this.scrollBy(deltaX, 0);
		}

		public Direction opositeDirection() { return MovementTracker.Direction.VERTICAL; }

		public int width(int size) {	 return screenWidth * size; }
		public int height(int size) { return screenHeight; }

		public int point(int x, int y) { return x; }

		public int center(int currentIndex) { return screenWidth * currentIndex + screenWidth / 2; }

		public int axisSize() { return getWidth(); }

		public void scrollBy(int i) { ContentPaginator.this.scrollBy(i, 0);	}

		/**
		 * Snap margin in pixels used by centralizeContent; it is wider in portrait.
		 */
		public int resistanceBorder() {	return ScreenInfo.isPortrait() ? 240 : 120; }

		/**
		 * Maps the tracker's drag direction to a page change: EAST goes back, WEAST goes forward,
		 * and other directions do nothing.
		 */
		public void move(CardinalDirection directionOfMove) {
			if(directionOfMove == CardinalDirection.EAST) movePrevious();
			else if(directionOfMove == CardinalDirection.WEAST) moveNext();
		}
		
	}
	
	private class VerticalOrientationModifier implements OrientationModifier {
		
		public int scrollAmount() {
			return getScrollY();
		}

		public void scrollTo(int x) {
			ContentPaginator.this.scrollTo(0, x);
		}
		
		public void smoothScrollTo(int y) {
			animExecutor.execute(new Translatter(scrollAmount() - y));
		}

		/**
		 * Page i starts i screen heights down, matching the top used in createViewAt.
		 */
		public int pinpoint(int index) { return screenHeight * index; }

		public void createViewAt(int index) {
			final int top = screenHeight * index;

			final PageSet pageSet = (PageSet) pageSets.get(index);
			
			PageContentView view = new PageContentView(context, editionQuery, pageSet);
			child.addView(view, LayoutParamsFactory.newAbsolute(0, top, screenWidth, screenHeight));
		}

		/**
		 * SOUTH checks the next index and any other direction the previous one.
		 */
		public boolean hasNeighborView(CardinalDirection dir) {
			int offset = dir == CardinalDirection.SOUTH ? +1 : -1;
			return checkIndexRange(currentIndex + offset);
		}

		public void scrollBy(MovementTracker moveTracker) {
			int deltaY = (int) moveTracker.yOffset();
			ContentPaginator.this.scrollBy(0, deltaY);
		}

		public Direction opositeDirection() { return MovementTracker.Direction.HORIZONTAL; }

		public int width(int size) { return screenWidth; }
		public int height(int size) {	return screenHeight * size; }

		public int point(int x, int y) { return y;	}

		public int center(int currentIndex) {	 return screenHeight * currentIndex + screenHeight / 2; }

		public int axisSize() {	return getHeight(); }

		public void scrollBy(int i) { ContentPaginator.this.scrollBy(0, i); }

		public int resistanceBorder() { return ScreenInfo.isPortrait() ? 480 : 340; }

		/**
		 * SOUTH goes back and NORTH goes forward; other directions do nothing.
		 */
		public void move(CardinalDirection directionOfMove) {
			if(directionOfMove == CardinalDirection.SOUTH) movePrevious();
			else if(directionOfMove == CardinalDirection.NORTH) moveNext();
		}
	}
	
	/**
	 * Builds a paginator for a single section right away; buildWithEdition uses it for each
	 * section in stacked navigation.
	 */
	public ContentPaginator(Activity activity, Context context, EditionQuery editionQuery, Section thisSection, PageSet currentPageSet) {
		super(context);
		this.context = context;

		this.screenWidth = ScreenInfo.screenWidth();
		// Reserve room for the action bar on API 11 and above.
		this.screenHeight = ScreenInfo.screenHeigth() - (DeviceInfo.isCompatible(11) ? 48 : 0);
		
		setHorizontalScrollBarEnabled(false);
		setFadingEdgeLength(0);
		
		moveTracker = new MovementTracker();
		
		detector = new GestureDetector(context, new GestureListener());
		
		buildForSection(activity, editionQuery, thisSection, currentPageSet);
	}

	/**
	 * Layout-inflation constructor: sizes pages from the full display size and registers itself
	 * under paginator_key in the Registry, but shows nothing until buildWithEdition runs.
	 */
	public ContentPaginator(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;

		Vector2D screenSize = ScreenInfo.displaySize();
		this.screenWidth = (int) screenSize.width();
		this.screenHeight = (int) screenSize.height();

		setHorizontalScrollBarEnabled(false);
		setFadingEdgeLength(0);

		moveTracker = new MovementTracker();

		detector = new GestureDetector(context, new GestureListener());

		Registry.put("paginator_key", this);
	}
	
	/**
	 * Fills the paginator with the whole edition on a horizontal axis. In stacked navigation for
	 * the current screen orientation, each section becomes a nested ContentPaginator; otherwise
	 * each page set becomes a PageContentView, and in landscape only page sets with a landscape
	 * page are used. It then jumps to the start page, makes it live, previews both neighbours and
	 * repeats the scroll until it holds.
	 */
	public void buildWithEdition(Activity activity, EditionQuery editionQuery, PageSet currentPageSet) {
		Validate.notNull(editionQuery, "editionQuery cannot be null");
		Validate.notNull(activity, "activity cannot be null");
		
		this.activity = activity;
		this.editionQuery = editionQuery;
		this.orientation = Orientation.HORIZONTAL.modifier(this);
		
		List<Section> allSections = editionQuery.allSections();
		
		child = new ViewContainer(context);		
		int index = 0;
    	
	    	if((ScreenInfo.isLandscape() && Edition.NavigationMode.STACKED.equals(editionQuery.landscapeNavigationMode())) ||
	    			(ScreenInfo.isPortrait() && Edition.NavigationMode.STACKED.equals(editionQuery.portraitNavigationMode()))) {
	    		int i = 0;
	    		for (Section section : allSections) {
	    			pageSets.add(section);
	    			
	    			ContentPaginator paginator = new ContentPaginator(activity, context, editionQuery, section, currentPageSet);
	    			
	    			// Every section is checked, so the last one containing currentPageSet wins;
	    			// with no match index stays 0.
	    			if(section.pageSets().contains(currentPageSet))
	    				index = i;
	    			
	    			child.addView(paginator, LayoutParamsFactory.newAbsolute(orientation.pinpoint(i), 0, screenWidth, screenHeight));
	    			i++;
				}
	    		
	    		// Container width is one screen per section; e.g. 4 sections on a 720-pixel screen
	    		// give 2880 pixels.
	    		addView(child, new LayoutParams(pageSets.size() * screenWidth, screenHeight));
	    	}
	    	else {
			
		    	for (Section section : allSections) {
					List<PageSet> allPageSets = section.pageSets();
					
					if(ScreenInfo.isPortrait())
						for (PageSet pageSet : allPageSets)
							pageSets.add(pageSet);
					
					if(ScreenInfo.isLandscape()) {
						for (PageSet pageSet : allPageSets) {
							if(pageSet.hasLandscapePage())
								pageSets.add(pageSet);
						}
					}
				}
		    	
		    	child = new ViewContainer(context);
		    	int i = 0;
		    	while(i < pageSets.size())
		    		orientation.createViewAt(i++);
		    	
		    	// Size depends on the axis: horizontally n screen widths by one height, vertically
		    	// one width by n heights.
		    	addView(child, new LayoutParams(orientation.width(pageSets.size()),
		    			orientation.height(pageSets.size())));
		    	
		    	if(currentPageSet != null) {
		    		PageSet thisToCompare = currentPageSet;
		    		// Outside portrait on non-TABLET editions, the search uses the page set linked
		    		// from currentPageSet's portrait page.
		    		if(!ScreenInfo.isPortrait() && !editionQuery.type().equals("TABLET"))
		    			thisToCompare = editionQuery.pageSetWithId(currentPageSet.portraitPage().linkPage());
		    		
		    		// -1 if not found; falls back to the first page.
		    		index = pageSets.indexOf(thisToCompare);
		    		if(!checkIndexRange(index)) index = 0;
		    	}
	    	}
    	
    	// moveTo jumps instantly and sets currentIndex; updateCurrentView then loads full content,
    	// and the two previews prepare the neighbours for a swipe.
    	moveTo(index, currentPageSet);
    	updateCurrentView();
    	showPreview(index + 1);
		showPreview(index - 1);
    	
    	scrollWhenAvailable(orientation.pinpoint(index));
		
	}
	
	/**
	 * Reloads the visible page by tearing it down and showing content again; nothing happens
	 * before a current view exists.
	 */
	public void recreateCurrent() {
		if(currentView != null) {
			currentView.tearDown();
			showContent();
		}
	}

	/**
	 * Fills this paginator with one section's page sets. It picks a vertical axis when stacked
	 * navigation applies to the current screen orientation and a horizontal one otherwise. Any
	 * earlier container is removed before a new one is built. It only records currentView and does
	 * not load full content or report analytics.
	 */
	public void buildForSection(Activity activity, EditionQuery editionQuery, Section section, PageSet currentPageSet) {
		Validate.notNull(editionQuery, "editionQuery cannot be null");
		Validate.notNull(activity, "activity cannot be null");

		this.activity = activity;
		this.editionQuery = editionQuery;
		
		// Is used stacked navigation
				if( (ScreenInfo.isLandscape() && Edition.NavigationMode.STACKED.equals(editionQuery.landscapeNavigationMode())) ||
		    			(ScreenInfo.isPortrait() && Edition.NavigationMode.STACKED.equals(editionQuery.portraitNavigationMode())) ) {
		    		orientation = Orientation.VERTICAL.modifier(this);
		    	}
		else orientation = Orientation.HORIZONTAL.modifier(this);
		
		
		List<PageSet> allPageSets = section.pageSets();
		
		if(ScreenInfo.isPortrait())
			for (PageSet pageSet : allPageSets)
				pageSets.add(pageSet);
		
		if(ScreenInfo.isLandscape()) 
			for (PageSet pageSet : allPageSets)
				if(pageSet.hasLandscapePage()) pageSets.add(pageSet);

		

		int index = 0;
		if(currentPageSet != null) {
    		PageSet thisToCompare = currentPageSet;
    		if(!ScreenInfo.isPortrait() && !editionQuery.type().equals("TABLET"))
    			thisToCompare = editionQuery.pageSetWithId(currentPageSet.portraitPage().linkPage());
    		
    		index = pageSets.indexOf(thisToCompare);
    	}

    	if(child != null) removeView(child);
		// An unmatched or null start page falls back to index 0.
		if(!checkIndexRange(index)) index = 0;
    	
    	child = new ViewContainer(context);
    	
    	int i = 0;
    	while(i < pageSets.size()) orientation.createViewAt(i++);
    	
    	addView(child, new LayoutParams(orientation.width(pageSets.size()), orientation.height(pageSets.size())));
    	
    	moveTo(index, currentPageSet);
		currentView = getViewOn(index);
		
    	scrollWhenAvailable(orientation.pinpoint(index));

	}

	/**
	 * Claims every touch so gestures reach onTouchEvent first, which forwards them to the current
	 * page view itself.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) { return true; }

	/**
	 * While an animation runs, every event is swallowed. DOWN resets tracking and goes to the page
	 * view. MOVE goes to the page view first and is tracked here if not consumed or if paging is
	 * already claimed. UP either settles the paging or is forwarded.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent evt) {
		if(!animationHappening) {
			if(evt.getAction() == MotionEvent.ACTION_DOWN) {
				super.onTouchEvent(evt);
				if(currentView != null) currentView.dispatchTouchEvent(evt);
				
				assumeEvents = false;
				 
				moveTracker.reset();
				
				detector.onTouchEvent(evt);
				
			} else if (evt.getAction() == MotionEvent.ACTION_UP ||
						evt.getAction() == MotionEvent.ACTION_CANCEL) {
				if(assumeEvents) {
					 // A claimed gesture with no resolved direction is dropped without snapping.
					 if(moveTracker.direction() == Direction.INDETERMINATED) return false;
					 
					 detector.onTouchEvent(evt);
					 
					 // The detector was fed first, so a fling may already have started a move
					 // before the gesture's duration and direction decide the snap.
					 centralizeContent((long) moveTracker.timeSinceDown(), moveTracker.cardinalDirection());
					 moveTracker.reset();
					 
				} else return currentView != null && currentView.dispatchTouchEvent(evt);

			} else {
				
				detector.onTouchEvent(evt);
				
				if(assumeEvents || currentView == null || !currentView.dispatchTouchEvent(evt)) {
					
					// Drags along the cross axis are not handled here, e.g. vertical movement on a
					// horizontal paginator.
					if(moveTracker.direction() == orientation.opositeDirection() ) return false; 
					
					boolean noExceededLimit = moveTracker.track(evt);
					
					// When track returns false, a claimed drag with a determined direction scrolls
					// this view by the tracker's offset.
					if(!noExceededLimit) {
						if(moveTracker.direction() != MovementTracker.Direction.INDETERMINATED &&
								assumeEvents) {
							orientation.scrollBy(moveTracker);
						}
					} else {
						
						if(moveTracker.direction() == orientation.opositeDirection()) return false;
						
						// Otherwise the gesture is claimed for paging only if a page exists in the
						// drag direction, and that answer is also the return value.
						return (assumeEvents = hasNeighborView());
					}
				}
			}
		}
		
		return true;
	}

	/**
	 * The range check lets callers pass index ± 1 at either end.
	 */
	private void showPreview(int index) {
		if(checkIndexRange(index)) getViewOn(index).showPreview();
	}

	/**
	 * TABLET editions in landscape never page by drag.
	 */
	private boolean hasNeighborView() {
		if(editionQuery.type().equals("TABLET") && ScreenInfo.isLandscape()) return false;
		
		return orientation.hasNeighborView(moveTracker.cardinalDirectionSinceDown());
	}

	/**
	 * Turns mostly horizontal flings into page moves: leftward flings go to the next page and
	 * rightward ones to the previous page. Mostly vertical flings are consumed with no action.
	 */
	private class GestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			if(Math.abs(velocityY) > Math.abs(velocityX)) return true;

			boolean up = velocityX < 0;
			if(up) moveNext();
			else movePrevious();

			return true;
		}
	}
	
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		if(orientation.point(l, t) == orientation.pinpoint(currentIndex)) {
			translatter.postDelayed(new Runnable() {
				
				public void run() {
					tearDown(currentIndex - 3);
					tearDown(currentIndex - 2);
					tearDown(currentIndex - 1);
					
					tearDown(currentIndex + 1);
					tearDown(currentIndex + 2);
					tearDown(currentIndex + 3);
					
					updateCurrentView();
					
					showPreview(currentIndex - 1);
					showPreview(currentIndex + 1);
				}
			}, 50);
		}
		super.onScrollChanged(l, t, oldl, oldt);
	}

	private void tearDown(int index) {
		if(checkIndexRange(index))
				getViewOn(index).tearDown();
	}

	/**
	 * Gestures under 500 ms first page in their direction. The current page's center is then
	 * compared with the visible window: with width 720, index 2 gives center 1800 and margin 240;
	 * at scroll 1600, 1800 < 1840 moves next; at scroll 1000, 1800 > 1480 moves previous; at 1440
	 * neither holds and move(2) only confirms alignment.
	 */
	private void centralizeContent(long timeToMove, CardinalDirection directionOfMove) {
		if(timeToMove < 500) {
			orientation.move(directionOfMove);
		}
		
		int currentChildCenter = orientation.center(currentIndex);
		int resistanceBorder = orientation.resistanceBorder();
		
		if(currentChildCenter < orientation.scrollAmount() + resistanceBorder) moveNext();
		else if(currentChildCenter > orientation.scrollAmount() + orientation.axisSize() - resistanceBorder) movePrevious();
		else if(!animationHappening) move(currentIndex);
	}

	/**
	 * Valid indices run from 0 to pageSets.size() - 1, so an empty list accepts none.
	 */
	private boolean checkIndexRange(int newIndex) {
		return newIndex > -1 && newIndex < pageSets.size();
	}

	/**
	 * Ignored during an animation and for TABLET editions in landscape; move drops out-of-range
	 * targets.
	 */
	public void moveNext() {
		if(animationHappening) return;
		if(editionQuery.type().equals("TABLET") && ScreenInfo.isLandscape()) return;
		
		move(currentIndex + 1);
	}

	public void movePrevious() {
		if(animationHappening) return;
		if(editionQuery.type().equals("TABLET") && ScreenInfo.isLandscape()) return;
		
		move(currentIndex - 1);
	}
	
	/**
	 * Starts an animated scroll to index. currentIndex changes before the animation so that
	 * onScrollChanged recognises arrival; an index already shown and aligned does nothing.
	 */
	private void move(int index) {
		if(!checkIndexRange(index)) return;
		
		int requestedX = orientation.pinpoint(index);
		
		if(index == currentIndex && requestedX == orientation.scrollAmount()) return;
		
		currentIndex = index;
		
		animationHappening = true;
		
		orientation.smoothScrollTo(requestedX);
	}

	/**
	 * Animates a scroll of the given distance in 26-pixel steps every 6 ms on the executor thread,
	 * posting each step as the message code. The last step is shortened to land exactly: 720
	 * pixels goes as 27 steps of -26 (702) plus one of -18.
	 */
	private class Translatter implements Runnable {
		private int amount;
		private int speed;
		private int refreshTime;

		public Translatter(int amount) {
			this.amount= amount;
			this.speed = amount > 0 ? -26 : 26;
			this.refreshTime = 6;
		}

		public void run() {
			animationHappening = true;

			while (amount != 0) {
				this.amount += speed;
				translatter.sendEmptyMessage(speed);
				// Once less than one step remains, the next step becomes exactly the remainder;
				// e.g. a 10-pixel distance goes -26 then +16, ending at zero.
				if(Math.abs(this.amount) < Math.abs(speed)) speed = -this.amount;
				try { Thread.sleep(refreshTime); } catch (InterruptedException e) {}
			}
		}
	}
	
	/**
	 * Applies each step on the handler's thread along the current axis; the step size travels in
	 * msg.what.
	 */
	private class TranslateHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			orientation.scrollBy(msg.what);	
		}
	}

	public int currentIndex() { return currentIndex; }

	/**
	 * Jumps without animation. If already at index and aligned, it only forwards pageSet to a
	 * nested section paginator. Otherwise it tears down pages within three of the old index,
	 * including the old page, previews the new page, forwards pageSet to it when it is a section
	 * paginator, and scrolls there. It does not change currentView.
	 */
	private void moveTo(int index, PageSet pageSet) {
		if(!checkIndexRange(index)) return;
		
		int requestedX = orientation.pinpoint(index);
		
		if(index == currentIndex && requestedX == orientation.scrollAmount()) {
			ContentView currV = getViewOn(currentIndex);
			if(currV instanceof ContentPaginator)
				((ContentPaginator)currV).show(pageSet);
			return;
		}
		
		if(index != currentIndex) {
			tearDown(currentIndex - 3);
			tearDown(currentIndex - 2);
			tearDown(currentIndex - 1);
			tearDown(currentIndex);
			tearDown(currentIndex + 1);
			tearDown(currentIndex + 2);
			tearDown(currentIndex + 3);
			
			currentIndex = index;
		}
		
		ContentView currV = getViewOn(currentIndex);
		currV.showPreview();
		
		if(currV instanceof ContentPaginator)
			((ContentPaginator)currV).show(pageSet);
		
		orientation.scrollTo(requestedX);
		
	}

	/**
	 * Makes the page at currentIndex the live view, clears the animation flag, loads full content,
	 * and reports page-set entries to analytics. Outside portrait the reported page set ps is the
	 * one linked from the landscape page. If the entry's own portrait page has an analytics id,
	 * ps's portrait id is sent; otherwise ps's landscape id is sent.
	 */
	private void updateCurrentView() {
		animationHappening = false;
		
		// An empty paginator has no view to show, so only the flag is cleared.
		if(pageSets.size() == 0) return;
		
		currentView = getViewOn(currentIndex);
		currentView.showContent();
		
		Object currentObj = pageSets.get(currentIndex);
		if(currentObj instanceof PageSet) {
			PageSet currentPageSet = (PageSet) pageSets.get(currentIndex);

			PageSet ps = currentPageSet;
			if(!ScreenInfo.isPortrait())
				ps = editionQuery.pageSetWithId(currentPageSet.landscapePage().linkPage());

			if(currentPageSet.portraitPage().analyticsPage() != null)
				AnalyticsTracker.getInstance().readerPageChanged(editionQuery.tag(), ps.portraitPage().analyticsPage());
			else AnalyticsTracker.getInstance().readerPageChanged(editionQuery.tag(), ps.landscapePage().analyticsPage());
		}

	}

	/**
	 * Relies on child order matching pageSets order.
	 */
	private ContentView getViewOn(int index) {
		return (ContentView) child.getChildAt(index);
	}

	/**
	 * For a page-set entry outside portrait, returns the page set linked from its landscape page;
	 * for a section entry, asks the nested paginator.
	 */
	public PageSet pageSet() {
		PageSet result = null;
		Object object = pageSets.get(currentIndex);
		if(object instanceof PageSet) {
			result = (PageSet)object;
			if(!ScreenInfo.isPortrait())
				result = editionQuery.pageSetWithId(result.landscapePage().linkPage());
		}
		else result = getViewOn(currentIndex).pageSet();
		
		return result;
	}
	
	/**
	 * Returns the raw entry through a direct cast, without the landscape mapping that pageSet
	 * applies.
	 */
	public PageSet getCurrentIndePageSet() {
		
		return (PageSet)pageSets.get(currentIndex);
	}
	
	/**
	 * Same lookup as pageSet.
	 */
	public PageSet pageSetBookmark() {
		PageSet result = null;
		Object object = pageSets.get(currentIndex);
		if(object instanceof PageSet) {
			result = (PageSet)object;
			if(!ScreenInfo.isPortrait())
				result = editionQuery.pageSetWithId(result.landscapePage().linkPage());
		}
		else result = getViewOn(currentIndex).pageSet();
		
		return result;
	
	}

	/**
	 * Opens a rich element: it resolves the element's page and jumps there, using the page linked
	 * from the portrait page for FACSIMILAR editions in landscape. It then makes that page live
	 * and lets it open the element. Unknown pages and empty paginators are ignored.
	 */
	public void show(RichElementIndexItem rei) {
		PageSet pageSet = editionQuery.pageSetWithId(rei.getPageId());
		if(pageSet == null) return;

		if(pageSets.size() == 0) return;
		
		if(pageSets.get(0) instanceof Section) {
			PageSet target = pageSet;
			if(editionQuery.type().equals("FACSIMILAR") && ScreenInfo.isLandscape())
				target = editionQuery.pageSetWithId(pageSet.portraitPage().linkPage());
			
			// The unmapped page set goes to the section paginator, whose own show applies the same
			// FACSIMILAR mapping.
			moveTo(indexOf(target), pageSet);
		} else {
			if(editionQuery.type().equals("FACSIMILAR") && ScreenInfo.isLandscape())
				pageSet = editionQuery.pageSetWithId(pageSet.portraitPage().linkPage());
			
			moveTo(indexOf(pageSet), pageSet);
		}
		
		updateCurrentView();
		
		currentView.openDynamic(rei);

	}

	/**
	 * Resolves and jumps like the rich-element variant, but leaves currentView as it was.
	 */
	public void show(PageSet pageSet) {
		if(pageSet == null) return;
		
		if(pageSets.size() == 0) return;
		
		if(pageSets.get(0) instanceof Section) {
			PageSet target = pageSet;
			if(editionQuery.type().equals("FACSIMILAR") && ScreenInfo.isLandscape())
				target = editionQuery.pageSetWithId(pageSet.portraitPage().linkPage());
			
			moveTo(indexOf(target), pageSet);
		} else {
			if(editionQuery.type().equals("FACSIMILAR") && ScreenInfo.isLandscape())
				pageSet = editionQuery.pageSetWithId(pageSet.portraitPage().linkPage());
			
			moveTo(indexOf(pageSet), pageSet);
		}
	}
	
	/**
	 * In stacked mode returns the first section containing paged. If no section matches, or in
	 * page mode, it returns the list index, which is -1 when absent and makes moveTo ignore the
	 * request.
	 */
	private int indexOf(PageSet paged) {
		if(pageSets.size() == 0) return -1;
		
		if(pageSets.get(0) instanceof Section) {
			int i = 0;
			
			while(i < pageSets.size()) {
				Section sec = (Section) pageSets.get(i);
				if(sec.pageSets().contains(paged)) return i;
				
				i++;
			}
		}
		
		return pageSets.indexOf(paged);
		
	}

	/**
	 * Jumps to a search hit using the same FACSIMILAR landscape mapping, then highlights the
	 * matched words on currentView.
	 */
	public void show(PageSearchResult pageContent) {
		PageSet page = pageContent.pageSet();

		if(editionQuery.type().equals("FACSIMILAR") && ScreenInfo.isLandscape())
			page = editionQuery.pageSetWithId(page.portraitPage().linkPage());
		
		moveTo(indexOf(page), page);
		currentView.highlightAreas(pageContent.words());
	}

	public void zoom(MotionEvent e) {
		currentView.zoom(e.getX(), e.getY());
	}

	public boolean handleKeyback() { return false; }

	
	/**
	 * Repeats scrollTo every 10 ms until scrollAmount reports x, then stops posting.
	 */
	private void scrollWhenAvailable(final int x) {
		if(x != orientation.scrollAmount()) {
			
			orientation.scrollTo(x);
			
			postDelayed(new Runnable() {
				public void run() {
					scrollWhenAvailable(x);
					
				}
			}, 10);
		}
	}

	@Override
	public void tearDown() {
		tearDown(currentIndex - 1);
		tearDown(currentIndex);
		tearDown(currentIndex + 1);
		
		ViewUtils.preventMemoryLeak(child);
	}

	public void onScaleEnd(ScaleGestureDetector detector) {
		currentView.scaleEnd(detector);		
	}

	public void onScale(ScaleGestureDetector detector) {
		currentView.scale(detector);
	}
	
	/**
	 * Resolves the id through the edition query; show ignores a null result.
	 */
	public void moveTo(long pageSetId) {
		show(editionQuery.pageSetWithId(pageSetId));
	}

	public void onScaleBegin(ScaleGestureDetector detector) {
		currentView.scaleBegin(detector);
	}

	public void onLongPress(MotionEvent e) {
		currentView.dispatchLongPress(e);
	}
	
	/**
	 * Shows the current entry's full content. For TABLET editions showing a single page, it also
	 * sets the activity's requested orientation: sensor-driven if the page has a landscape
	 * version, otherwise sensor portrait on API 9 and above and fixed portrait below.
	 */
	public void showContent() {
		if(pageSets.size() == 0) return;
		currentView.showContent();

		if(!(currentView instanceof ContentPaginator) && editionQuery.type().equals("TABLET")) {
			PageSet pageSet = (PageSet) pageSets.get(currentIndex);

			int orientation;
			
			if(pageSet.hasLandscapePage()) orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
			else if (DeviceInfo.isCompatible(9)) orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
			else orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			
			activity.setRequestedOrientation(orientation);
		}

	}

	/**
	 * Previews the current page and both neighbours; out-of-range indices are skipped.
	 */
	public void showPreview() {
		showPreview(currentIndex - 1);
		showPreview(currentIndex);
		showPreview(currentIndex + 1);
	}

	public void zoom(float x, float y) {
		currentView.zoom(x, y);
	}

	public void highlightAreas(PageView.Highlights words) {
		currentView.highlightAreas(words);
	}

	/**
	 * Scale, long-press and action-message calls delegate to the current view and return its
	 * result.
	 */
	public boolean scaleEnd(ScaleGestureDetector detector) { return currentView.scaleEnd(detector); }

	public boolean scale(ScaleGestureDetector detector) { 
		Log.v("STESTE", "Ampliando");
		return currentView.scale(detector); 
	}

	public boolean scaleBegin(ScaleGestureDetector detector) { return currentView.scaleBegin(detector); }

	public boolean dispatchLongPress(MotionEvent evt) { return currentView.dispatchLongPress(evt); }

	public boolean dispatchActionMessage(Message msg) { return currentView.dispatchActionMessage(msg); }

	public void openDynamic(RichElementIndexItem richElementItem) { currentView.openDynamic(richElementItem); }

}
