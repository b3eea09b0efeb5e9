/*
 * Base class for a popup tied to an anchor view, built from the note_simple_popup layout. The
 * constructor inflates the layout and, unless an explicit build is requested, lets the subclass
 * fill header and body. show() measures the content in preShow, centres the popup horizontally on
 * the anchor within the screen, and places it above the anchor when it fits or below it otherwise.
 * It shows one arrow, up when the popup is below and down when it is above, shifted to point at
 * the anchor's centre. dontShowArrow and showArrow decide whether that arrow is visible.
 */
package br.com.galvidor.commons.view;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import br.com.galvidor.commons.R;
import br.com.galvidor.commons.device.ScreenInfo;
import br.com.galvidor.commons.view.util.LayoutParamsFactory;

public abstract class SimpleAnnotationPopup {
	private Context context;
	private View root;
	private boolean showArrow = true;
	private final PopupWindow window;
	private final View anchor;
	private ImageView arrowUp;
	private ImageView arrowDown;
	private WindowManager windowManager;

	public SimpleAnnotationPopup(View anchor, Context context, boolean provideExplicitBuild) {
		this.context = context;
		this.anchor = anchor;
		this.window = new PopupWindow(context);

		LayoutInflater inflator = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		root = inflator.inflate(R.layout.note_simple_popup, null);
		arrowUp = (ImageView) root.findViewById(R.id.arrow_up);
		arrowDown = (ImageView) root.findViewById(R.id.arrow_down);

		windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

		// The builders run before the subclass's field initializers. Pass
		// provideExplicitBuild=true and call buildHeader() and buildBody() later if they need
		// subclass state.
		if (!provideExplicitBuild) {
			buildHeader(getHeader());
			buildBody(getBody());
		}
	}

	public SimpleAnnotationPopup(View anchor, Context context) {
		this(anchor, context, false);
	}

	public void setOnDismissListener(PopupWindow.OnDismissListener onDismissListener) {
		window.setOnDismissListener(onDismissListener);
	}

	public void dismiss() {
		window.dismiss();
	}

	public void show() {
		preShow();

		// Get anchor coordinates on the screen
		int[] location = new int[2];
		anchor.getLocationOnScreen(location);
		// Screen coordinates of the anchor, used to choose above or below.
		Rect anchorRect = new Rect(location[0], location[1], location[0] + anchor.getWidth(),
				location[1] + anchor.getHeight());

		// Get root measured width + height
		int rootWidth = root.getMeasuredWidth();
		// These sizes exist only because preShow measured root just before.
		int rootHeight = root.getMeasuredHeight();

		// Get screen metrics
		int screenHeight = windowManager.getDefaultDisplay().getHeight();

		// This is the anchor's horizontal centre. Example: anchor at x=100 with width 200 gives
		// 200, and rootWidth 300 gives xPos 50. On a 320-wide screen 50+300 > 320, so xPos becomes
		// 20.
		int horizontalSpaceBetween = anchor.getWidth()/2 + location[0];
		int xPos = horizontalSpaceBetween - (rootWidth / 2);
		if(xPos + rootWidth > ScreenInfo.screenWidth())
			xPos = ScreenInfo.screenWidth() - rootWidth;
		// The left clamp runs after the right one, so a popup wider than the screen is pinned to
		// the left edge.
		if(xPos < 0)
			xPos = 0;
		int yPos = anchorRect.bottom;
		// True when there is no room above. For example, anchor top 150 with rootHeight 200 gives
		// -50, so the popup goes below at anchorRect.bottom with the up arrow.
		boolean onTop = (anchorRect.top - rootHeight) < 0;
		
		arrowDown.setVisibility(View.VISIBLE);
		arrowUp.setVisibility(View.VISIBLE);
		ImageView currentToDisplay;
		if(onTop){
			arrowDown.setVisibility(View.GONE);
			currentToDisplay = arrowUp;
		}else{
			// Fits above: the popup's bottom edge meets the anchor's top.
			yPos = anchorRect.top - rootHeight;
			arrowUp.setVisibility(View.GONE);
			currentToDisplay = arrowDown;
		}
		
		// Only the chosen arrow is affected; the other one was already hidden above.
		if (showArrow) {
			currentToDisplay.setVisibility(View.VISIBLE);
		} else {
			currentToDisplay.setVisibility(View.GONE);
		}
		
		RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) currentToDisplay.getLayoutParams();
		// The arrow margin is measured from the popup's left edge. Example: centre 200, xPos 20
		// and arrow width 30 give 200-20-15 = 165. Before the arrow has a width, 10 is used as its
		// half width, giving 170.
		if(currentToDisplay.getWidth() != 0)
			param.leftMargin = horizontalSpaceBetween - xPos - (currentToDisplay.getWidth()/2);
		else
			param.leftMargin = (horizontalSpaceBetween - xPos) - 10;
		currentToDisplay.invalidate();
		
		window.setAnimationStyle(R.style.Animations_PopUpMenu_Center);
		// The window is positioned in screen coordinates; the anchor only supplies the window
		// token.
		window.showAtLocation(this.anchor, Gravity.NO_GRAVITY, xPos, yPos);
	}

	protected Context getContext() {
		return context;
	}

	protected <T extends View> T findViewById(int res) {
		// Unchecked cast: a wrong expected type fails with ClassCastException at the caller.
		return (T) root.findViewById(res);
	}

	protected WindowManager getWindowManager() {
		return windowManager;
	}

	/**
	 * For explicit-build subclasses: fills the R.id.header container.
	 */
	protected void buildHeader() {
		buildHeader(getHeader());
	}

	/**
	 * For explicit-build subclasses: fills the R.id.tracks container.
	 */
	protected void buildBody() {
		buildBody(getBody());
	}

	/**
	 * Inflate Header
	 * @param header
	 */
	protected abstract void buildHeader(LinearLayout header);
	
	/**
	 * Inflate track list
	 * @param body
	 */
	protected abstract void buildBody(LinearLayout body);

	protected void dontShowArrow() {
		showArrow = false;
	}

	protected void showArrow() {
		showArrow = true;
	}

	private LinearLayout getHeader() {
		return (LinearLayout) root.findViewById(R.id.header);
	}

	private LinearLayout getBody() {
		return (LinearLayout) root.findViewById(R.id.tracks);
	}

	/**
	 * Some customizations before the popup gets inflated.
	 */
	protected void onShow() {

	}

	private void preShow() {
		if (root == null) {
			throw new IllegalStateException(
					"setContentView was not called with a view to display.");
		}
		// The hook runs before measuring, so changes made there count toward the size used by
		// show().
		onShow();

		int screenSize = ViewGroup.LayoutParams.WRAP_CONTENT;
		
		// The empty background, together with outside touch and focus, lets a touch outside
		// dismiss the popup.
		window.setBackgroundDrawable(new BitmapDrawable());
		window.setWidth(screenSize);
		window.setHeight(screenSize);
		window.setTouchable(true);
		window.setFocusable(true);
		window.setOutsideTouchable(true);

		root.setLayoutParams(LayoutParamsFactory.newWrapLinear());
		// Measuring here fills getMeasuredWidth and getMeasuredHeight, which show() uses to place
		// the popup.
		root.measure(screenSize, screenSize);
		root.invalidate();

		window.setContentView(root);
	}
}
