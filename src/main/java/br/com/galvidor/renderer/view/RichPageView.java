/*
 * Renders a RichPage as an absolute layout of child views inflated from its subs, and lets the
 * page open nested pages as popups layered on top of it. Callers construct it, queue commands with
 * doAfter, then call completeLoading, which inflates the body, runs and clears those commands and
 * fires the display hook; tearDown closes popups, stops the shared video view and runs the
 * tear-down commands. Each popup keeps a link to its opener, so root() reaches the outermost page.
 * Scale gestures, long presses, partial draws and action messages are forwarded to children, and
 * the static isScroll and isRichContent flags are shared by every instance.
 */
package br.com.galvidor.renderer.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.AdapterView;

import br.com.galvidor.commons.log.LogU;
import br.com.galvidor.commons.math.BoundsUtils;
import br.com.galvidor.commons.util.Command;
import br.com.galvidor.commons.util.CommandHook;
import br.com.galvidor.commons.util.Registry;
import br.com.galvidor.commons.util.StringUtils;
import br.com.galvidor.commons.view.ViewUtils;
import br.com.galvidor.commons.view.util.LayoutParamsFactory;
import br.com.galvidor.renderer.integrator.RendererSpec;
import br.com.galvidor.renderer.integrator.RichElementIndexItem;
import br.com.galvidor.renderer.model.Dynamic;
import br.com.galvidor.renderer.model.Page;
import br.com.galvidor.renderer.model.RichElementTaps;
import br.com.galvidor.renderer.model.RichPage;
import br.com.galvidor.renderer.model.Sub;
import br.com.galvidor.renderer.view.infl.ViewInflater;
import br.com.galvidor.renderer.view.util.ActionMessageHandler;
import br.com.galvidor.renderer.view.util.LongTouchable;
import br.com.galvidor.renderer.view.util.RenderableComponent;
import br.com.galvidor.renderer.view.util.ScalableComponent;
import br.com.galvidor.renderer.view.util.Scaller;
import br.com.galvidor.renderer.view.util.ZoomableComponent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

// FIXME clean this
public class RichPageView extends AbsoluteLayout implements PageView,
		PostInflateView, ScalableComponent, RenderableComponent,
		LongTouchable, ActionMessageHandler
{
	/**
	 * Static, so opening a Dynamic in any page turns off long-press dispatch in every page until
	 * some instance is torn down.
	 */
	static boolean isRichContent = false;
	/**
	 * Static; while true, scale() ignores pinch gestures in every instance.
	 */
	static boolean isScroll  = false;
	/**
	 * One video view shared by all instances; the constructor replaces it when it was built for a
	 * different Context.
	 */
	private static StaticVideoView view;
	private RichPage richPage;
	
	private final String sectionPath;
	private final CommandHook closeHook = new CommandHook();
	private final CommandHook displayHook = new CommandHook();
	private List<Command> afterHook;
	private List<Command> tearDownHook;
	/**
	 * Pages opened from this one; closePopups tears them down and empties the list.
	 */
	private List<RichPageView> popups;

	/**
	 * The page that opened this one when it is a popup, null for a top-level page.
	 */
	private RichPageView root;
	
	public RichPageView( Context context, RichPage richPage)
	{
		super( context );
		this.richPage = richPage;
		this.afterHook = new ArrayList<Command>();
		this.tearDownHook = new ArrayList<Command>();
		this.popups = new ArrayList<RichPageView>();

		this.sectionPath = richPage.path();
		// Reuses the shared video view unless none exists yet or it belongs to another Context,
		// such as a different activity.
		if (view == null)
			view = new StaticVideoView(getContext());
		else{
			if (view.getContext() != this.getContext())
				view = new StaticVideoView(getContext());
		}
		setBackgroundColor( Color.TRANSPARENT );
	}
	
	public void setInteractMovement(boolean _status){
		Log.v("STESTE", "Tem movimento");
	}

	/**
	 * Each sub becomes one absolutely placed child at the rect the inflater computes. Any
	 * exception is logged and ends inflation, keeping the children already added.
	 */
	private void inflateBody()
	{
		try{
			ViewInflater inflater = new ViewInflater( this, richPage );
			
			for ( Sub sub : richPage.subs() )
			{
				addView( inflater.inflate( sub ),
						LayoutParamsFactory.newAbsolute( inflater.generateRect( sub ) ) );
				// A fragmented image gets a second child inflated as "imagePaint" on top of it
				// when the spec has WPaint; the sub's type is changed in place, so the model keeps
				// the new type.
				if (Sub.Type.FRAGMENTED_IMAGE.equals(sub.getType())){
					if (RendererSpec.get().hasWPaint()){
						sub.setType("imagePaint");
						addView( inflater.inflate( sub ),
								LayoutParamsFactory.newAbsolute( inflater.generateRect( sub ) ) );
					}
				}
			}
			
			// bringToFront moves each annotable image to the end of the child list, so it draws
			// above the other children.
			for (int i = 0; i < this.getChildCount(); i++){
				View v = this.getChildAt(i);
				if (v instanceof AnnotableImageView){
					v.bringToFront();
				}				
					
			}
			
		}catch(Exception e){
			Log.e("RichPageView", "inflateBody failed", e);
		}
		
	}

	public void loadPreview()
	{
	}

	/**
	 * After-commands run only once the body exists, so they can reach the inflated children; the
	 * list is cleared so a later call does not rerun them.
	 */
	public void completeLoading()
	{
		inflateBody();
		for ( Command cmd : afterHook )
		{
			cmd.execute();
		}
		afterHook.clear();
		setVisibility( View.VISIBLE );
		invalidate();
		display();
	}

	public void doAfter( Command command )
	{
		afterHook.add( command );
	}

	public void onDisplay( Command command, float weight )
	{
		displayHook.doOnHook( command, weight );
	}

	public void doOnTearDown( Command command )
	{
		tearDownHook.add( command );
	}

	/**
	 * Popups are closed before this page's own children are removed; the static flags are reset
	 * for every instance, not only this one.
	 */
	public void tearDown()
	{
		closePopups();
		view.suspend();
		view.stopPlayback();
		isScroll = false;
		isRichContent = false;
		ViewUtils.preventMemoryLeak( this );
		removeAllViews();
		cancelFutureDisplayHook();
		for ( Command cmd : tearDownHook )
			cmd.execute();
		tearDownHook.clear();
		Scaller.clear();
	}

	/**
	 * Detaches the shared video view from its current parent so the caller can place it elsewhere;
	 * an AdapterView rejects removeView, so in that case the view is left where it is.
	 */
	public static StaticVideoView createVideoView(String _localPath, boolean _hideControllers){

		ViewGroup parent = (ViewGroup) view.getParent();
		if (parent != null){
			// GridView nao adiciona mais de um re-setar View causa problema
			if (!(parent instanceof AdapterView<?>))
				parent.removeView(view);
		}
		File aux = new File(_localPath);

		view.setVisibility(View.VISIBLE);
		view.setVideoPath(aux.getAbsolutePath());
		view.hideControllers(_hideControllers);
		return view;
	}



	/**
	 * Builds and fully loads the nested page, then places it at the page's own rect, or at the
	 * given rect string when the page's rect is empty.
	 */
	public void open( RichPage adPage, String rect )
	{
		RichPageView view = new RichPageView( getContext(), adPage );
		view.completeLoading();
		addView( view, LayoutParamsFactory.newAbsolute( BoundsUtils
				.xywh( 	adPage.rect().length() != 0 ?
						adPage.rect()	:
						rect ) ) );
		
		invalidate();
		popups.add( view );
		view.setRoot(this);
	}
	
	private void setRoot(RichPageView root) {
		this.root = root;
	}

	/**
	 * Unlike the RichPage overload, the caller's rect wins here and the page's rect is used only
	 * when rect is null. Both static flags are set, which turns off pinch scaling and long presses
	 * in all pages.
	 */
	public void open( Dynamic dyn, String rect )
	{
		if ( dyn == null  )
		{
			LogU.w( "View", "RichPageView.open(Dynamic, Rect) - Dynamic was null" );
			return;
		}
		
		isScroll = true;
		isRichContent = true;
		final RichPageView view = (RichPageView) dyn.newView(getContext(), richPage.annotationManager() );
		final RichPage page = (RichPage) view.getPage();
		RectF frame = BoundsUtils.xywh( rect == null ? page.rect() :
				rect );
		
		addView( view, LayoutParamsFactory.newAbsolute( frame ) );
		popups.add( view );
		view.setRoot( this );

		invalidate();
	}
	
	/**
	 * Runs the registered tap for the item's dynamic id; does nothing when the registry entry or
	 * the item is absent.
	 */
	public void open( RichElementIndexItem rei )
	{
		RichElementTaps richElementTaps = (RichElementTaps) Registry.get( "richElementTaps" );
		if ( richElementTaps != null )
		{
			RichElementTaps.Item item = richElementTaps.get( rei
					.getIdDynamic() );
			if ( item != null )
				item.getView().execute( item.getTap() );
		}
	}

	public String getSectionPath()
	{
		return sectionPath;
	}

	private boolean imPopup()
	{
		return root != null;
	}

	/**
	 * Tearing down each popup also closes that popup's own popups, so the whole nested tree goes;
	 * a popup then detaches itself from its opener.
	 */
	public void closePopups()
	{
		for ( RichPageView view : popups )
		{
			view.tearDown();
			ViewUtils.removeFromParent( view );
		}
		popups.clear();
		if ( imPopup() )
			ViewUtils.removeFromParent( this );
	}

	public void zoom( float x, float y )
	{
		for ( int i = 0; i < getChildCount(); i++ )
			if ( getChildAt( i ) instanceof ZoomableComponent )
				( (ZoomableComponent) getChildAt( i ) ).zoom( x, y );
	}

	public Page getPage()
	{
		return richPage;
	}

	public void display()
	{
		displayHook.doOnHook();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent evt) {
		boolean status = super.dispatchTouchEvent(evt);
		return status;
	}

	/**
	 * Walks children from last to first, so the topmost drawn child is tried first; the press goes
	 * to the first long-touchable child whose bounds contain the point and that consumes it.
	 */
	public boolean dispatchLongPress( MotionEvent e )
	{
		for ( int i = getChildCount()-1; i >= 0; i-- )
			if ( getChildAt( i ) instanceof LongTouchable && !isRichContent)
			{
				if ( BoundsUtils.from( getChildAt( i ) ).contains(
						e.getX(), e.getY() ) )
				{
					if ( ( (LongTouchable) getChildAt( i ) ).onLongPress( e ) )
						return true;
				}
			}
		return false;
	}

	public boolean onLongPress( MotionEvent e )
	{
		return dispatchLongPress( e );
	}

	public void highlightAreas( Highlights highlights )
	{
	}

	public void openBrowser( String url )
	{
		if ( !url.startsWith( "http://" ) && !url.startsWith( "https://" ) )
			url = "http://" + url;
		Intent intent = new Intent( Intent.ACTION_VIEW );
		intent.setData( Uri.parse( url ) );
		intent.setData( Uri.parse( StringUtils.trim(url) ) );
		getContext().startActivity( intent );
	}

	/**
	 * Returns a shifted copy and leaves from unchanged; (0,0,10,10) with axisX 5 gives
	 * (5,0,15,10).
	 */
	public static RectF translateX( RectF from, float axisX )
	{
		RectF ret = new RectF( from );
		ret.offset( axisX, 0 );
		return ret;
	}

	public void doOnClose( Command cmd )
	{
		closeHook.doOnHook( cmd );
	}

	/**
	 * Detaches first, then cancels pending display commands so none run on a closed page, then
	 * fires the close commands.
	 */
	public void close( ViewContainer ViewContainer )
	{
		ViewUtils.removeFromParent( this );
		cancelFutureDisplayHook();
		closeHook.doOnHook();
	}

	public void cancelFutureDisplayHook()
	{
		displayHook.cancelFutureHook();
	}

	public void resize( float currentScale )
	{
		Scaller.scale( this, currentScale );
	}

	@Override
	public int hashCode()
	{
		return richPage.hashCode();
	}

	@Override
	public boolean scaleEnd( ScaleGestureDetector detector )
	{
		// Scale gestures reach only the first child, and only when it is zoomable.
		return getChildAt( 0 ) instanceof ZoomableComponent ?
		// TODO : MULTIPLE PAGER TRAP
				( (ZoomableComponent) getChildAt( 0 ) ).scaleEnd( detector ) :
				false;
	}

	@Override
	public boolean scale( ScaleGestureDetector detector )
	{
		Log.v("STESTE", "zoom zoommm " +getChildAt( 0 ));
		return !isScroll && getChildAt( 0 ) instanceof ZoomableComponent ?
		// TODO : MULTIPLE PAGER TRAP
				( (ZoomableComponent) getChildAt( 0 ) ).scale( detector ) :
				false;
	}

	@Override
	public boolean scaleBegin( ScaleGestureDetector detector )
	{
		return getChildAt( 0 ) instanceof ZoomableComponent ?
		// TODO : MULTIPLE PAGER TRAP
				( (ZoomableComponent) getChildAt( 0 ) ).scaleBegin( detector ) :
				false;
	}

	/**
	 * Each renderable child that overlaps the visible area gets just the overlap: a child at
	 * (0,0,100,100) with visible (50,50,200,200) draws (50,50,100,100).
	 */
	@Override
	public void dispatchDraw( RectF visibleArea )
	{
		for ( int i = 0; i < getChildCount(); i++ )
			if ( getChildAt( i ) instanceof RenderableComponent )
			{
				RectF childBounds = BoundsUtils.from( getChildAt( i ) );
				if ( RectF.intersects( childBounds, new RectF( visibleArea ) ) )
				{
					childBounds.intersect( visibleArea );
					( (RenderableComponent) getChildAt( i ) )
							.dispatchDraw( childBounds );
				}
			}
	}

	/**
	 * Follows root links upward; a top-level page returns itself.
	 */
	public RichPageView root(){
		return root != null ? root.root() : this;
	}
	
	/**
	 * The bundle flag picks the direction, defaulting to left to right. With three children,
	 * handlers at 0, 1, 2 or at 2, 1, 0 are tried in turn, and the first that returns true stops
	 * the walk.
	 */
	@Override
	public boolean dispatchActionMessage( Message msg )
	{
		boolean ret = false;
		int it, end, begin;
		if ( msg.getData().getBoolean( "left_to_right_dispatch_key",
				true ) )
		{
			begin = 0;
			end = getChildCount();
			it = 1;
		}
		else
		{
			begin = getChildCount() - 1;
			end = 0;
			it = -1;
		}
		// A HIDE_IMAGE message sets the inflater flag before forwarding, whether or not any child
		// handles it.
		if ( msg.what == "HIDE_IMAGE".hashCode() )
			ViewInflater.isOpenWPaint = true;
		
		// The index starts one step before begin and is advanced before use, so the loop tests
		// against end after each visit.
		for ( int i = begin - it; i != end; )
		{
			i = i + it;
			View child = getChildAt( i );
			if ( child instanceof ActionMessageHandler )
				if ( ( (ActionMessageHandler) child )
						.dispatchActionMessage( msg ) )
				{
					ret = true;
					break;
				}
		}
		return ret;
	}

	/**
	 * Delegates to the outermost page, so taps resolve the same way from any popup.
	 */
	@Override
	public void openDynamic( RichElementIndexItem richElementItem )
	{
		root().open(richElementItem);
	}

}
