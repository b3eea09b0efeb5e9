/*
 * Exercises pins on the pages of edition 101 against a content server started from stubs/data.
 * Before each test the launcher opens the edition and waits until page set 10101 is shown and
 * built. After each test the app's tasks are allowed to finish before the server stops, so none
 * runs into the next test. Helpers make a pin with a long press, read the pin list from the bar's
 * pins popup, and search the current page for the pin's view. reopen returns to the launcher and
 * opens the edition again, so each check can be repeated to see what was stored. The second test
 * signs in and checks that pins travel both ways between the reader and the server.
 */
package br.com.galvidor.atarde;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import br.com.galvidor.AppTestRunner;
import br.com.galvidor.reader.ReaderActivity;
import br.com.galvidor.reader.integrator.CDServices;
import br.com.galvidor.reader.view.ContentPaginator;
import br.com.galvidor.renderer.view.NoteView;
import br.com.galvidor.shelves.application.ShelfSpec;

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
import org.robolectric.shadows.ShadowAlertDialog;

/** Pins (annotations) on the pages of an open edition, from the launcher. */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PinsTest {

	private ContentServer server;
	/**
	 * Kept across reopen, so every open of the edition starts from the same launcher that received
	 * the last result.
	 */
	private Activity newsstand;
	/**
	 * Both fields are replaced on each open, so a reference taken before reopen points at the
	 * finished reader.
	 */
	private ReaderActivity reader;
	private ContentPaginator paginator;

	@Before
	public void openEdition() throws Exception {
		// The server is up before the launcher starts, since opening edition 101 downloads it from
		// there.
		server = ContentServer.start(new File("stubs/data"));
		newsstand = AppDriver.newsstand();
		open();
	}

	@After
	public void stopServer() throws Exception {
		// The finally block stops the server even when settled fails its assertion.
		try {
			ReadEditionTest.settled();
		} finally {
			server.stop();
		}
	}

	private void open() throws Exception {
		reader = AppDriver.open(newsstand, 101);
		paginator = (ContentPaginator) reader.findViewById(R.id.image);
		ReadEditionTest.assertShows(reader, paginator, 10101, "1-10101.png");
		// The reader builds the page again once it has fetched the user's pins, so the test waits
		// for that rebuild before touching the page.
		ReadEditionTest.settled(paginator);
	}

	private void reopen() throws Exception {
		reader.onBackPressed();
		// Robolectric does not deliver a finished activity's result by itself, so the reader's
		// request intent, result code and data are handed to the launcher here.
		shadowOf(newsstand).receiveResult(reader.getIntent(), shadowOf(reader).getResultCode(), shadowOf(reader).getResultIntent());
		open();
	}

	static View popup() {
		// Idling first lets a popup that the last click posted reach the screen before the latest
		// one is read.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
	}

	/** A long press on the page makes a pin, whose note takes the text and saves it; the note. */
	static View pinWith(ContentPaginator paginator, String text) {
		final long down = SystemClock.uptimeMillis();
		paginator.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100, 150, 0));
		// The 600 ms between DOWN and UP at the same point is longer than the platform's
		// long-press timeout, so the paginator sees a long press rather than a tap.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		paginator.dispatchTouchEvent(MotionEvent.obtain(down, down + 600, MotionEvent.ACTION_UP, 100, 150, 0));
		final View note = popup();
		// The popup is the new pin's note: edit is pressed, the text is set into info and
		// save_note is pressed, so the returned view shows the saved note in info_tv.
		note.findViewById(R.id.edit).performClick();
		((TextView) note.findViewById(R.id.info)).setText(text);
		note.findViewById(R.id.save_note).performClick();
		return note;
	}

	/** The texts of the pins that the bar's pins button lists. */
	private List<String> listed() {
		// The middle tap toggles the bars, so this shows them only when they are hidden and no
		// other popup is in the way.
		ReadEditionTest.tap(reader, paginator.getWidth() / 2);
		reader.findViewById(R.id.r_pins_list).performClick();
		final ListView list = (ListView) popup().findViewById(R.id.annotations_list);
		final List<String> ret = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each row is built from the adapter with no recycled view, so the texts are read
			// without laying the list out.
			ret.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.row_text)).getText().toString());
		}
		// Dismissing the list lets the next tap reach the page.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().dismiss();
		return ret;
	}

	/**
	 * Depth-first search for the first NoteView that is shown with all its ancestors; returns null
	 * when the page has none.
	 */
	private static NoteView pin(View view) {
		if (view instanceof NoteView && view.isShown()) {
			return (NoteView) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			final NoteView ret = pin(((ViewGroup) view).getChildAt(i));
			if (ret != null) {
				return ret;
			}
		}
		return null;
	}

	@Test
	public void aPinAddedByALongPressIsEditedListedKeptAndDeleted() throws Exception {
		View note = pinWith(paginator, "Feira no domingo");
		assertTrue(pin(ReadEditionTest.current(paginator)) != null);
		assertEquals("Feira no domingo", ((TextView) note.findViewById(R.id.info_tv)).getText().toString());
		// The note popup is closed so the next tap reaches the page and the pins popup becomes the
		// latest one.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().dismiss();
		assertEquals(List.of("Feira no domingo"), listed());

		reopen();
		// The pin is still listed after the reader closes and opens again.
		assertEquals(List.of("Feira no domingo"), listed());

		// A one-element array lets the lambda record the pin it found.
		final NoteView[] shown = new NoteView[1];
		// The pin appears only after the page is rebuilt with the fetched pins, hence the wait of
		// up to 5 s.
		assertTrue(AppDriver.idleUntil(() -> (shown[0] = pin(ReadEditionTest.current(paginator))) != null, 5000));
		final NoteView pin = shown[0];
		pin.getChildAt(0).performClick();
		note = popup();
		note.findViewById(R.id.edit).performClick();
		note.findViewById(R.id.delete).performClick();
		// Deleting asks for confirmation, and the positive button confirms it.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		// the pin grows and shrinks, then leaves the page
		assertTrue(AppDriver.idleUntil(() -> pin.getParent() == null, 5000));
		assertEquals(List.of(), listed());
		reopen();
		// The list is still empty after another open, so the deletion was stored and not only
		// hidden.
		assertEquals(List.of(), listed());
	}

	@Test
	public void aSignedInUsersPinReachesTheServerAndTheServersPinsComeOnTheNextOpen() throws Exception {
		// Back on the launcher, the test signs in before opening the edition again.
		reader.onBackPressed();
		server.registerAccount("ana@example.com", "segredo", "student|Ana|Aluna|Escola|101");
		AppDriver.signIn(newsstand, "ana@example.com", "segredo");
		// The session cookie from the sign-in is also used to query and post to the server
		// directly.
		final String cookie = ShelfSpec.get().cookie;
		open();

		pinWith(paginator, "Horário da aula");
		// The upload runs in the background, so the test polls the server's pin list for up to 20
		// s.
		assertTrue(AppDriver.idleUntil(() -> CDServices.getPins(cookie, "Banca", 101).contains("Horário da aula"), 20000));

		// a pin that the user made elsewhere
		CDServices.cookie = cookie;
		// Adds a pin on page set 10102 for the same user, at the middle of the page.
		CDServices.post("addPins", new Pair<String, String>("pageSetId", "10102"), new Pair<String, String>("body", "Do servidor"),
				new Pair<String, String>("isPrivate", "false"), new Pair<String, String>("cookie", cookie),
				new Pair<String, String>("appId", "Banca"), new Pair<String, String>("editionId", "101"),
				new Pair<String, String>("x", "0.5"), new Pair<String, String>("y", "0.5"));
		reopen();
		// the reader asks the server for the user's pins as it opens
		assertTrue(AppDriver.idleUntil(() -> listed().contains("Do servidor"), 20000));
		// and keeps them with their author, the credential that added them
		reopen();
		final NoteView[] shown = new NoteView[1];
		// The pin found here is on page set 10101, where the test's own pin was made, since the
		// server's pin is on 10102.
		assertTrue(AppDriver.idleUntil(() -> (shown[0] = pin(ReadEditionTest.current(paginator))) != null, 5000));
		shown[0].getChildAt(0).performClick();
		// The author line is built from the registered account's third and second fields, in that
		// order.
		assertEquals("por Aluna, Ana:", ((TextView) popup().findViewById(R.id.info_user)).getText().toString());
	}
}
