/*
 * Starts a content server over the stub data, opens edition 104 from the newsstand in the reader,
 * and checks each rich element on its own page set. Each test calls show() to move the paginator
 * to a page set and wait until it is drawn. It then reads colours from a bitmap of the whole
 * reader window, using colourAt(), or sends synthetic touches with drag(). The last test skips the
 * screen and builds a RichPage and a ViewInflater directly.
 */
package br.com.galvidor.atarde;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;
import android.widget.EditText;

import br.com.galvidor.AppTestRunner;
import br.com.galvidor.reader.ReaderActivity;
import br.com.galvidor.reader.view.ContentPaginator;
import br.com.galvidor.renderer.model.RichPage;
import br.com.galvidor.renderer.model.Sub;
import br.com.galvidor.renderer.view.RichPageView;
import br.com.galvidor.renderer.view.RichPageViewer;
import br.com.galvidor.renderer.view.SimpleImage360View;
import br.com.galvidor.renderer.view.StaticVideoView;
import br.com.galvidor.renderer.view.VideoFullScreenActivity;
import br.com.galvidor.renderer.view.ViewContainer;
import br.com.galvidor.renderer.view.scroll.ScrollViewHorizontal;
import br.com.galvidor.renderer.view.infl.ViewInflater;
import br.com.galvidor.renderer.view.scroll.ScrollViewVertical;

import contentserver.ContentServer;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

/** The rich elements of the interactive edition (104), a page set for each family, from the launcher. */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RichElementsTest {

	/**
	 * Holds the page images named "1-<pageSetId>.png". show() decodes one of them to learn the
	 * colour the screen must reach.
	 */
	private static final File PAGES = new File("stubs/data/publisher-1/editions/104/pages");
	private ContentServer server;
	private Activity newsstand;
	private ReaderActivity reader;
	private ContentPaginator paginator;

	@Before
	public void openEdition() throws Exception {
		// The server starts before the newsstand so the app's first requests find it. stopServer
		// stops it after each test.
		server = ContentServer.start(new File("stubs/data"));
		newsstand = AppDriver.newsstand();
		reader = AppDriver.open(newsstand, 104);
		paginator = (ContentPaginator) reader.findViewById(R.id.image);
		// the edition's first page set is built: the reader can move
		assertTrue(AppDriver.idleUntil(() -> paginator.getChildCount() > 0
				&& ReadEditionTest.scroller(ReadEditionTest.current(paginator)) != null, 30000));
	}

	@After
	public void stopServer() throws Exception {
		try {
			// Waiting for the reader to settle runs inside try, so the server still stops if that
			// wait throws.
			ReadEditionTest.settled();
		} finally {
			server.stop();
		}
	}

	/**
	 * Goes to the page set and waits until its page shows, its image's colour at the screen's left
	 * edge, and stays (the reader builds it again once the user's pins come).
	 */
	private View show(long pageSetId) throws Exception {
		paginator.moveTo(pageSetId);
		// The expected colour is the image file's pixel (0, 0). The wait compares it with the
		// screen at 5 pixels from the paginator's left edge and half its height, so those two
		// points must share a colour.
		final int colour = BitmapFactory.decodeFile(new File(PAGES, "1-" + pageSetId + ".png").getPath()).getPixel(0, 0);
		// All three conditions must hold in the same poll, within 60 seconds. Otherwise a page
		// that was shown and then rebuilt could pass too early.
		assertTrue(AppDriver.idleUntil(() -> paginator.pageSet().id() == pageSetId
				&& ReadEditionTest.scroller(ReadEditionTest.current(paginator)) != null && colourAt(paginator, 5) == colour, 60000));
		// A second settle after the colour check, so the returned view is the page that stays and
		// not one about to be replaced.
		ReadEditionTest.settled(paginator);
		return ReadEditionTest.current(paginator);
	}

	/** The colour on screen at x in the view, halfway down. */
	private int colourAt(View view, int x) {
		// The window is drawn again on every call, so repeated polls see the current state. The
		// pixel is the view's window position plus x, at half its height. For example, a view at
		// (0, 120) with height 400 and x = 5 reads pixel (5, 320).
		final Bitmap bitmap = AppDriver.drawn(reader);
		final int[] at = new int[2];
		view.getLocationInWindow(at);
		return bitmap.getPixel(at[0] + x, at[1] + view.getHeight() / 2);
	}

	private int colourAt(View view) {
		// Samples the view's centre.
		return colourAt(view, view.getWidth() / 2);
	}

	/** A finger drawn across the view, by dx and dy from its centre. */
	private static void drag(View view, float dx, float dy) {
		// The gesture starts at the view's centre.
		final float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
		final long down = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 10; i++) {
			// Ten moves, 20 ms apart, each a tenth further along. With dx = -600, move 3 is at x -
			// 180 and time down + 60. The up event comes at 200 ms with the full offset.
			view.dispatchTouchEvent(MotionEvent.obtain(down, down + 20 * i, MotionEvent.ACTION_MOVE, x + dx * i / 10, y + dy * i / 10, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(down, down + 200, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
		// Runs the main looper's pending work, so scrolls and redraws triggered by the gesture
		// happen before the caller checks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void theHdTilesShowWhenThePageZooms() throws Exception {
		show(10402);
		// A double tap at the middle of the width. The centre pixel must then turn to rgb(0, 160,
		// 0) within 15 seconds.
		ReadEditionTest.doubleTap(reader, paginator.getWidth() / 2);
		assertTrue(AppDriver.idleUntil(() -> ReadEditionTest.centre(reader) == Color.rgb(0, 160, 0), 15000));
	}

	@Test
	public void aGroupShowsItsImagesAndTheSlideshowsTurnAcrossAndDown() throws Exception {
		final View page = show(10403);
		final ScrollViewHorizontal across = AppDriver.find(page, ScrollViewHorizontal.class);
		// the page's image, the group, then the two slideshows
		final ViewGroup group = (ViewGroup) ((ViewGroup) across.getParent()).getChildAt(1);
		assertEquals(Color.rgb(200, 0, 0), colourAt(group.getChildAt(0)));
		assertEquals(Color.rgb(0, 0, 200), colourAt(group.getChildAt(1)));

		// each slideshow's offset lies past its end, so it opens on its last slide
		assertTrue(AppDriver.idleUntil(() -> colourAt(across) == Color.rgb(128, 0, 255) && across.getScrollX() == across.getWidth(), 5000));
		// Drags left then right by 60% of the width each, ending back where it started.
		drag(across, -across.getWidth() * 0.6f, 0);
		drag(across, across.getWidth() * 0.6f, 0);
		// the slide scrolls back as the screen draws, and stays where the finger took it
		assertTrue(AppDriver.idleUntil(() -> colourAt(across) == Color.rgb(255, 128, 0) && across.getScrollX() == 0, 5000));

		final ScrollViewVertical down = AppDriver.find(page, ScrollViewVertical.class);
		assertEquals(Color.rgb(128, 128, 0), colourAt(down));
		// The vertical slideshow gets the same round trip, with 90% of its height.
		drag(down, 0, -down.getHeight() * 0.9f);
		drag(down, 0, down.getHeight() * 0.9f);
		assertTrue(AppDriver.idleUntil(() -> colourAt(down) == Color.rgb(0, 128, 128) && down.getScrollY() == 0, 5000));
		// After a further second of looper time, both offsets must still be 0, so nothing scrolls
		// back on its own.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(0, across.getScrollX());
		assertEquals(0, down.getScrollY());
	}

	@Test
	public void theVideoPlaysInItsPlaceAndGoesOnFromWhereTheFullScreenLeftIt() throws Exception {
		final StaticVideoView video = AppDriver.find(show(10404), StaticVideoView.class);
		// the device's player has the video ready
		shadowOf(video.video()).setDuration(3000);
		shadowOf(video.video()).getOnPreparedListener().onPrepared(null);
		assertTrue(video.path().endsWith("/ps_10404/video/clip.mp4"));
		assertTrue(AppDriver.idleUntil(video::isPlaying, 5000));

		// Pressing full screen pauses the inline video before the full-screen activity appears.
		video.findViewById(R.id.fullscreen).performClick();
		assertFalse(video.isPlaying());
		final VideoFullScreenActivity full = AppDriver.next(reader, VideoFullScreenActivity.class, 5000);
		final StaticVideoView fullVideo = AppDriver.find(full.getWindow().getDecorView(), StaticVideoView.class);
		assertEquals(video.path(), fullVideo.path());
		// The position set in full screen, 1500 ms, must come back to the inline player.
		fullVideo.video().seekTo(1500);
		full.onBackPressed();
		// The full-screen activity's result is handed back to the reader by hand through its
		// shadow.
		shadowOf(reader).receiveResult(full.getIntent(), shadowOf(full).getResultCode(), shadowOf(full).getResultIntent());
		assertEquals(1500, video.video().getCurrentPosition());
		assertTrue(video.isPlaying());
		// Play acts as a toggle here: on a playing video it pauses.
		video.findViewById(R.id.play).performClick();
		assertFalse(video.isPlaying());
	}

	@Test
	public void theWebViewsLoadThePacksPageAndTheServersAddress() throws Exception {
		// Gathers every WebView on the page, in the order the search finds them.
		final List<WebView> webs = AppDriver.all(show(10405), WebView.class, new ArrayList<WebView>());
		assertEquals(2, webs.size());
		// The first view must load a local file inside the page set's pack. The message shows the
		// actual URL if it does not.
		assertTrue(shadowOf(webs.get(0)).getLastLoadedUrl(), shadowOf(webs.get(0)).getLastLoadedUrl().matches("file:///.*/ps_10405/html/index.html"));
		assertEquals("https://content-api.example/api/edition/104/thumb/10405.png", shadowOf(webs.get(1)).getLastLoadedUrl());
	}

	@Test
	public void aDynamicShowsThePageOfItsTargetInItsPlace() throws Exception {
		// The RichPageViewer is looked up inside the ViewContainer, not directly in the page.
		final RichPageViewer dynamic = AppDriver.find(AppDriver.find(show(10406), ViewContainer.class), RichPageViewer.class);
		assertTrue(AppDriver.idleUntil(() -> colourAt(dynamic) == Color.rgb(160, 40, 90), 10000));
	}

	@Test
	public void aDragTurnsThe360Image() throws Exception {
		final SimpleImage360View image = AppDriver.find(show(10407), SimpleImage360View.class);
		assertTrue(AppDriver.idleUntil(() -> colourAt(image) == Color.RED, 10000));
		// a finger to the left: the down steps a frame back, the tracker takes its direction past its
		// resistance, then each move turns a frame on
		final float x = image.getWidth() / 2f, y = image.getHeight() / 2f;
		final long down = SystemClock.uptimeMillis();
		// The down alone already steps a frame back, from red to blue.
		image.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		assertEquals(Color.BLUE, colourAt(image));
		for (int i = 0; i < 3; i++) {
			// Three moves at x - 60, x - 70 and x - 80, at 0, 50 and 100 ms.
			image.dispatchTouchEvent(MotionEvent.obtain(down, down + 50 * i, MotionEvent.ACTION_MOVE, x - 60 - 10 * i, y, 0));
		}
		assertEquals(Color.GREEN, colourAt(image));
	}

	@Test
	public void theTextBoxKeepsItsTextWhenItsPageComesBackAndThePdfHasItsPlace() throws Exception {
		final View page = show(10408);
		final EditText text = AppDriver.find(page, EditText.class);
		text.requestFocus();
		text.setText("Minha resposta");
		// Leaving for another page set and coming back builds a new EditText, yet it must hold the
		// typed text.
		show(10402);
		final EditText again = AppDriver.find(show(10408), EditText.class);
		assertTrue(again != text);
		assertEquals("Minha resposta", again.getText().toString());
		// the PDF: an empty layout in its place, below the text box
		final View pdf = ((ViewGroup) text.getParent().getParent()).getChildAt(2);
		assertEquals(AbsoluteLayout.class, pdf.getClass());
		assertEquals(0, ((ViewGroup) pdf).getChildCount());
		assertEquals(text.getWidth(), pdf.getWidth());
	}

	@Test
	public void aSubSizedByItsAspectRatioEndsBelowItsOwnTop() {
		final RichPage page = new RichPage();
		// The page gets an absolute path before the inflater is built.
		page.setPath(new File("target").getAbsolutePath());
		final Sub parent = new Sub(), sub = new Sub();
		// The parent is 400 wide and 800 high. The sub asks for top 25%, width 50%, height "1x"
		// and aspect ratio 2.
		parent.setRect("0,0,400,800");
		sub.setRect("0,25%,50%,1x");
		sub.setAspectRatio("2");
		parent.add(sub);
		final ViewInflater inflater = new ViewInflater(new RichPageView(reader, page), page);
		// The parent's rect is generated before the sub's.
		inflater.generateRect(parent);
		// The expected rect matches 25% of 800 for the top (200), 50% of 400 for the width (200),
		// and 200 / 2 = 100 for the height, giving a bottom of 300.
		assertEquals(new RectF(0, 200, 200, 300), inflater.generateRect(sub));
	}
}
