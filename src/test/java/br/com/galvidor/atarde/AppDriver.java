package br.com.galvidor.atarde;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Does the host's part for the app: starts the launcher that the manifest names, lets the main looper
 * run, and starts each activity that the app starts.
 */
final class AppDriver {

	private AppDriver() {
	}

	static Activity launch() throws Exception {
		final Context context = RuntimeEnvironment.getApplication();
		// The device's storage: 2 GB free (the reader downloads only with 100 MB or more).
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 19, 1 << 19, 1 << 19);
		return start(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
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
		Activity screen = launch();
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
		final Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	static boolean idleUntil(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
		final long end = System.currentTimeMillis() + timeoutMillis;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			Thread.sleep(50);
		}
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

	static File screenshot(Activity activity, String name) throws Exception {
		final View root = activity.getWindow().getDecorView();
		final Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		final File file = new File("target/screens/" + name + ".png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}
}
