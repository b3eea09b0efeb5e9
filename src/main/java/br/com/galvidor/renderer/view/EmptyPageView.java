/*
 * Blank placeholder page: a frame with a fixed background drawable whose page is a NullPage. Every
 * other operation does nothing, and each boolean handler returns false, so zoom, scale, long press
 * and action messages are reported as unhandled and callers can treat this view as having no
 * content to act on.
 */
package br.com.galvidor.renderer.view;

import android.content.Context;
import android.os.Message;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.FrameLayout;

import br.com.galvidor.commons.util.Command;
import br.com.galvidor.renderer.R;
import br.com.galvidor.renderer.integrator.RichElementIndexItem;
import br.com.galvidor.renderer.model.NullPage;
import br.com.galvidor.renderer.model.Page;

public class EmptyPageView extends FrameLayout implements PageView {

	/**
	 * Created once per view, so getPage returns the same instance each time.
	 */
	private final NullPage nullPage;

	public EmptyPageView(Context context) {
		super(context);
		nullPage = new NullPage();
		setBackgroundResource(R.drawable.turn);
	}

	@Override
	public void zoom(float x, float y) {
	}

	@Override
	public Page getPage() {
		return nullPage;
	}

	@Override
	public void tearDown() {
	}

	@Override
	public void highlightAreas(Highlights highlights) {
	}

	@Override
	public void doOnClose(Command cmd) {
	}

	@Override
	public void cancelFutureDisplayHook() {
	}

	@Override
	public boolean scaleEnd(ScaleGestureDetector detector) {
		return false;
	}

	@Override
	public boolean scale(ScaleGestureDetector detector) {
		return false;
	}

	@Override
	public boolean scaleBegin(ScaleGestureDetector detector) {
		return false;
	}

	@Override
	public boolean dispatchLongPress(MotionEvent evt) {
		return false;
	}

	@Override
	public void openDynamic(RichElementIndexItem richElementItem) {
	}

	@Override
	public boolean dispatchActionMessage(Message msg) {
		return false;
	}
}
