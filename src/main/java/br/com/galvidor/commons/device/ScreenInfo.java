package br.com.galvidor.commons.device;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

import br.com.galvidor.commons.math.Vector2D;
import br.com.galvidor.commons.util.Registry;
import br.com.galvidor.commons.util.Validate;

/**
 * 
 * Screen related info no matter the orientation
 * 
 */
@SuppressWarnings("deprecation")
public final class ScreenInfo {

	public static final String		HEIGHT_PADDING_KEY	= "height_padding_key";

	/**
	 * Guards display and resources. The orientation helpers re-enter it from nested calls, which
	 * works because Java monitors are reentrant.
	 */
	private final static Object		LOCK				= new Object();

	private static Display			display;

	private static Resources		resources;

	private ScreenInfo() {

	}

	public static void init(final Context context) {

		Validate.notNull(context, "context cannot be null");

		// Both fields must be set before any other method here, or validateState throws.
		display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		resources = context.getResources();
	}

	/**
	 * 
	 * @return {@code true} if the device is in portrait orientation<br>
	 *         {@code false} if the device is in landscape orientation
	 */
	public static boolean isPortrait() {

		synchronized (LOCK) {
			validateState();
			return resources.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
		}

	}

	/**
	 * 
	 * @return {@code true} if the device is in landscape orientation<br>
	 *         {@code false} if the device is in portrait orientation
	 */
	public static boolean isLandscape() {
		return !isPortrait();
	}

	/**
	 * 
	 * @return a {@link Vector2D} with the size of the display with the following (width, height)
	 */
	public static Vector2D displaySize() {

		synchronized (LOCK) {
			validateState();

			int barSize = 0;
			final int sdkInt = Build.VERSION.SDK_INT;
			// Models whose name starts with GT lose 48 px to the system bar on API 11 or 12.
			// substring needs a model name of at least two characters.
			if ("GT".equals(Build.MODEL.substring(0, 2))) {
				if (sdkInt == 11 || sdkInt == 12) {
					barSize = 48;
				} else {
					barSize = 0;
				}
			}

			// Optional extra padding stored in the Registry. When present it must be an Integer,
			// or the cast fails.
			final Object paddingHeightObj = Registry.get(HEIGHT_PADDING_KEY);

			int paddingHeight = 0;
			if (paddingHeightObj != null) {
				paddingHeight = (Integer) paddingHeightObj;
			}

			// Example: an 800x1280 GT model on API 12 with padding 20 gives (800, 1212).
			return new Vector2D(display.getWidth(), display.getHeight() - barSize - paddingHeight);
		}

	}

	/**
	 * @return the screen width
	 */
	public static int screenWidth() {
		synchronized (LOCK) {
			validateState();
			return (int) displaySize().width();
		}
	}

	/**
	 * 
	 * @return the screen heigth
	 */
	public static int screenHeigth() {
		synchronized (LOCK) {
			validateState();
			return (int) displaySize().height();
		}
	}

	/**
	 * 
	 * @return the screen's width in portrait
	 */
	public static int screenWidthInPortraitOrientation() {
		// Swaps axes in landscape so the answer does not depend on the current orientation.
		synchronized (LOCK) {

			if (isPortrait()) {
				return screenWidth();
			}

			return screenHeigth();
		}
	}

	/**
	 * 
	 * @return the screen's width in landscape
	 */
	public static int screenWidthInLandscapeOrientation() {

		synchronized (LOCK) {
			if (isLandscape()) {
				return screenWidth();
			}

			return screenHeigth();
		}
	}

	/**
	 * @return the screen's height in portrait
	 */
	public static int screenHeigthInPortraitOrientation() {

		synchronized (LOCK) {

			if (isPortrait()) {
				return screenHeigth();
			}

			return screenWidth();
		}

	}

	/**
	 * @return the screen's height in landscape
	 */
	public static int screenHeigthInLandscapeOrientation() {

		synchronized (LOCK) {

			if (isLandscape()) {
				return screenHeigth();
			}

			return screenWidth();
		}
	}

	/**
	 * For testing purposes
	 * 
	 * @param config
	 *            the configuration to set
	 */
	public static void testOnlyPurposeSetConfiguration(final Configuration config) {

		synchronized (LOCK) {
			Validate.notNull(config, "config cannot be null");
			// Changes the shared Configuration in place, so every later call sees it.
			resources.getConfiguration().setTo(config);
		}

	}

	private static void validateState() {

		if (resources == null || display == null) {
			throw new IllegalStateException("call #init(Context) before requesting " + ScreenInfo.class.getSimpleName() + " operations");
		}

	}

	// Return {@code true} whether orientation is portrait
	public static boolean isPortrait(final Configuration cfg) {
		return cfg.orientation == Configuration.ORIENTATION_PORTRAIT;
	}

	public static boolean is(final int size) {
		// Only the size bits of screenLayout are compared. This does not call validateState, so
		// init must already have run.
		return (resources.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == size;
	}

	public static boolean isLarge() {
		return is(Configuration.SCREENLAYOUT_SIZE_LARGE);
	}

	public static boolean isNormal() {
		return is(Configuration.SCREENLAYOUT_SIZE_NORMAL);
	}

	public static boolean isSmall() {
		return is(Configuration.SCREENLAYOUT_SIZE_SMALL);
	}

	public static boolean isXLarge() {
		return is(4);
	}

	public static boolean isHD() {
		return resources.getDisplayMetrics().density >= 1.5;
	}

	public static int pixels(final int dp) {
		// Adding 0.5 rounds to the nearest pixel: 3 dp at density 1.5 is 4.5, plus 0.5 gives 5.
		return (int) (resources.getDisplayMetrics().density * dp + 0.5f);
	}

}
