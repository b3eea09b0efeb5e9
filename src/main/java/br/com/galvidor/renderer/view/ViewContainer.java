/*
 * Hosts the child views of one page region (a Sub) at absolute positions and turns touches into
 * Tap actions. A press that nothing consumes, or a release tracked by onTouchEvent, is hit-tested
 * against the Sub's tap rectangles. The matching tap runs at once, and its child taps run at once
 * or after their delay through a Handler, recursing down the tree. Long presses, action messages
 * and draw requests go to child views with coordinates shifted into each child's frame. Tap
 * effects reach shared state through Registry entries and static flags on RichPageView.
 */
package br.com.galvidor.renderer.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsoluteLayout;

import br.com.galvidor.commons.analytics.AnalyticsTracker;
import br.com.galvidor.commons.awt.Listener;
import br.com.galvidor.commons.awt.LongClickDetector;
import br.com.galvidor.commons.awt.MovementTracker;
import br.com.galvidor.commons.math.BoundsUtils;
import br.com.galvidor.commons.util.Cleanable;
import br.com.galvidor.commons.util.Registry;
import br.com.galvidor.commons.view.ViewUtils;
import br.com.galvidor.commons.view.util.LayoutParamsFactory;
import br.com.galvidor.renderer.model.Dynamic;
import br.com.galvidor.renderer.model.RichPage;
import br.com.galvidor.renderer.model.Sub;
import br.com.galvidor.renderer.model.Tap;
import br.com.galvidor.renderer.util.TapExecutor;
import br.com.galvidor.renderer.view.util.ActionMessageHandler;
import br.com.galvidor.renderer.view.util.LongTouchable;
import br.com.galvidor.renderer.view.util.Paginator;
import br.com.galvidor.renderer.view.util.RenderableComponent;
import br.com.galvidor.renderer.view.util.ScalableComponent;
import br.com.galvidor.renderer.view.util.Scaller;

public class ViewContainer extends AbsoluteLayout implements LongTouchable, Cleanable,
		ScalableComponent, RenderableComponent, TapExecutor, ActionMessageHandler {

	private static final int EXECUTE = 42;
	private final Sub sub;
	/**
	 * Runs delayed taps on the thread that owns the view; after running a tap it schedules the
	 * children through execute, so a child's own delay counts from the moment its parent actually
	 * ran.
	 */
	private final Handler executor = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Tap tap = (Tap) msg.obj;
			executeNow(tap);
			for (Tap t : tap.taps()) {
				execute(t);
			}
		};
	};
	/**
	 * Set by the long-press detector and cleared on each press, so a release that ends a long
	 * press is not taken as a click.
	 */
	private volatile boolean cancelClick;
	private Listener<MotionEvent> onClickListener;
	private final MovementTracker tracker = new MovementTracker();
	private final LongClickDetector longDetector;

	private RichPage page;
	private RichPageView root;

	public ViewContainer(Context context) {
		this(context, null, null, null);
	}

	public ViewContainer(Context context, RichPageView root, RichPage page, Sub sub) {
		super(context);
		this.sub = sub;
		this.page = page;
		this.root = root;

		this.longDetector = new LongClickDetector(new GestureDetector.SimpleOnGestureListener() {
			@Override
			public void onLongPress(MotionEvent e) {
				cancelClick = true;
			}
		});
	}

	@Override
	public boolean isOpaque() {
		return true;
	}

	public void tearDown() {
		// Drops delayed taps still waiting in the handler, so none of them fires against a
		// container whose children were removed.
		executor.removeMessages(EXECUTE);
		ViewUtils.preventMemoryLeak(this);
		removeAllViews();
	}

	@Override
	public boolean dispatchTouchEvent(final MotionEvent ev) {
		boolean status = super.dispatchTouchEvent(ev);
		// Reached only when neither a child nor this view's own onTouchEvent consumed the press;
		// the matching tap then fires on the press itself rather than on release.
		if (!status && ev.getAction() == MotionEvent.ACTION_DOWN) {
			status = handleClick(ev);
		}
		return status;
	}

	public void setOnClickListener(Listener<MotionEvent> onClickListener) {
		this.onClickListener = onClickListener;
	}

	public boolean onTouchEvent(MotionEvent event) {
		boolean handled = false;
		// Only the listener branch does anything; with a Sub but no listener the method returns
		// false, which leaves taps to the press path in dispatchTouchEvent.
		if (sub != null || onClickListener != null) {
			if (onClickListener != null) {
				longDetector.track(event);
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					cancelClick = false;
					tracker.reset();
				}
				// Once the tracker reports a direction, the gesture counts as a drag and later
				// events are not handled here. Until then events are consumed so the release still
				// arrives, and a release without a long press runs the hit test.
				if (tracker.direction() == MovementTracker.Direction.INDETERMINATED && !tracker.track(event)) {
					handled = event.getAction() == MotionEvent.ACTION_UP && !cancelClick ? handleClick(event)
							: true;
				}
			}
		}
		return handled;
	}

	private boolean handleClick(MotionEvent evt) {
		boolean handled = false;
		if (sub != null) {
			// The touch point is widened into a small rectangle so touches near a hotspot's edge
			// still hit; the first tap in the Sub's list that intersects it wins, even if later
			// taps overlap it too.
			RectF touch = BoundsUtils.create(evt.getX(), evt.getY(), 8.0F);
			for (Tap tap : sub.taps()) {
				if (RectF.intersects(BoundsUtils.xywh(tap.rectLink()), touch)) {
					executeNowAndScheduleChildren(tap);
					handled = true;
					break;
				}
			}
		}
		return handled;
	}

	public boolean onLongPress(MotionEvent e) {
		// Children are scanned from last to first, so the one drawn on top gets the press first.
		// Example: a child with left 100 and top 50 receives a touch at (130, 70) as (30, 20).
		for (int i = getChildCount() - 1; i >= 0; i--) {
			View child = getChildAt(i);
			if (child instanceof LongTouchable) {
				RectF viewBounds = BoundsUtils.from(child);
				if (viewBounds.contains(e.getX(), e.getY())) {
					boolean cancel = ((LongTouchable) child).onLongPress(transform(e, -viewBounds.left,
							-viewBounds.top));
					if (cancel) {
						return true;
					}
				}
			}
		}
		return false;
	}

	public void resize(float currentScale) {
		Scaller.scale(this, currentScale);
	}

	private MotionEvent transform(MotionEvent event, float x, float y) {
		// The shift is applied to a copy, so the original event keeps its coordinates for the next
		// child checked.
		MotionEvent e = MotionEvent.obtainNoHistory(event);
		e.setLocation(event.getX() + x, event.getY() + y);
		return e;
	}

	public Sub getSub() {
		return sub;
	}

	@Override
	public int hashCode() {
		// Containers for the same Sub hash alike; without a Sub the view's identity hash is used.
		return sub == null ? super.hashCode() : sub.hashCode();
	}

	public boolean dispatchActionMessage(Message msg) {
		boolean handled = true;
		int i, e;
		int inc;
		Bundle data = msg.getData();
		// When the key is absent, dispatch runs from the first child to the last; the first child
		// handler that returns true stops the walk and makes the whole call true.
		boolean left2right = data.getBoolean("left_to_right_dispatch_key", true);
		if (left2right) {
			i = 0;
			e = getChildCount();
			inc = 1;
		} else {
			i = getChildCount() - 1;
			e = 0;
			inc = -1;
		}
		// The index starts one step before the first child and is advanced before each lookup;
		// right to left with three children it visits 2, 1, 0 and stops once index 0 has been
		// handled.
		for (i = i - inc; i != e;) {
			i += inc;
			View v = getChildAt(i);
			if (v instanceof ActionMessageHandler) {
				if (((ActionMessageHandler) v).dispatchActionMessage(msg)) {
					return true;
				}
			}
		}
		handled = false;

		return handled;
	}

	public void dispatchDraw(RectF visibleArea) {
		for (int i = 0; i < getChildCount(); i++) {
			if (getChildAt(i) instanceof RenderableComponent) {
				RectF childBounds = BoundsUtils.from(getChildAt(i));
				// The visible area is clipped to the child and moved into its coordinates.
				// Example: visible (0,0,500,400) and child (300,200,600,500) intersect in
				// (300,200,500,400), which the child receives as (0,0,200,200).
				if (RectF.intersects(childBounds, visibleArea)) {
					RectF childVisibleArea = new RectF(visibleArea);
					childVisibleArea.intersect(childBounds);
					childVisibleArea.offset(-childBounds.left, -childBounds.top);
					((RenderableComponent) getChildAt(i)).dispatchDraw(childVisibleArea);
				}
			}
		}
	}

	private void executeNowAndScheduleChildren(Tap tap) {
		executeNow(tap);
		for (Tap t : tap.taps()) {
			execute(t);
		}
	}

	/**
	 * delay is in seconds. A positive value posts the tap to the handler, so 1.5 becomes 1500 ms,
	 * and its child taps run from there after it. Zero or a negative value runs it at once. Child
	 * taps go through the same rule recursively.
	 */
	public void execute(Tap tap) {
		float delay = tap.delay();
		if (delay > 0) {
			Message msg = new Message();
			msg.what = EXECUTE;
			msg.obj = tap;
			// Seconds become milliseconds by truncation, so 0.0015 s is sent with a 1 ms delay.
			executor.sendMessageDelayed(msg, (long) (delay * 1000));
			return;
		} else {
			executeNow(tap);
		}
		for (Tap t : tap.taps()) {
			execute(t);
		}
	}

	private void executeNow(Tap tap) {
		// Each type is tested by its own if against an exact string; a type that matches none of
		// them does nothing.
		String editionTag = (String) Registry.get("current_edition_tag");

		if (tap.getType().equals("Event")) {
			Sub.Target t = new Sub.Target(tap.getContent());
			Paginator p = (Paginator) Registry.get("paginator_key");
			// The target id must parse as a long, else Long.parseLong throws
			// NumberFormatException; the paginator is taken from Registry and must already be
			// registered there.
			p.moveTo(Long.parseLong(t.id()));
		}

		if (tap.getType().equals("Close")) {
			AnalyticsTracker.getInstance().readerHotspotClose(editionTag);
			// Close removes only this container through its page view, while CloseAll asks the
			// top-level view to close every popup; both clear the scroll and rich-content flags.
			root.close(this);
			RichPageView.isScroll = false;
			RichPageView.isRichContent = false;
		}

		if (tap.getType().equals("CloseAll")) {
			AnalyticsTracker.getInstance().readerHotspotCloseAll(editionTag);
			root.root().closePopups();
			RichPageView.isScroll = false;
			RichPageView.isRichContent = false;
		}

		if (tap.getType().equals("Link")) {
			/** Abrir via Browser */
			AnalyticsTracker.getInstance().readerLinkClicked(editionTag);
			root.openBrowser(tap.getUrl());
		}

		if (tap.getType().equals("ShareEmail")) {
			AnalyticsTracker.getInstance().readerEmailShare(editionTag);
			Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + tap.meta()));
			intent.putExtra(Intent.EXTRA_SUBJECT, "Suporte Android");
			// startActivity throws ActivityNotFoundException when no installed app handles mailto
			// addresses.
			getContext().startActivity(intent);
		}

		if (tap.getType().equals("Dynamic")) {
			AnalyticsTracker.getInstance().readerHotspotOpen(editionTag);

			Dynamic dyn = page.root().dynamic(tap.getId());
			// Absolute dynamics open on the top-level view at the tap's rectangle; relative ones
			// open inside this page's view and also turn on the scroll and rich-content flags.
			if (tap.isAbsolute()) {

				root.root().open(dyn,
						tap.rect());

			} else {
				RichPageView.isScroll = true;
				RichPageView.isRichContent = true;
				root.open(dyn, tap.rect());
			}

		}

		if (tap.getType().equals("Video")) {
			RichPageView.isRichContent = true;
			AnalyticsTracker.getInstance().readerVideoShow(editionTag);
			StaticVideoView view = RichPageView.createVideoView(tap.getUrl(page), false);
			// The video plays inline inside this container at the tap's rectangle, not in a
			// separate activity.
			addView(view, LayoutParamsFactory.newAbsolute(BoundsUtils.xywh(tap.rect())));
			view.play();
		}

	}

}
