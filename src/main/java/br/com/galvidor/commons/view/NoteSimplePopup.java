/*
 * Base class for a popup window built from the note_simple_popup layout. The constructor inflates
 * the layout and, unless the caller asks for an explicit build, has the subclass fill the header
 * and body containers through buildHeader and buildBody. show() configures the PopupWindow in
 * preShow, hides both arrows and places the popup at a fixed point worked out from the screen
 * size. The anchor only serves as the view passed to showAtLocation. Subclasses that pass
 * provideExplicitBuild=true must call buildHeader() and buildBody() themselves before show().
 */
package br.com.galvidor.commons.view;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import br.com.galvidor.commons.R;
import br.com.galvidor.commons.device.ScreenInfo;
import br.com.galvidor.commons.view.util.LayoutParamsFactory;

public abstract class NoteSimplePopup {
	private Context context;

	public boolean isArrowBottom;
	private View root;
	private boolean showArrow = true;
	private final PopupWindow window;
	private final View anchor;
	private ImageView arrowUp;
	private ImageView arrowDown;
	private WindowManager windowManager;
	private View textgambi;

	public NoteSimplePopup(View anchor, Context context, boolean provideExplicitBuild) {
		this.context = context;
		this.anchor = anchor;
		this.window = new PopupWindow(context);

		LayoutInflater inflator = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		root = inflator.inflate(R.layout.note_simple_popup, null);
		arrowUp = (ImageView) root.findViewById(R.id.arrow_up);

		arrowDown = (ImageView) root.findViewById(R.id.arrow_down);

		windowManager = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);

		// The abstract builders run inside this constructor, before the subclass's own field
		// initializers. Subclasses that need their fields while building should pass
		// provideExplicitBuild=true and build later.
		if (!provideExplicitBuild) {
			buildHeader(getHeader());
			buildBody(getBody());
		}
	}
	
	public NoteSimplePopup(View anchor, Context context) {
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

		int xPos;

		if (ScreenInfo.isLandscape()) {
			// The position depends only on orientation and screen size. A landscape width of 1280
			// gives 1280/3-20 = 406; a portrait width of 800 gives 800/4-20 = 180.
			xPos = (ScreenInfo.screenWidth() / 3) - 20;
		} else {
			xPos = (ScreenInfo.screenWidth() / 4) - 20;
		}

		// For example, a screen height of 1280 gives 1280/3-20 = 406 pixels from the top.
		int yPos = (ScreenInfo.screenHeigth() / 3) - 20;

		int screenHeight = windowManager.getDefaultDisplay().getHeight();

		// Both arrows are hidden whatever the arrow setting, since the popup is not drawn pointing
		// at the anchor.
		arrowDown.setVisibility(View.GONE);
		arrowUp.setVisibility(View.GONE);
		window.setAnimationStyle(R.style.Animations_PopUpMenu_Center);

		window.showAtLocation(this.anchor, Gravity.NO_GRAVITY, xPos, yPos);
	}

	protected Context getContext() {
		return context;
	}

	/**
	 * Unchecked cast: the caller's expected type decides T, and a mismatch shows up as a
	 * ClassCastException at the call site.
	 */
	protected <T extends View> T findViewById(int res) {
		return (T) root.findViewById(res);
	}

	protected WindowManager getWindowManager() {
		return windowManager;
	}

	/**
	 * For subclasses built explicitly: fills the R.id.header container.
	 */
	protected void buildHeader() {
		buildHeader(getHeader());
	}

	/**
	 * For subclasses built explicitly: fills the R.id.tracks container.
	 */
	protected void buildBody() {
		buildBody(getBody());
	}

	/**
	 * Inflate Header
	 * 
	 * @param header
	 */
	protected abstract void buildHeader(LinearLayout header);

	/**
	 * Inflate track list
	 * 
	 * @param body
	 */
	protected abstract void buildBody(LinearLayout body);

	protected void dontShowArrow() {
		showArrow = false;
	}

	protected void showArrow() {
		showArrow = false;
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
		// root is set from inflate in the constructor; this throws only if that left it null.
		if (root == null) {
			throw new IllegalStateException(
					"setContentView was not called with a view to display.");
		}
		// The hook runs before the window and content are configured, so a subclass can still
		// change the content that gets measured.
		onShow();

		// An empty background, together with the outside-touchable and focusable settings, lets a
		// touch outside the popup dismiss it.
		window.setBackgroundDrawable(new BitmapDrawable());
		window.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		window.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		window.setTouchable(true);
		window.setFocusable(true);
		window.setOutsideTouchable(true);

		root.setLayoutParams(LayoutParamsFactory.newWrapLinear());
		root.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		root.invalidate();

		window.setContentView(root);
	}
}
