package br.com.galvidor.atarde;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import br.com.galvidor.AppTestRunner;
import br.com.galvidor.reader.ReaderActivity;
import br.com.galvidor.reader.view.ContentPaginator;
import br.com.galvidor.shelves.view.TitledJournalView2;

import contentserver.ContentServer;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReadEditionTest {

	private static final File PAGES = new File("stubs/data/publisher-1/editions/101/pages");
	private ContentServer server;

	@Before
	public void startServer() {
		server = ContentServer.start(new File("stubs/data"));
	}

	@After
	public void stopServer() {
		if (server != null) {
			server.stop();
		}
	}

	@Test
	public void aFreeCoverDownloadsAndOpensOnItsFirstPageSetAndASwipeTurnsToTheSecond() throws Exception {
		final ReaderActivity reader = open(AppDriver.newsstand(), 101);
		final ContentPaginator paginator = (ContentPaginator) reader.findViewById(R.id.image);
		assertShows(reader, paginator, 10101, "1-10101.png");

		swipe(reader, 0.9f, 0.1f);
		assertShows(reader, paginator, 10102, "2-10102.png");
	}

	/** Taps the cover of the edition and starts the reader that it opens. */
	private static ReaderActivity open(Activity newsstand, long editionId) throws Exception {
		final TitledJournalView2[] cell = new TitledJournalView2[1];
		assertTrue(AppDriver.idleUntil(() -> (cell[0] = find(newsstand.getWindow().getDecorView(), editionId)) != null
				&& cell[0].findViewById(R.id.thumbnail).hasOnClickListeners(), 20000));
		cell[0].findViewById(R.id.thumbnail).performClick();
		return AppDriver.next(newsstand, ReaderActivity.class, 30000);
	}

	private static TitledJournalView2 find(View view, long editionId) {
		if (view instanceof TitledJournalView2 && ((TitledJournalView2) view).getJournal() != null
				&& ((TitledJournalView2) view).getJournal().id() == editionId) {
			return (TitledJournalView2) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			final TitledJournalView2 ret = find(((ViewGroup) view).getChildAt(i), editionId);
			if (ret != null) {
				return ret;
			}
		}
		return null;
	}

	/** The paginator stands on the page set and the screen's centre has the colour of its page image. */
	private static void assertShows(Activity reader, ContentPaginator paginator, long pageSetId, String page) throws Exception {
		final int colour = BitmapFactory.decodeFile(new File(PAGES, page).getPath()).getPixel(0, 0);
		AppDriver.idleUntil(() -> paginator.pageSet().id() == pageSetId && centre(reader) == colour, 30000);
		assertEquals(pageSetId, paginator.pageSet().id());
		assertEquals(Integer.toHexString(colour), Integer.toHexString(centre(reader)));
	}

	private static int centre(Activity activity) {
		final View root = activity.getWindow().getDecorView();
		final Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		return bitmap.getPixel(root.getWidth() / 2, root.getHeight() / 2);
	}

	/** A finger drawn across the page, from fromX to toX (fractions of the width), in 200 ms. */
	private static void swipe(Activity activity, float fromX, float toX) throws Exception {
		final View view = activity.findViewById(R.id.image);
		final float w = view.getWidth(), y = view.getHeight() / 2f;
		final long down = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX * w, y, 0));
		for (int i = 1; i <= 10; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(down, down + 20 * i, MotionEvent.ACTION_MOVE, (fromX + (toX - fromX) * i / 10) * w, y, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(down, down + 200, MotionEvent.ACTION_UP, toX * w, y, 0));
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}
}
