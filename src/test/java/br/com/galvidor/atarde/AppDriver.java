package br.com.galvidor.atarde;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import br.com.galvidor.commons.billing.BillingConsts;
import br.com.galvidor.commons.billing.PurchaseDatabase;
import br.com.galvidor.reader.ReaderActivity;
import br.com.galvidor.reader.content.grabber.SunflowerCatcherFactory;
import br.com.galvidor.reader.content.integrator.BookmarkManager;
import br.com.galvidor.reader.integrator.AnnotationStore;
import br.com.galvidor.shelves.activity.DefaultCactusLoginActivity;
import br.com.galvidor.shelves.content.LockedContent;
import br.com.galvidor.shelves.view.TitledJournalView2;

import com.android.vending.billing.MarketBillingService;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Does the host's part for the app: starts the launcher that the manifest names, lets the main looper
 * run, and starts each activity that the app starts.
 */
final class AppDriver {

	/** The market's billing service of this test's device (a stand-in). */
	static MarketBillingService market;
	private static Class<? extends Activity> newsstandAs;

	private AppDriver() {
	}

	/** The app's main launcher entry, the splash (the scrollable newsstand has the second). */
	static Activity launch() throws Exception {
		newsstandAs = NewsstandActivity.class;
		return launch(SplashScreenActivity.class);
	}

	/**
	 * Starts the manifest's launcher entry of that activity, as the device's launcher does with its
	 * icon.
	 */
	static <T extends Activity> T launch(Class<T> type) throws Exception {
		final Context context = newProcess();
		final Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
		for (ResolveInfo entry : context.getPackageManager().queryIntentActivities(main, 0)) {
			if (entry.activityInfo.name.equals(type.getName())) {
				return type.cast(start(new Intent(main).setClassName(context, entry.activityInfo.name)));
			}
		}
		throw new AssertionError("no launcher entry for " + type.getSimpleName());
	}

	private static Context newProcess() throws Exception {
		// A new process, as on a device: the app's own singletons of an earlier test are dropped (its
		// Registry was emptied before the application started, by AppTestRunner).
		for (Class<?> type : new Class<?>[] { AnnotationStore.class, BookmarkManager.class, PurchaseDatabase.class }) {
			final Field instance = type.getDeclaredField("instance");
			instance.setAccessible(true);
			instance.set(null, null);
		}
		// and the rich packs that the reader grabbed (a memo of their folders, gone with the earlier test's storage)
		SunflowerCatcherFactory.destroy();
		final Context context = RuntimeEnvironment.getApplication();
		// The device's storage, at a path of letters as on a device (the shelf's file index looks for
		// the publisher id's name in paths), with 2 GB free (the reader downloads only with 100 MB).
		final StringBuilder storage = new StringBuilder("/tmp/sdcard-");
		new Random().ints(16, 'a', 'z' + 1).forEach(c -> storage.append((char) c));
		ShadowEnvironment.setExternalStorageDirectory(Files.createDirectories(Paths.get(storage.toString())));
		ShadowEnvironment.setExternalStoragePublicDirectory(Paths.get(storage.toString()));
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 19, 1 << 19, 1 << 19);
		// The device's market, bound where the app asks for its billing service (once per device).
		final Intent billing = new Intent(BillingConsts.MARKET_BILLING_SERVICE_ACTION).setPackage(BillingConsts.MARKET_PACKAGE);
		if (context.getPackageManager().resolveService(billing, 0) == null) {
			final ResolveInfo info = new ResolveInfo();
			info.serviceInfo = new ServiceInfo();
			info.serviceInfo.packageName = BillingConsts.MARKET_PACKAGE;
			info.serviceInfo.name = MarketBillingService.class.getName();
			shadowOf(context.getPackageManager()).addResolveInfoForIntent(billing, info);
			market = new MarketBillingService(context);
			shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(billing,
					new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name), market);
		}
		return context;
	}

	/**
	 * Waits until the activity starts another one, then starts that one.
	 */
	static Activity next(Activity from, long timeoutMillis) throws Exception {
		final Intent[] started = new Intent[1];
		idleUntil(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null, timeoutMillis);
		if (started[0] == null) {
			throw new AssertionError(from.getClass().getSimpleName() + " started no activity");
		}
		return start(started[0]);
	}

	/**
	 * Goes from the launcher to the newsstand.
	 */
	static NewsstandActivity newsstand() throws Exception {
		return newsstand(NewsstandActivity.class);
	}

	/**
	 * Goes from the launcher to the newsstand, started as the given subclass of it (a test's own).
	 */
	static NewsstandActivity newsstand(Class<? extends NewsstandActivity> as) throws Exception {
		Activity screen = launch();
		newsstandAs = as;
		while (!(screen instanceof NewsstandActivity)) {
			screen = next(screen, 15000);
		}
		return (NewsstandActivity) screen;
	}

	/**
	 * Waits until the activity starts one of the given class, passing over the others it starts
	 * meanwhile (a loading screen), then starts that one.
	 */
	static <T extends Activity> T next(Activity from, Class<T> type, long timeoutMillis) throws Exception {
		final Intent[] started = new Intent[1];
		idleUntil(() -> {
			for (Intent i; (i = shadowOf(from).getNextStartedActivity()) != null;) {
				if (i.getComponent().getClassName().equals(type.getName())) {
					started[0] = i;
					return true;
				}
			}
			return false;
		}, timeoutMillis);
		if (started[0] == null) {
			throw new AssertionError(from.getClass().getSimpleName() + " started no " + type.getSimpleName());
		}
		return type.cast(start(started[0]));
	}

	@SuppressWarnings("unchecked")
	private static Activity start(Intent intent) throws Exception {
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		type = type == NewsstandActivity.class ? newsstandAs : type;
		final ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
		CONTROLLERS.put(controller.get(), controller);
		return controller.get();
	}

	private static final Map<Activity, ActivityController<? extends Activity>> CONTROLLERS = new WeakHashMap<Activity, ActivityController<? extends Activity>>();

	/** The activity comes back to the front, as when the one above it closes. */
	static void resume(Activity activity) {
		CONTROLLERS.get(activity).pause().resume();
	}

	/** The activity is made anew, as when the device turns. */
	static Activity recreate(Activity activity) {
		final ActivityController<? extends Activity> controller = CONTROLLERS.get(activity).recreate();
		CONTROLLERS.put(controller.get(), controller);
		return controller.get();
	}

	/** The activity comes back after it was hidden, as when the user returns to the app. */
	static void restart(Activity activity) {
		CONTROLLERS.get(activity).pause().stop().restart().start().resume();
	}

	static boolean idleUntil(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
		final long end = System.currentTimeMillis() + timeoutMillis;
		while (true) {
			// The main looper's clock goes on with the real one, so delayed messages come too.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (condition.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			Thread.sleep(50);
		}
	}

	/** Taps Login on the newsstand's bar and signs in on the login screen. */
	static DefaultCactusLoginActivity login(Activity newsstand, String email, String password) throws Exception {
		final TextView button = (TextView) newsstand.findViewById(R.id.loginButton);
		button.performClick();
		final DefaultCactusLoginActivity login = next(newsstand, DefaultCactusLoginActivity.class, 5000);
		((TextView) login.findViewById(R.id.username_valor)).setText(email);
		((TextView) login.findViewById(R.id.password_valor)).setText(password);
		login.findViewById(R.id.confirm_valor).performClick();
		return login;
	}

	/** A sign-in that the server accepts, its result handed to the newsstand. */
	static void signIn(Activity newsstand, String email, String password) throws Exception {
		final DefaultCactusLoginActivity login = login(newsstand, email, password);
		assertTrue(idleUntil(login::isFinishing, 20000));
		shadowOf(newsstand).receiveResult(login.getIntent(), shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
		assertTrue(LockedContent.newInstance().isContentUnlocked());
	}

	/** Taps the cover of the edition and starts the reader that it opens. */
	static ReaderActivity open(Activity newsstand, long editionId) throws Exception {
		final TitledJournalView2[] cell = new TitledJournalView2[1];
		assertTrue(idleUntil(() -> (cell[0] = cover(newsstand.getWindow().getDecorView(), editionId)) != null
				&& cell[0].findViewById(R.id.thumbnail).hasOnClickListeners(), 20000));
		cell[0].findViewById(R.id.thumbnail).performClick();
		return next(newsstand, ReaderActivity.class, 30000);
	}

	/** The shelf cell of the edition, or null. */
	static TitledJournalView2 cover(View view, long editionId) {
		for (TitledJournalView2 cell : all(view, TitledJournalView2.class, new ArrayList<TitledJournalView2>())) {
			if (cell.getJournal() != null && cell.getJournal().id() == editionId) {
				return cell;
			}
		}
		return null;
	}

	/** The views of the type in the tree, each before its children. */
	static <T extends View> List<T> all(View view, Class<T> type, List<T> found) {
		if (type.isInstance(view)) {
			found.add(type.cast(view));
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			all(((ViewGroup) view).getChildAt(i), type, found);
		}
		return found;
	}

	/** The first view of the type in the tree, or null. */
	static <T extends View> T find(View view, Class<T> type) {
		final List<T> found = all(view, type, new ArrayList<T>());
		return found.isEmpty() ? null : found.get(0);
	}

	/** A finger drawn across the page, from fromX to toX (fractions of the width), in the given time. */
	static void swipe(Activity activity, float fromX, float toX, long millis) throws Exception {
		final View view = activity.findViewById(R.id.image);
		final float w = view.getWidth(), y = view.getHeight() / 2f;
		final long down = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX * w, y, 0));
		for (int i = 1; i <= 10; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(down, down + millis * i / 10, MotionEvent.ACTION_MOVE, (fromX + (toX - fromX) * i / 10) * w, y, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(down, down + millis, MotionEvent.ACTION_UP, toX * w, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String texts(Activity activity) {
		final StringBuilder sb = new StringBuilder();
		texts(activity.getWindow().getDecorView(), sb);
		return sb.toString();
	}

	private static void texts(View view, StringBuilder sb) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			sb.append(sb.length() == 0 ? "" : " | ").append(((TextView) view).getText());
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			texts(((ViewGroup) view).getChildAt(i), sb);
		}
	}

	/** Where the activity's window shows the colour (each channel within 3): the bounds of its pixels, or null. */
	static Rect area(Activity activity, int colour) {
		final Bitmap bitmap = drawn(activity);
		final Rect ret = new Rect();
		for (int y = 0; y < bitmap.getHeight(); y++) {
			for (int x = 0; x < bitmap.getWidth(); x++) {
				final int p = bitmap.getPixel(x, y);
				if (Math.abs(Color.red(p) - Color.red(colour)) <= 3 && Math.abs(Color.green(p) - Color.green(colour)) <= 3
						&& Math.abs(Color.blue(p) - Color.blue(colour)) <= 3) {
					ret.union(x, y, x + 1, y + 1);
				}
			}
		}
		return ret.isEmpty() ? null : ret;
	}

	/** Whether the view shows its whole text: all its lines within its height and all of it in its window. */
	static boolean whole(TextView view) {
		final Rect shown = new Rect();
		return view.getGlobalVisibleRect(shown) && shown.width() == view.getWidth() && shown.height() == view.getHeight()
				&& view.getLayout().getHeight() <= view.getHeight() - view.getTotalPaddingTop() - view.getTotalPaddingBottom();
	}

	/** What the activity's window shows, drawn into a bitmap. */
	static Bitmap drawn(Activity activity) {
		final View root = activity.getWindow().getDecorView();
		final Bitmap ret = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(ret));
		return ret;
	}

	static File screenshot(Activity activity, String name) throws Exception {
		final Bitmap bitmap = drawn(activity);
		final File file = new File("target/screens/" + name + ".png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}
}
