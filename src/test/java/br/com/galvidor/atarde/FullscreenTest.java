/*
 * Each test starts the stub server, opens edition 101 in the reader and waits until page 10101
 * shows. The paint test calls the paint page's JavaScript bridge methods directly, as the page's
 * buttons would. It passes PNG data URLs built from bitmaps, then checks both the saved file on
 * external storage and where the drawing later appears in the reader. The video test opens two
 * full-screen activities from the reader and hands each finished one's result back through
 * finished, so it can check which listener receives a position. Teardown waits on
 * ReadEditionTest.settled, then stops the server in a finally.
 */
package br.com.galvidor.atarde;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import br.com.galvidor.AppTestRunner;
import br.com.galvidor.commons.device.FileStorage;
import br.com.galvidor.commons.security.MD5;
import br.com.galvidor.reader.ReaderActivity;
import br.com.galvidor.reader.view.ContentPaginator;
import br.com.galvidor.renderer.integrator.RendererSpec;
import br.com.galvidor.renderer.view.VideoFullScreenActivity;
import br.com.galvidor.renderer.view.WebViewFullscreenActivity;

import contentserver.ContentServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

/** The reader's full-screen pages: the paint page and the video, from the launcher. */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FullscreenTest {

	private ContentServer server;
	private ReaderActivity reader;

	@Before
	public void openEdition() throws Exception {
		server = ContentServer.start(new File("stubs/data"));
		reader = AppDriver.open(AppDriver.newsstand(), 101);
		ReadEditionTest.assertShows(reader, (ContentPaginator) reader.findViewById(R.id.image), 10101, "1-10101.png");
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
	public void thePaintButtonOpensThePaintPageWhoseDrawingIsKeptWhereThePageReadsIt() throws Exception {
		ReadEditionTest.tap(reader, reader.findViewById(R.id.image).getWidth() / 2);
		reader.findViewById(R.id.r_paint).performClick();
		final WebViewFullscreenActivity paint = AppDriver.next(reader, WebViewFullscreenActivity.class, 5000);
		final WebView page = AppDriver.find(paint.getWindow().getDecorView(), WebView.class);
		assertEquals("file:///android_asset/wpaint/fullscreen.html", shadowOf(page).getLastLoadedUrl());
		// Opening and closing the asset only proves that the page file ships in the app's assets;
		// a missing file would throw and fail the test.
		paint.getAssets().open("wpaint/fullscreen.html").close();

		// what the page's Salvar and Fechar buttons call
		final Object app = shadowOf(page).getJavascriptInterface("DIGITALPAGESANDROID");
		final String user = paint.getSharedPreferences("_prefs", Context.MODE_PRIVATE).getString("logged_user_name", "");
		// The directory is keyed by the MD5 hash of the stored user name, and the file name
		// carries edition 101, page 10101 and the portrait orientation.
		final File png = new File(FileStorage.externalAppStorageDirectory("Android/data/br.com.galvidor." + RendererSpec.get().getAppName()
				+ "/paint/" + MD5.hash(user)), "paint_101_10101_portrait.png");
		// saveImagePaint alone must write the file: a 4x4 red PNG whose top-left pixel is read
		// back.
		call(app, "saveImagePaint", png(Color.RED));
		assertEquals(Color.RED, BitmapFactory.decodeFile(png.getPath()).getPixel(0, 0));
		// a square drawn on the page's canvas (the web view's size), a quarter of it in from its corner
		final int width = page.getLayoutParams().width, height = page.getLayoutParams().height;
		final Bitmap drawing = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		final Canvas pen = new Canvas(drawing);
		// The clip limits drawColor to a 20x20 square starting at a quarter of each side; a
		// 400x600 canvas, for example, gets blue only in x 100..119 and y 150..169.
		pen.clipRect(width / 4, height / 4, width / 4 + 20, height / 4 + 20);
		pen.drawColor(Color.BLUE);
		final int[] canvas = new int[2];
		// The web view's place in the window is kept so the square's screen position can be
		// predicted: its left edge is expected at canvas[0] + width/4.
		page.getLocationInWindow(canvas);
		// closePaintWebView receives the key name the page itself would ask for, plus the drawing;
		// it replaces the red file and must close the activity.
		call(app, "closePaintWebView", call(app, "getLocalStorageKeyName"), dataUrl(drawing));
		assertEquals(Color.BLUE, BitmapFactory.decodeFile(png.getPath()).getPixel(width / 4, height / 4));
		assertTrue(paint.isFinishing());
		// back in the reader, the drawing shows over the page where it was drawn
		AppDriver.resume(reader);
		assertTrue(AppDriver.idleUntil(() -> AppDriver.area(reader, Color.BLUE) != null, 10000));
		final Rect square = AppDriver.area(reader, Color.BLUE);
		// Each position check allows a 2-pixel difference.
		assertEquals(canvas[0] + width / 4, square.left, 2);
		assertEquals(canvas[1] + height / 4, square.top, 2);
		assertEquals(20, square.width(), 2);
	}

	@Test
	public void aVideoFullScreenHandsItsPositionBackAndAWebPageAfterItDoesNotReachTheListener() throws Exception {
		final Integer[] position = new Integer[1];
		// The listener keeps the position it is handed and returns whether that position was
		// non-null.
		reader.showFullscreenVideo("video.mp4", 1234, p -> (position[0] = p) != null);
		final VideoFullScreenActivity video = AppDriver.next(reader, VideoFullScreenActivity.class, 5000);
		// Backing out of the video is what must carry the 1234 start position back in the
		// activity's result.
		video.onBackPressed();
		assertTrue(video.isFinishing());
		finished(video);
		assertEquals(Integer.valueOf(1234), position[0]);

		// Clearing the slot lets the later assertNull show that the web page's result does not
		// reach the video's listener.
		position[0] = null;
		reader.showWebViewFullscreen("https://sunflower.example/");
		final WebViewFullscreenActivity web = AppDriver.next(reader, WebViewFullscreenActivity.class, 5000);
		final View close = web.findViewById(R.id.bt_close_webview);
		// Only an ACTION_DOWN is sent, and the activity is expected to be finishing right after
		// it.
		close.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		assertTrue(web.isFinishing());
		finished(web);
		assertNull(position[0]);
	}

	/** Hands the finished activity's result to the reader. */
	private void finished(Activity activity) {
		// The finished activity's own starting intent stands in as the request intent, so the
		// reader's result handling runs with that activity's result code and data.
		shadowOf(reader).receiveResult(activity.getIntent(), shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
	}

	/** A call of the page through the JavaScript bridge, which reaches only the methods marked for it. */
	private static Object call(Object bridge, String name, Object... args) throws Exception {
		// getMethods includes inherited public methods, and the first method with a matching name
		// that carries JavascriptInterface is called; an unmarked method of that name fails the
		// test.
		for (Method m : bridge.getClass().getMethods()) {
			if (m.getName().equals(name) && m.isAnnotationPresent(JavascriptInterface.class)) {
				// setAccessible lets invoke work even when the bridge's class itself is not
				// public.
				m.setAccessible(true);
				return m.invoke(bridge, args);
			}
		}
		throw new AssertionError(name + " is not reachable from the page");
	}

	/** A canvas's toDataURL: a small PNG of one colour. */
	private static String png(int colour) {
		final Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(colour);
		return dataUrl(bitmap);
	}

	/** A canvas's toDataURL. */
	private static String dataUrl(Bitmap bitmap) {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		// NO_WRAP keeps the Base64 text on one line, as a browser's data URL has it.
		return "data:image/png;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
	}
}
