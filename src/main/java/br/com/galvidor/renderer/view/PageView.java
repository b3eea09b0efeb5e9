/*
 * Contract for a zoomable, cleanable page display that takes touches, long presses, action
 * messages, highlight areas and dynamic-item openings, and exposes its Page. Highlights carries
 * highlight rectangles for a first and a second page.
 */
package br.com.galvidor.renderer.view;

import android.graphics.Rect;
import android.os.Message;
import android.view.MotionEvent;

import br.com.galvidor.commons.util.Cleanable;
import br.com.galvidor.commons.util.Command;
import br.com.galvidor.renderer.integrator.RichElementIndexItem;
import br.com.galvidor.renderer.model.Page;
import br.com.galvidor.renderer.render.FragmentedImageRenderer;
import br.com.galvidor.renderer.view.util.ZoomableComponent;

import java.util.List;

public interface PageView extends Cleanable, ZoomableComponent {
	/**
	 * Building a Highlights also stores its lists in static fields of
	 * FragmentedImageRenderer.ListedWordsHighlight, the first as portrait and the second as
	 * landscape, so that class sees the most recently built one.
	 */
	public static class Highlights {

		private final List<Rect> ofFirstPage;
		private final List<Rect> ofSecondPage;

		public Highlights(List<Rect> ofFirstPage, List<Rect> ofSecondPage) {
			this.ofFirstPage = ofFirstPage;
			this.ofSecondPage = ofSecondPage;

			FragmentedImageRenderer.ListedWordsHighlight.listOfPortraitPage = this.ofFirstPage;
			FragmentedImageRenderer.ListedWordsHighlight.listOfLandscapePage = this.ofSecondPage;
		}

		public List<Rect> ofFirstPage() {
			return ofFirstPage;
		}

		public List<Rect> ofSecondPage() {
			return ofSecondPage;
		}
	}

	void cancelFutureDisplayHook();

	void doOnClose(Command cmd);

	@Override
	void zoom(float x, float y);

	/**
	 * Dispatches a long press into this page, so it can be handled here.
	 */
	boolean dispatchLongPress(MotionEvent evt);

	boolean dispatchActionMessage(Message msg);

	void highlightAreas(Highlights areas);

	Page getPage();

	boolean dispatchTouchEvent(MotionEvent evt);

	void openDynamic(RichElementIndexItem item);
}
