/*
 * Shows a popup strip of page thumbnails for an edition and reports the page set the user taps.
 * show() builds the content view, which holds a horizontal Gallery or, on devices whose model name
 * contains both "ypy" and "10", a vertical ListView. It places the window at fixed offsets chosen
 * by orientation and HD screen, then attaches a ThumbnailAdapter and selects the current page set.
 * The adapter loads each thumbnail asynchronously and caches the bitmaps. Dismissing the window
 * runs tearDown(), which detaches the view, releases the cache and flags the adapter so that late
 * downloads are ignored.
 */
package br.com.galvidor.reader.view.popup;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;

import br.com.galvidor.commons.analytics.AnalyticsTracker;
import br.com.galvidor.commons.anim.AnimationListenerAdapter;
import br.com.galvidor.commons.device.ScreenInfo;
import br.com.galvidor.commons.image.BitmapInMemoryCache;
import br.com.galvidor.commons.view.ViewUtils;
import br.com.galvidor.reader.R;
import br.com.galvidor.reader.ReaderActivity;
import br.com.galvidor.reader.application.ReaderSpec;
import br.com.galvidor.reader.content.EditionQuery;
import br.com.galvidor.reader.content.PageInfo;
import br.com.galvidor.reader.content.PageSet;
import br.com.galvidor.reader.content.grabber.SunflowerGrabber;
import br.com.galvidor.renderer.factory.DownloadObserverAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class PageThumbnailPopup  {

    /**
     * Receives the page set picked by a click; in landscape that is the linked portrait page set.
     */
    private final PopupSelectionListener<PageSet> listener;
 	/**
 	 * Optional; the popup's own dismiss listener calls it before tearDown().
 	 */
 	private PopupWindow.OnDismissListener dismissListener;
 	private final ReaderActivity context;
 	/**
 	 * Used for placing the window and as the Context for every view built here.
 	 */
 	private View anchor;
 	private PopupWindow window;
 	/**
 	 * Only one of gallery and listView is built per show(), chosen by the ypyModel && model10
 	 * check; the other stays null.
 	 */
 	private ThumbsGallery gallery;
 	private ThumbsListView listView;

 	/**
 	 * Created in show() and set to null in tearDown().
 	 */
 	private ThumbnailAdapter adapter;
	private final EditionQuery query;
    /**
     * Both flags are read once per instance from the lower-cased model name, and the list layout
     * is used only when both are true.
     */
    boolean ypyModel = Build.MODEL.toLowerCase().contains("ypy");
    boolean model10  = Build.MODEL.toLowerCase().contains("10");

    /**
     * The window is created here but is configured only in show().
     */
    public PageThumbnailPopup(ReaderActivity menu, View attachedTo, EditionQuery query, PopupSelectionListener<PageSet> listener) {
    	this.context  = menu;
    	this.query    = query;
     	this.listener = listener;
     	window = new PopupWindow(attachedTo);
     	anchor = attachedTo;
    }

    /**
     * Without a view to attach to, the popup is anchored on the reader's window.
     */
    public PageThumbnailPopup(ReaderActivity menu, EditionQuery query, PopupSelectionListener<PageSet> listener) {
       	this.context  = menu;
    	this.query    = query;
    	this.listener = listener;
    	anchor = menu.getWindow().getDecorView();
    	window = new PopupWindow(anchor);
    }

    public void setOnDismissListener(PopupWindow.OnDismissListener onDismissListener) {
    	this.dismissListener = onDismissListener;
    }

    /**
     * buildContentView() must run before the adapter is attached, because it creates the gallery
     * or list that receives it.
     */
    public void show() {
    	AnalyticsTracker.getInstance().readerThumbNavigationShow();

    	window.setContentView( buildContentView() );
    	// An empty drawable gives the window a non-null background, which older platform versions
    	// need before an outside touch can dismiss it.
    	window.setBackgroundDrawable( new BitmapDrawable() );
    	window.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
    	window.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
    	window.setTouchable(true);
    	window.setFocusable(true);
    	window.setOutsideTouchable(true);

        // On these devices the window is centred, 200 px lower in portrait. showAtLocation returns
        // early while the window is already showing, so the fixed-offset calls below do not move
        // it.
        if(ypyModel && model10) {
            window.showAtLocation(anchor, Gravity.CENTER, 0,  ScreenInfo.isPortrait() ? 200 : 0);
        }

        // Every dismissal, from a click or an outside touch, ends in tearDown().
        window.setOnDismissListener( new PopupWindow.OnDismissListener() {

			@Override public void onDismiss() {
				if(dismissListener != null) {
					dismissListener.onDismiss();
				}
				tearDown();
			}
    	});

        // With NO_GRAVITY the y offset counts from the top of the anchor's window: 2100 or 925 in
        // portrait and 1550 or 450 in landscape, with the larger value for HD screens.
        if(ScreenInfo.isPortrait()) {
        	if(ScreenInfo.isHD())
        	     window.showAtLocation(anchor, Gravity.NO_GRAVITY, 0, 2100);
        	else
        	     window.showAtLocation(anchor, Gravity.NO_GRAVITY, 0, 925);
        } else {
        	if (ScreenInfo.isHD())
        		window.showAtLocation(anchor, Gravity.NO_GRAVITY, 0, 1550);
        	else
        		window.showAtLocation(anchor, Gravity.NO_GRAVITY, 0, 450);

        }

        adapter = new ThumbnailAdapter(query);
        if(ypyModel && model10) {
            listView.setAdapter(adapter);
        } else {
            gallery.setAdapter(adapter);
        }

        // Portrait selects the bookmarked page set and landscape the current one.
        PageSet current = ScreenInfo.isPortrait() ? context.currentPageSetBookmark(): context.currentPageSet();
     	int selectionIndex = 0;

     	if(current != null) {
     		// In landscape the list holds only page sets that have a landscape page, so a current
     		// page set without one is not found and indexOf yields -1.
     		selectionIndex = adapter.data.indexOf(current);
     	}

        if(ypyModel && model10) {
            listView.setSelection(selectionIndex);
        }else {
            gallery.setSelection(selectionIndex);
        }
    }



    /**
     * Runs on each dismissal and removes whichever scrolling view was built; any exception from
     * the removal is printed and then ignored.
     */
    public void tearDown() {
    	try {
     		if(ypyModel && model10) {
                ViewUtils.removeFromParent(listView);
            } else {
                ViewUtils.removeFromParent(gallery);
            }
    	} catch (Exception e) {
    		e.printStackTrace();
    	}

    	if(adapter != null) {
			// Download callbacks that are still pending check this flag and skip setting their
			// bitmap.
			adapter.tearedDown = true;
			adapter.cache.release();
    		adapter.data.clear();
    		adapter.notifyDataSetChanged();
    		// Clearing the field makes a second call skip this block.
    		adapter = null;
    	}
    	System.gc();
    }

    /**
     * Wraps the single scrolling view in a translucent layout whose size depends on the device:
     * 200 or 300 by 700 for the list, full screen for normal HD, 1600 or 2560 by 500 for other HD,
     * else 800 or 1280 by 250.
     */
    private LinearLayout buildContentView() {

        if(ypyModel && model10) {
            listView = new ThumbsListView();
        } else {
            gallery = new ThumbsGallery();
        }

    	LinearLayout contentView = new LinearLayout(anchor.getContext());
		contentView.setBackgroundResource(R.drawable.background_translucent);

        if(ypyModel && model10) {
            // Ypy devices whose model name contains "10"
            contentView.addView(listView, new LinearLayout.LayoutParams(ScreenInfo.isPortrait() ? 200:300 , 700));
        } else if (ScreenInfo.isHD()) {
        	if (ScreenInfo.isNormal()) {
            	contentView.addView(gallery, new LinearLayout.LayoutParams(ScreenInfo.screenWidth(), ScreenInfo.screenHeigth()));
        	} else {
        		contentView.addView(gallery, new LinearLayout.LayoutParams(ScreenInfo.isPortrait() ? 1600 :2560, 500));
        	}
        } else {
            contentView.addView(gallery, new LinearLayout.LayoutParams(ScreenInfo.isPortrait() ? 800:1280, 250));
        }



    	return contentView;
    }

    /**
     * Slides the shared side bar left by its own width; the caller sets the duration. When the
     * slide ends, the bar is hidden and the menu flag is cleared.
     */
    private TranslateAnimation collapseMenu() {
        TranslateAnimation slideCollapse  = new TranslateAnimation(0, -ReaderActivity.sideBar.getWidth(),0,0);
        slideCollapse.setAnimationListener(new AnimationListenerAdapter(){
			@Override
			public void onAnimationEnd(Animation animation) {
				ReaderActivity.sideBar.setVisibility(View.GONE);
	            ReaderActivity.showingMenu = false;
			}
           });
        return  slideCollapse;

   }

    /**
     * Horizontal thumbnail strip used everywhere except the ypy/10 devices.
     */
    class ThumbsGallery extends Gallery {

        ThumbsGallery() {
            super(anchor.getContext());
			this.setBackgroundDrawable( new BitmapDrawable() );
			setSpacing(10);
			setAdapter(adapter);
			setAnimationDuration(1000000);
			// Unselected thumbnails are drawn fully opaque, the same as the selected one.
			setUnselectedAlpha(1.0f);

			setOnItemClickListener( new AdapterView.OnItemClickListener() {
				@Override public void onItemClick(AdapterView<?> adapterView, View view, int selectedPosition, long id) {
					// A landscape position is mapped to its linked portrait page set before it is
					// reported.
					final PageSet selected = adapter.pageSetInPortraitOrientation(selectedPosition);
					listener.notifySelected( selected );
					// The side bar collapses only on normal-size screens in the smart version.
					if (ScreenInfo.isNormal() && ReaderSpec.get().isSmartVersion()) {
						 TranslateAnimation animation = collapseMenu();
						 animation.setDuration(300);
						 animation.setFillAfter(true);
						 ReaderActivity.sideBar.startAnimation(animation);
					}
					// Dismissing runs tearDown(), so the analytics call after it uses the page set
					// taken before and never the adapter.
					window.dismiss();
	            	AnalyticsTracker.getInstance().readerThumbNavigationOpen(query.tag(),selected.portraitPage().analyticsPage());
				}
             });
         }

        /**
         * Any exception from the Gallery's touch handling is swallowed, and the event is reported
         * as consumed.
         */
        @Override
        public boolean onTouchEvent(MotionEvent evt) {
        	try {
        		return super.onTouchEvent(evt);
        	} catch (Exception e) {
        		return true;
        	}
        }

		/**
		 * Dividing both velocities by 1.4 shortens flings; for example, 1400 px/s becomes 1000
		 * px/s.
		 */
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,float velocityY) {
			return super.onFling(e1, e2, velocityX / 1.4f, velocityY / 1.4f);
		}
    }

    /**
     * Vertical list used on the ypy/10 devices. Unlike the gallery, a click here sends no
     * analytics and does not collapse the side bar.
     */
    class ThumbsListView extends ListView {
		ThumbsListView() {
			super(anchor.getContext());
			this.setBackgroundDrawable( new BitmapDrawable() );
			this.setPadding(35, 20, 35, 20);
			this.setDividerHeight(20);

			setOnItemClickListener( new AdapterView.OnItemClickListener() {
				@Override public void onItemClick(AdapterView<?> adapterView, View view, int selectedPosition, long id) {
					listener.notifySelected( adapter.pageSetInPortraitOrientation(selectedPosition) );
					window.dismiss();
				}
             });

		 }
    }

	/**
	 * Lists page sets for the current orientation and binds each one to an ImageView that shows a
	 * placeholder until its thumbnail file arrives.
	 */
	private class ThumbnailAdapter extends BaseAdapter {

		/**
		 * Released by tearDown().
		 */
		private final BitmapInMemoryCache cache = BitmapInMemoryCache.newCache();
	    /**
	     * Filled once in the constructor and cleared on tearDown().
	     */
	    private List<PageSet> data = new ArrayList<PageSet>();

	    private final int tWidth;
	    private final int tHeight;
	    private final EditionQuery editionQuery;
	    private static final int THUMB_WIDTH = 96;
	    private static final int THUMB_HEIGHT = 170;
	    private Drawable loading;
	    /**
	     * Set by tearDown() and read by the download callbacks.
	     */
	    public boolean tearedDown;

	    ThumbnailAdapter(EditionQuery query) {
	    	addAll(query.allPageSets());
	        editionQuery = query;
	        // Portrait, not HD: width 96*1*1.4 = 134 and height 170*1.4 = 238. Landscape, HD:
	        // width 192*2*1.2 = 460 and height 340*1.2 = 408.
	        double thumbGrowFactor = ScreenInfo.isPortrait() ? 1.4 : 1.2;
	        double baseWidth = (ScreenInfo.isHD()) ? THUMB_WIDTH*2:THUMB_WIDTH;
	    	tWidth = (int) (baseWidth * (ScreenInfo.isPortrait() ? 1 : 2) * thumbGrowFactor);
	    	tHeight = (int) ((ScreenInfo.isHD() ? THUMB_HEIGHT*2:THUMB_HEIGHT) * thumbGrowFactor);
	    	// Placeholder shown in each row until its download finishes.
	    	loading = anchor.getContext().getResources().getDrawable(R.drawable.teste2);
	    }

	    /**
	     * Portrait keeps every page set, while landscape keeps only those with a landscape page;
	     * if neither orientation check is true, nothing is added.
	     */
	    public void addAll(Collection<? extends PageSet> collection) {
	    	if (ScreenInfo.isPortrait()) {
	    		data.addAll(collection);
	    	}
	    	if (ScreenInfo.isLandscape()) {
	    		for (PageSet ps : collection) {
	    			if (ps.hasLandscapePage())
	    			data.add(ps);
	    		}
	    	}
	    }


	    /**
	     * A recycled ImageView is reset to the placeholder so it doesn't show the previous page's
	     * thumbnail. Its layout params must match the parent type, AbsListView for the list and
	     * Gallery for the strip.
	     */
	    @Override
	    public View getView(int position, View view, ViewGroup parent) {

	         final ImageView view2;

	         if(view != null) {
	        	 view2 = (ImageView) view;
	         } else {
	        	 view2 = new ImageView(anchor.getContext());
	         }

	        final PageInfo page = ScreenInfo.isPortrait() ? getItem(position).portraitPage() : getItem(position).landscapePage();
	        // The tag records which page this view currently shows, so a later download can tell
	        // whether the view was rebound.
	        view2.setTag( page );
	        view2.setImageDrawable( loading );
	        if(ypyModel && model10) {
                view2.setLayoutParams(new AbsListView.LayoutParams(tWidth, tHeight));
            }else {
                view2.setLayoutParams(new Gallery.LayoutParams(tWidth, tHeight));
            }
	        
	        SunflowerGrabber.instance().DownloadPageThumb(page, new DownloadObserverAdapter() {

	        	@Override
	        	public void downloadFinished(File arquivo) {
	        		// Skips the bitmap once the popup is torn down, the file is missing or the view
	        		// was rebound to another page.
	        		if( !tearedDown && view2.getTag() == page && arquivo.exists() ) {
	        			ViewUtils.preventMemoryLeak(view2);
	        			// The image set is the value the cache returns for the file's absolute
	        			// path.
	        			view2.setImageBitmap( cache.putIfAbsent( arquivo.getAbsolutePath(), arquivo ));
	        		}
	        	}

			});

	        return view2;
	    }

	    /**
	     * Portrait returns the item as it is; landscape follows the landscape page's link id to a
	     * page set through the edition query.
	     */
	    PageSet pageSetInPortraitOrientation(int selectedPosition) {
	    	PageSet selected = getItem(selectedPosition);
	    	if( ScreenInfo.isLandscape() ) {
	    		selected = editionQuery.pageSetWithId( selected.landscapePage().linkPage() );
	    	}
	    	return selected;
	    }


		@Override public int getCount() {
			return data.size();
		}


		@Override public PageSet getItem(int position) {
			return data.get(position);
		}


		/**
		 * The id is the page set's hashCode, widened to long.
		 */
		@Override public long getItemId(int position) {
			return getItem(position).hashCode();
		}
	}

}
