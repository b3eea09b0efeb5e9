/*
 * Hosts a page set that must first be downloaded: construction asks the catcher for it and
 * registers an inner observer whose callbacks show a progress layout, then either an error view
 * with a retry button or the parsed page view. Once downloadFinished has built the PageView from
 * the bundle's config.xml, scaling, long presses, highlights, drawing and action messages are
 * forwarded to it, and each forwarder returns false or does nothing while no page view exists.
 * Detaching from the window tears the viewer down, which unregisters the observer and stops later
 * callbacks from adding views. Equality and hashing use the page set id, plus the dynamic id's
 * hash for the target-based constructor.
 */
package br.com.galvidor.renderer.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import br.com.galvidor.commons.device.ScreenInfo;
import br.com.galvidor.commons.log.LogU;
import br.com.galvidor.commons.util.Command;
import br.com.galvidor.commons.util.CommandHook;
import br.com.galvidor.commons.view.ViewUtils;
import br.com.galvidor.renderer.R;
import br.com.galvidor.renderer.factory.DownloadObserver;
import br.com.galvidor.renderer.factory.SunflowerCatcher2;
import br.com.galvidor.renderer.integrator.AnnotationsManager;
import br.com.galvidor.renderer.integrator.RendererSpec;
import br.com.galvidor.renderer.integrator.RichElementIndexItem;
import br.com.galvidor.renderer.model.Advertise;
import br.com.galvidor.renderer.model.Page;
import br.com.galvidor.renderer.model.Sub;
import br.com.galvidor.renderer.parser.AdvertiseParser;
import br.com.galvidor.renderer.util.Matrix;
import br.com.galvidor.renderer.util.Size;
import br.com.galvidor.renderer.view.util.ActionMessageHandler;
import br.com.galvidor.renderer.view.util.LongTouchable;
import br.com.galvidor.renderer.view.util.RenderableComponent;
import br.com.galvidor.renderer.view.util.ScalableComponent;
import br.com.galvidor.renderer.view.util.Scaller;

import java.io.File;
import java.io.FileNotFoundException;

public class RichPageViewer extends FrameLayout implements PageView,
		ScalableComponent, RenderableComponent, LongTouchable,
		ActionMessageHandler
{

	private static final String TAG = "RichPageViewer";

	private final long pageSetId;
	private final SunflowerCatcher2 catcher;
	private final boolean stretch;
	/**
	 * Null when the whole page set is shown; otherwise the id of the single page picked from the
	 * set.
	 */
	private final String dynamic;
	private final CommandHook closeHook = new CommandHook();
	private final AnnotationsManager mng;

	/**
	 * Used only with a dynamic target, to stretch the parsed ad before picking its page.
	 */
	private Matrix matrix;
	private PageView pageView;
	private Observer pageObserver;

	/**
	 * Last value passed to resize, reapplied once a downloaded page is added.
	 */
	private float currentScale;

	private boolean tearedDown;

	/**
	 * The id cast to int, plus dynamic's hash for a target; equals compares only this value.
	 */
	private int hashCode;

	public RichPageViewer( Context context, long pageSetId,
			SunflowerCatcher2 catcher, boolean stretch, AnnotationsManager mng )
	{
		super( context );
		this.pageSetId = pageSetId;
		this.catcher = catcher;
		this.stretch = stretch;
		this.mng = mng;

		this.dynamic = null;
		this.hashCode = (int) pageSetId;

		showContent();
		setBackgroundColor( Color.TRANSPARENT );
	}

	/**
	 * The target id is parsed with Long.valueOf, so a non-numeric id throws NumberFormatException;
	 * dynamic must be non-null because its hash is taken.
	 */
	public RichPageViewer( Context context, Sub.Target richPageTarget,
			SunflowerCatcher2 catcher, Matrix matrix, AnnotationsManager mng )
	{
		super( context );
		this.catcher = catcher;
		this.mng = mng;

		this.pageSetId = Long.valueOf( richPageTarget.id() );
		this.stretch = false;
		this.dynamic = richPageTarget.dynamic();

		this.matrix = matrix;

		this.hashCode = (int) pageSetId + dynamic.hashCode();

		setBackgroundColor( Color.TRANSPARENT );
		showContent();
	}

	/**
	 * Registers at most one observer at a time and none after tear-down; retry clears pageObserver
	 * so this can start a new download.
	 */
	private void showContent()
	{
		if ( !tearedDown && pageObserver == null )
		{
			pageObserver = new Observer();
			catcher.DownloadPageSet( pageSetId, pageObserver );
		}
	}

	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		tearDown();
	}

	/**
	 * The flag is set first so runnables already posted by the observer see it and add no views.
	 */
	public void tearDown()
	{
		tearedDown = true;
		if ( pageObserver != null )
			catcher.RemovePageObserver( pageSetId, pageObserver );
		if ( hasView() )
			pageView.tearDown();
		removeAllViews();
	}

	public boolean scaleBegin( ScaleGestureDetector detector )
	{
		return hasView() ? pageView.scaleBegin( detector ) : false;
	}

	private boolean hasView()
	{
		return pageView != null;
	}

	public boolean scale( ScaleGestureDetector detector )
	{
		return hasView() ? pageView.scale( detector ) : false;
	}

	public boolean scaleEnd( ScaleGestureDetector detector )
	{
		return hasView() ? pageView.scaleEnd( detector ) : false;
	}

	public void zoom( float x, float y )
	{
		if ( hasView() )
			pageView.zoom( x, y );
	}

	public Page getPage()
	{
		return hasView() ? pageView.getPage() : null;
	}

	public void doOnClose( Command cmd )
	{
		closeHook.doOnHook( cmd );
	}

	public void cancelFutureDisplayHook()
	{
		if ( hasView() )
			pageView.cancelFutureDisplayHook();
	}

	/**
	 * Stores the scale so downloadFinished can apply it to a page that arrives later.
	 */
	public void resize( float currentScale )
	{
		this.currentScale = currentScale;
		Scaller.scale( this, currentScale );
	}

	/**
	 * Two viewers for the same page set and dynamic compare equal even when they are different
	 * instances.
	 */
	@Override
	public boolean equals( Object o )
	{
		return o instanceof RichPageViewer ? ( (RichPageViewer) o ).hashCode == hashCode
				: false;
	}

	@Override
	public int hashCode()
	{
		return hashCode;
	}

	/**
	 * Unlike RichPageView, the whole visible area is passed to each renderable child without
	 * clipping to its bounds.
	 */
	@Override
	public void dispatchDraw( RectF visibleArea )
	{
		for ( int i = 0; i < getChildCount(); i++ )
			if ( getChildAt( i ) instanceof RenderableComponent )
				( (RenderableComponent) getChildAt( i ) )
						.dispatchDraw( visibleArea );
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent evt) {
		boolean status = super.dispatchTouchEvent(evt);
		return status;
	}

	public boolean dispatchLongPress( MotionEvent evt )
	{
		return hasView() ? pageView.dispatchLongPress( evt ) : false;
	}

	public boolean onLongPress( MotionEvent e )
	{
		return dispatchLongPress( e );
	}

	public void highlightAreas( Highlights highlights )
	{
		if ( hasView() )
			pageView.highlightAreas( highlights );
	}

	/**
	 * Receives the catcher's download callbacks; most layout work is posted to this view's message
	 * queue, and bar and loadDesc are filled in by downloadStarted.
	 */
	private class Observer implements DownloadObserver
	{
		private ProgressBar bar;
		private TextView loadDesc;

		public void downloadStarted()
		{
			post( new Runnable()
			{

				public void run()
				{
					removeAllViews();
					if ( !tearedDown )
					{
						LayoutInflater.from( getContext() ).inflate(
								R.layout.page_viewer, RichPageViewer.this, true );
						bar = (ProgressBar) findViewById( R.id.loadProgressBar );
						loadDesc = (TextView) findViewById( R.id.loadProgressDescription );
					}
				}
			} );

		}

		/**
		 * When no bar exists yet, downloadStarted is posted first, so the layout is inflated
		 * before this progress runnable runs; exceptions, such as a missing bar after tear-down,
		 * are only printed.
		 */
		public void downloadProgress( final int progress, final float speed )
		{
			if ( !tearedDown )
			{

				if ( bar == null )
					downloadStarted();
				post( new Runnable()
				{
					int p = progress;
					float s = speed;

					public void run()
					{
						try
						{
							RendererSpec.get().uploadProgressDescription(
									loadDesc, p, s );
							bar.setProgress( p );
						}
						catch ( Exception e )
						{
							e.printStackTrace();
						}
					}
				} );

			}

		}

		/**
		 * Parses config.xml, prepares the pages, stretches them to the screen when asked, tears
		 * down any previous page view, then builds either the dynamic page, after stretching with
		 * the matrix, or the whole ad; a missing config file is logged and no new page view is
		 * built.
		 */
		public void downloadFinished( File sunflowerBundle )
		{
			if ( !tearedDown )
			{
				File cfgXml = new File( sunflowerBundle, "config.xml" );
				try
				{
					AdvertiseParser parser = new AdvertiseParser(
							cfgXml );
					Advertise ad = parser.parse();
					ad.setupPages( sunflowerBundle, pageSetId );
					if ( stretch )
						ad.stretch( Size.of( ScreenInfo.displaySize() ) );
					if ( pageView != null )
						pageView.tearDown();

					if ( dynamic != null )
					{
						ad.stretch( matrix );
						pageView = ad.getPageById( dynamic ).newView(
								getContext(), mng );
					}
					else
						pageView = ad.newView( getContext(), mng );
				}
				catch ( FileNotFoundException e )
				{
					Log
							.wtf( TAG,
									"FILE NOT FOUND EXCEPTION: could not found "
											+ cfgXml, e );
				}

				// Closing the page view fires closeHook, whose registered command removes this
				// viewer from its parent.
				closeHook.doOnHook( new Command()
				{
					public void execute()
					{
						ViewUtils.removeFromParent( RichPageViewer.this );
					}
				} );
				if ( pageView != null )
				{
					pageView.doOnClose( closeHook );
					addView( (View) pageView );
				}
				// Reapplies zoom only when the viewer has been laid out and was scaled above 1; it
				// is posted so it runs after the new child is added.
				if ( getWidth() > 0 && currentScale > 1 )
					getHandler().post( new Runnable()
					{

						public void run()
						{
							Scaller.scale( RichPageViewer.this, currentScale );

						}
					} );
			}
		}

		/**
		 * Inflates the progress layout through downloadStarted, then swaps it for the error view;
		 * retry restores the progress view, unregisters the old observer and clears it so
		 * showContent starts a fresh download.
		 */
		public void downloadError( Throwable t )
		{
			LogU.e( TAG, t );
			downloadStarted();
			post( new Runnable()
			{

				public void run()
				{
					if ( !tearedDown )
					{
						findViewById( R.id.downloadProgressView ).setVisibility(
								View.GONE );
						findViewById( R.id.error_view ).setVisibility(
								View.VISIBLE );
						findViewById( R.id.retry ).setOnClickListener(
								new View.OnClickListener()
								{
									public void onClick( View arg0 )
									{
										findViewById( R.id.downloadProgressView )
												.setVisibility( View.VISIBLE );
										findViewById( R.id.error_view )
												.setVisibility( View.GONE );
										if ( pageObserver != null )
											catcher.RemovePageObserver( pageSetId, pageObserver );
										pageObserver = null;
										showContent();
									}
								} );
					}
				}
			} );
		}

		public void downloadRequested()
		{
			downloadStarted();
		}
	}

	public void openDynamic( RichElementIndexItem richElementItem )
	{
		if ( hasView() )
			pageView.openDynamic( richElementItem );

	}

	@Override
	public boolean dispatchActionMessage( Message msg )
	{
		return hasView() ? pageView.dispatchActionMessage( msg ) : false;
	}
}
