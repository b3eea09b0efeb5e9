/*
 * Runs end-to-end reading of edition 101 and holds the helpers that the other reader tests call
 * statically. A page counts as shown when the paginator stands on the expected page set, its
 * zooming scroll view exists, and the pixel at the centre of the drawn screen has the colour of
 * that page's image file. Gestures are built as MotionEvents sent to the paginator view, with the
 * main looper's clock moved on between them, so timing decides whether a gesture is a tap, a
 * double tap or a long press. settled waits for the AsyncTask pool and the main looper, and every
 * @After calls it before stopping the server.
 */
package br.com.galvidor.atarde;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import br.com.galvidor.AppTestRunner;
import br.com.galvidor.reader.ReaderActivity;
import br.com.galvidor.reader.view.ContentPaginator;
import br.com.galvidor.renderer.view.scroll.Scroller;

import contentserver.ContentServer;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReadEditionTest {

	/**
	 * The page images of edition 101 on disk, from which assertShows takes the expected colour.
	 */
	private static final File PAGES = new File("stubs/data/publisher-1/editions/101/pages");
	private ContentServer server;

	@Before
	public void startServer() {
		server = ContentServer.start(new File("stubs/data"));
	}

	/** The app's tasks end in the test that started them, while the server is there. */
	@After
	public void stopServer() throws Exception {
		try {
			settled();
		} finally {
			// The offline test stops the server itself and sets the field to null.
			if (server != null) {
				server.stop();
			}
		}
	}

	@Test
	public void aFreeCoverDownloadsAndOpensOnItsFirstPageSetAndASwipeTurnsToTheSecond() throws Exception {
		final ReaderActivity reader = AppDriver.open(AppDriver.newsstand(), 101);
		final ContentPaginator paginator = (ContentPaginator) reader.findViewById(R.id.image);
		assertShows(reader, paginator, 10101, "1-10101.png");

		// A swipe from 0.9 to 0.1 turns to page set 10102, and the shorter one from 0.6 to 0.4
		// turns to 10103.
		AppDriver.swipe(reader, 0.9f, 0.1f, 200);
		assertShows(reader, paginator, 10102, "2-10102.png");
		AppDriver.swipe(reader, 0.6f, 0.4f, 40);
		assertShows(reader, paginator, 10103, "2-10103.png");
		// A tap near the left edge turns back one page set, and a tap near the right edge turns
		// forward one.
		tap(reader, 10);
		assertShows(reader, paginator, 10102, "2-10102.png");
		tap(reader, paginator.getWidth() - 10);
		assertShows(reader, paginator, 10103, "2-10103.png");
	}

	@Test
	public void aTapInTheMiddleShowsTheBarsAndASecondHidesThem() throws Exception {
		final ReaderActivity reader = AppDriver.open(AppDriver.newsstand(), 101);
		// The first child of the bottom bar starts out GONE when the reader opens.
		final View bar = ((ViewGroup) reader.findViewById(R.id.bottomBar)).getChildAt(0);
		assertEquals(View.GONE, bar.getVisibility());
		tap(reader, reader.findViewById(R.id.image).getWidth() / 2);
		assertEquals(View.VISIBLE, bar.getVisibility());
		assertTrue(reader.findViewById(R.id.r_sections).isShown());
		tap(reader, reader.findViewById(R.id.image).getWidth() / 2);
		assertEquals(View.GONE, bar.getVisibility());
	}

	@Test
	public void aDoubleTapZoomsThePageInAndOutAndAPinchZoomsItIn() throws Exception {
		final ReaderActivity reader = AppDriver.open(AppDriver.newsstand(), 101);
		final ContentPaginator paginator = (ContentPaginator) reader.findViewById(R.id.image);
		assertShows(reader, paginator, 10101, "1-10101.png");
		settled(paginator);
		// The first child of the current page's scroll view, whose width grows with the zoom.
		final View page = scroller(current(paginator)).getChildAt(0);
		final int width = page.getWidth();

		doubleTap(reader, width / 2);
		// to the rich pack's maxZoom
		assertTrue(AppDriver.idleUntil(() -> page.getWidth() == 3 * width, 15000));
		doubleTap(reader, width / 2);
		// Zooming back out may round, so a difference of 2 pixels is allowed.
		assertTrue(AppDriver.idleUntil(() -> Math.abs(page.getWidth() - width) <= 2, 15000));
		// the zoom's animation ends
		AppDriver.idleUntil(() -> false, 1000);

		// The fingers move from 100 to 400 pixels apart, which widens the page.
		pinch(reader, 100, 400);
		assertTrue(AppDriver.idleUntil(() -> page.getWidth() > width, 15000));
	}

	@Test
	public void backOnTheShelfTheCoverShowsTheEditionDownloadedAndItOpensAgainOffline() throws Exception {
		final Activity newsstand = AppDriver.newsstand();
		final ReaderActivity reader = AppDriver.open(newsstand, 101);
		assertShows(reader, (ContentPaginator) reader.findViewById(R.id.image), 10101, "1-10101.png");
		reader.onBackPressed();
		// Back finishes the reader, whose result is then handed to the launcher.
		assertTrue(reader.isFinishing());
		shadowOf(newsstand).receiveResult(reader.getIntent(), shadowOf(reader).getResultCode(), shadowOf(reader).getResultIntent());

		server.stop();
		// Setting the field to null keeps stopServer from stopping the server a second time.
		server = null;
		// No active network, so the launcher sees the device as offline.
		shadowOf((ConnectivityManager) newsstand.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		final ImageView[] cover = new ImageView[1];
		// The wait ends when the cover's thumbnail has alpha 150 and takes clicks; the array keeps
		// the view found between the two checks.
		assertTrue(AppDriver.idleUntil(() -> (cover[0] = (ImageView) AppDriver.cover(newsstand.getWindow().getDecorView(), 101)
				.findViewById(R.id.thumbnail)).getImageAlpha() == 150 && cover[0].hasOnClickListeners(), 20000));
		final ReaderActivity again = AppDriver.open(newsstand, 101);
		// With no server and no network, the edition opens from what was saved on the device.
		assertShows(again, (ContentPaginator) again.findViewById(R.id.image), 10101, "1-10101.png");
	}

	/**
	 * The paginator stands on the page set, whose rich page is built, and the screen's centre has the
	 * colour of its page image.
	 */
	static void assertShows(Activity reader, ContentPaginator paginator, long pageSetId, String page) throws Exception {
		// The expected colour is the image's top-left pixel, compared with the screen's centre, so
		// the check holds only where the stub page has that colour at both points.
		final int colour = BitmapFactory.decodeFile(new File(PAGES, page).getPath()).getPixel(0, 0);
		// The result of the wait is ignored so that the assertions below report which part failed;
		// the colours are compared as hex strings.
		AppDriver.idleUntil(() -> paginator.pageSet().id() == pageSetId && scroller(current(paginator)) != null
				&& centre(reader) == colour, 30000);
		assertEquals(pageSetId, paginator.pageSet().id());
		assertTrue(scroller(current(paginator)) != null);
		assertEquals(Integer.toHexString(colour), Integer.toHexString(centre(reader)));
	}

	/**
	 * Waits until the reader's tasks are done and the page is built: the reader builds it again once
	 * its task has asked the server for the user's pins.
	 */
	static void settled(ContentPaginator paginator) throws Exception {
		settled();
		assertTrue(AppDriver.idleUntil(() -> scroller(current(paginator)) != null, 30000));
	}

	/**
	 * Waits until the app's tasks are done and their results handed on, so that none runs on into
	 * the next test. A task's result reaches the main looper before the task leaves the pool, so no
	 * task and an idle main looper, in that order, leave nothing to come.
	 */
	static void settled() throws Exception {
		// AsyncTask's shared pool, whose active and queued counts show whether any of the app's
		// tasks remain.
		final ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		final BooleanSupplier noTask = () -> tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty();
		// No task is checked both before and after the looper's idle state, in line with the order
		// explained above; the wait gives up after 30 s.
		assertTrue("the app's tasks go on and on", AppDriver.idleUntil(() -> noTask.getAsBoolean()
				&& shadowOf(Looper.getMainLooper()).isIdle() && noTask.getAsBoolean(), 30000));
	}

	static View current(ContentPaginator paginator) {
		// The paginator's first child holds one view for each page set, indexed by currentIndex.
		return ((ViewGroup) paginator.getChildAt(0)).getChildAt(paginator.currentIndex());
	}

	static int centre(Activity activity) {
		final Bitmap bitmap = AppDriver.drawn(activity);
		// On a 480 by 800 drawing this reads the pixel at 240, 400.
		return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
	}

	/** The scroll view of the page on screen, the one that zooms. */
	static Scroller scroller(View view) {
		// The same depth-first search as the pin finder: the first shown Scroller, or null.
		if (view instanceof Scroller && view.isShown()) {
			return (Scroller) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			final Scroller ret = scroller(((ViewGroup) view).getChildAt(i));
			if (ret != null) {
				return ret;
			}
		}
		return null;
	}

	/** A short touch at x, halfway down the page; the clock then passes the double-tap time. */
	static void tap(Activity activity, float x) {
		touch(activity, x);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
	}

	/**
	 * The two touches start 150 ms apart, the 50 ms hold plus the 100 ms idle, close enough to
	 * count as a double tap; no idle follows, so callers wait for the zoom themselves.
	 */
	static void doubleTap(Activity activity, float x) {
		touch(activity, x);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		touch(activity, x);
	}

	private static void touch(Activity activity, float x) {
		final View view = activity.findViewById(R.id.image);
		final long down = SystemClock.uptimeMillis();
		// The DOWN and UP share the same down time and point, halfway down the view, 50 ms apart.
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, view.getHeight() / 2f, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		view.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, view.getHeight() / 2f, 0));
	}

	/** Two fingers around the centre moving apart, from span to span apart. */
	private static void pinch(Activity activity, float fromSpan, float toSpan) {
		final View view = activity.findViewById(R.id.image);
		final float cx = view.getWidth() / 2f, cy = view.getHeight() / 2f;
		final long down = SystemClock.uptimeMillis();
		// One finger goes down first, then a second finger as pointer index 1, 10 ms later.
		view.dispatchTouchEvent(fingers(down, 0, MotionEvent.ACTION_DOWN, 1, cx, cy, fromSpan));
		// The pointer index is shifted into the action's high bits, as MotionEvent's POINTER_DOWN
		// and POINTER_UP expect.
		view.dispatchTouchEvent(fingers(down, 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, cx, cy, fromSpan));
		for (int i = 1; i <= 10; i++) {
			// Ten moves 20 ms apart widen the span in even steps: with 100 to 400, step 5 sends
			// 100 + 300 * 5 / 10 = 250.
			view.dispatchTouchEvent(fingers(down, 10 + 20 * i, MotionEvent.ACTION_MOVE, 2, cx, cy, fromSpan + (toSpan - fromSpan) * i / 10));
		}
		view.dispatchTouchEvent(fingers(down, 230, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, cx, cy, toSpan));
		view.dispatchTouchEvent(fingers(down, 240, MotionEvent.ACTION_UP, 1, cx, cy, toSpan));
		// Runs what the gesture posted, such as the zoom's layout.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static MotionEvent fingers(long down, long after, int action, int count, float cx, float cy, float span) {
		final MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		final MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			// The fingers sit span/2 to either side of the centre, so they are span apart; for cx
			// 240 and span 100 they are at 190 and 290, and a count of 1 sends only the left
			// finger.
			coords[i].x = cx + (i == 0 ? -span : span) / 2;
			coords[i].y = cy;
			coords[i].pressure = 1;
			coords[i].size = 1;
		}
		// No meta state, buttons, device, edge flags, source or flags, with a precision of 1 on
		// both axes.
		return MotionEvent.obtain(down, down + after, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}
}
