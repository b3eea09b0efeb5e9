package br.com.galvidor.atarde;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.VideoView;

import br.com.galvidor.AppTestRunner;
import br.com.galvidor.reader.ReaderActivity;
import br.com.galvidor.reader.view.ContentPaginator;
import br.com.galvidor.renderer.view.RichPageView;

import contentserver.ContentServer;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The taps of edition 104's page Toques (2-10420.xml), from the launcher. The page (768 x 1024) has a
 * hot area of 384 x 256 per tap, in two columns: Event, Link; ShareEmail, Video; Dynamic, delayed
 * Dynamics; its popups show in the bottom row and the top left cell. Each tap is made away from the
 * reader's hot corners (the 100 pixels at each side, which also turn the page).
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RichTapsTest {

	private static final String PAGES = "../../104/pages/";
	private static final int PAGE = Color.rgb(0xC8, 0xE6, 0xE0), JANELA = Color.rgb(0x1E, 0x50, 0xC8), AVISO = Color.rgb(0x8C, 0x3C, 0xB4);
	private ContentServer server;
	private ReaderActivity reader;
	private ContentPaginator paginator;

	@Before
	public void openTheTapsPage() throws Exception {
		server = ContentServer.start(new File("stubs/data"));
		reader = AppDriver.open(AppDriver.newsstand(), 104);
		paginator = (ContentPaginator) reader.findViewById(R.id.image);
		ReadEditionTest.assertShows(reader, paginator, 10401, PAGES + "1-10401.png");
		// the reader builds its page again once it has asked for the user's pins: that comes first
		ReadEditionTest.settled(paginator);
		// the page set's row in the sections list of the reader's bar
		ReadEditionTest.tap(reader, paginator.getWidth() / 2);
		reader.findViewById(R.id.r_sections).performClick();
		final PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		final ListView list = (ListView) popup.getContentView().findViewById(R.id.sections_list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			final View row = list.getAdapter().getView(i, null, list);
			if ("Toques".equals(((TextView) row.findViewById(R.id.row_text)).getText().toString())) {
				list.performItemClick(row, i, list.getAdapter().getItemId(i));
			}
		}
		ReadEditionTest.assertShows(reader, paginator, 10420, PAGES + "2-10420.png");
		ReadEditionTest.settled(paginator);
	}

	@After
	public void stopServer() throws Exception {
		try {
			ReadEditionTest.settled();
		} finally {
			server.stop();
		}
	}

	@Test
	public void anEventTapTurnsToItsPageSetWhoseSoundTrackStartsByItself() throws Exception {
		// the device plays the sound file
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
		final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		tap(312, 128);
		ReadEditionTest.assertShows(reader, paginator, 10421, PAGES + "2-10421.png");
		assertTrue(AppDriver.idleUntil(() -> players.size() == 1 && players.get(0).isPlaying(), 5000));
	}

	@Test
	public void aLinkTapOpensItsAddressInTheBrowser() throws Exception {
		tap(456, 128);
		final Intent intent = shadowOf(reader).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://www.example.com/edicao-interativa", intent.getDataString());
	}

	@Test
	public void anEmailTapSendsAMailToItsAddressWithItsSubject() throws Exception {
		tap(312, 384);
		final Intent intent = shadowOf(reader).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, intent.getAction());
		assertEquals("mailto:leitor@example.com", intent.getDataString());
		assertEquals("Suporte Android", intent.getStringExtra(Intent.EXTRA_SUBJECT));
	}

	@Test
	public void aVideoTapPlaysItsVideoAtItsPlace() throws Exception {
		tap(456, 384);
		final VideoView video = AppDriver.find(ReadEditionTest.current(paginator), VideoView.class);
		assertTrue(video.isShown() && video.isPlaying());
		assertTrue(shadowOf(video).getVideoPath(), shadowOf(video).getVideoPath().endsWith("/ps_10420/video.mp4"));
		final int[] place = new int[2], window = new int[2];
		video.getLocationInWindow(place);
		paginator.getLocationInWindow(window);
		final float[] corner = at(384, 256);
		assertEquals(corner[0], place[0] - window[0], 2);
		assertEquals(corner[1], place[1] - window[1], 2);
	}

	@Test
	public void aDynamicTapOpensItsPopupAtItsPlaceAndTheCloseTapInItClosesIt() throws Exception {
		tap(312, 640);
		assertEquals(2, pages(paginator));
		assertTrue(AppDriver.idleUntil(() -> colour(192, 896) == JANELA, 5000));
		tap(312, 896);
		assertEquals(1, pages(paginator));
		assertEquals(Integer.toHexString(PAGE), Integer.toHexString(colour(192, 896)));
	}

	/**
	 * The notice's tap opens it at once, and its child tap, the seal, a second later (delay 1) with
	 * the seal's own child, the window; the seal closes by itself (startAuto) two seconds after it
	 * shows (delay 2).
	 */
	@Test
	public void aDelayedTapRunsItsChildrenOnceAfterItsDelayAnAutoplayTapWaitsItsDelayOnceAndCloseAllClosesEveryPopup() throws Exception {
		tap(456, 640);
		idle(500);
		assertEquals(2, pages(paginator));
		idle(1000);
		assertEquals(4, pages(paginator));
		idle(1000);
		assertEquals(4, pages(paginator));
		idle(1000);
		assertEquals(3, pages(paginator));
		assertTrue(AppDriver.idleUntil(() -> colour(192, 896) == JANELA && colour(576, 896) == AVISO && colour(192, 128) == PAGE, 5000));
		tap(456, 896);
		assertEquals(1, pages(paginator));
		assertEquals(Integer.toHexString(PAGE), Integer.toHexString(colour(192, 896)));
	}

	private static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** The point in the paginator where the page's point (x, y) shows: the page fits the width, centred. */
	private float[] at(float x, float y) {
		final float scale = paginator.getWidth() / 768f;
		return new float[] { x * scale, (paginator.getHeight() - 1024 * scale) / 2 + y * scale };
	}

	/** A short touch at the page's point (x, y). */
	private void tap(float x, float y) {
		final float[] p = at(x, y);
		final long down = SystemClock.uptimeMillis();
		paginator.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, p[0], p[1], 0));
		paginator.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, p[0], p[1], 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The colour on the screen at the page's point (x, y). */
	private int colour(float x, float y) {
		final Bitmap bitmap = AppDriver.drawn(reader);
		final int[] window = new int[2];
		paginator.getLocationInWindow(window);
		final float[] p = at(x, y);
		return bitmap.getPixel(window[0] + (int) p[0], window[1] + (int) p[1]);
	}

	/** The rich pages on the screen: the page set's own and its popups. */
	private static int pages(View view) {
		int ret = view instanceof RichPageView && view.isShown() ? 1 : 0;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			ret += pages(((ViewGroup) view).getChildAt(i));
		}
		return ret;
	}

}
