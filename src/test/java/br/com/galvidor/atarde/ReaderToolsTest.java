/*
 * Tests the reader's bottom-bar tools on edition 101: the thumbnail gallery, sections and page
 * labels, search with highlight, the rich elements index, help, bookmarks, and the dialog for a
 * newer edition on the server. Setup starts the content server, opens the launcher and then the
 * edition, and waits for page set 10101; teardown waits for the app's tasks and then stops the
 * server. button shows the bars with a middle tap, presses a tool and returns its popup, while
 * rows and click read and select adapter rows without any layout. reopen goes back to the launcher
 * and opens the edition again, so the tests can check what the reader stored.
 */
package br.com.galvidor.atarde;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import br.com.galvidor.AppTestRunner;
import br.com.galvidor.commons.activity.LoadingActivity;
import br.com.galvidor.reader.ReaderActivity;
import br.com.galvidor.reader.activity.HelpActivity;
import br.com.galvidor.reader.content.Edition;
import br.com.galvidor.reader.content.integrator.BookmarkManager;
import br.com.galvidor.reader.content.integrator.Esd;
import br.com.galvidor.reader.view.ContentPaginator;

import contentserver.ContentServer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The tools of the reader's bottom bar, from the launcher. */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderToolsTest {

	private ContentServer server;
	private Activity newsstand;
	private ReaderActivity reader;
	private ContentPaginator paginator;

	@Before
	public void openEdition() throws Exception {
		server = ContentServer.start(new File("stubs/data"));
		newsstand = AppDriver.newsstand();
		open();
	}

	private void open() throws Exception {
		reader = AppDriver.open(newsstand, 101);
		paginator = (ContentPaginator) reader.findViewById(R.id.image);
		ReadEditionTest.assertShows(reader, paginator, 10101, "1-10101.png");
	}

	@After
	public void stopServer() throws Exception {
		try {
			ReadEditionTest.settled();
		} finally {
			server.stop();
		}
	}

	/** Shows the bars with a tap and taps the button; the popup that it opens. */
	private View button(int id) {
		// The middle tap toggles the bars, so this works only while they are hidden, which
		// dismissing the last popup and starting a new reader both allow.
		ReadEditionTest.tap(reader, paginator.getWidth() / 2);
		reader.findViewById(id).performClick();
		final PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		// A tool that opened nothing fails here rather than in a later lookup.
		assertTrue(popup.isShowing());
		return popup.getContentView();
	}

	/** The texts of the list's rows. */
	private static List<String> rows(ListView list) {
		final List<String> ret = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each row is built fresh from the adapter with no recycled view.
			ret.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.row_text)).getText().toString());
		}
		return ret;
	}

	private static void click(AdapterView<?> list, int position) {
		// Runs the list's item listener with a freshly built row view, its position and its id, so
		// no layout is needed.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
	}

	@Test
	public void aThumbnailTapLandsOnItsPage() throws Exception {
		final Gallery gallery = AppDriver.find(button(R.id.r_navigate), Gallery.class);
		// One thumbnail for each of the three page sets, so position 2 is page set 10103.
		assertEquals(3, gallery.getAdapter().getCount());
		click(gallery, 2);
		ReadEditionTest.assertShows(reader, paginator, 10103, "2-10103.png");
	}

	@Test
	public void aSectionTapLandsOnItsPageSetAndAPageLabelOnItsPage() throws Exception {
		final View popup = button(R.id.r_sections);
		final ListView list = (ListView) popup.findViewById(R.id.sections_list);
		click(list, rows(list).indexOf("Feiras de bairro"));
		ReadEditionTest.assertShows(reader, paginator, 10103, "2-10103.png");

		final View again = button(R.id.r_sections);
		// a number past an int's range goes nowhere
		((TextView) again.findViewById(R.id.page_label)).setText("99999999999");
		again.findViewById(R.id.go_button).performClick();
		// The unreadable label leaves the reader on page set 10103.
		ReadEditionTest.assertShows(reader, paginator, 10103, "2-10103.png");
		((TextView) again.findViewById(R.id.page_label)).setText("2");
		again.findViewById(R.id.go_button).performClick();
		// Page label 2 lands on page set 10102.
		ReadEditionTest.assertShows(reader, paginator, 10102, "2-10102.png");
	}

	@Test
	public void aSearchListsThePagesOfAWordAndOpensOneWithTheWordHighlighted() throws Exception {
		final View popup = button(R.id.r_search);
		((TextView) popup.findViewById(R.id.searchTxt)).setText("te");
		popup.findViewById(R.id.searchBtn).performClick();
		// A two-letter word is too short, so a toast shows and no search starts.
		assertEquals(reader.getString(R.string.min_search_lenght), ShadowToast.getTextOfLatestToast());

		((TextView) popup.findViewById(R.id.searchTxt)).setText("teatro");
		final ListView result = (ListView) popup.findViewById(R.id.result);
		// Search is pressed again on each poll until the result list has rows, for up to 20 s.
		assertTrue(AppDriver.idleUntil(() -> {
			popup.findViewById(R.id.searchBtn).performClick();
			return result.getAdapter() != null && result.getAdapter().getCount() > 0;
		}, 20000));
		final List<String> rows = rows(result);
		assertEquals(rows.toString(), 2, rows.size());
		assertTrue(rows.get(0), rows.get(0).toLowerCase().contains("teatro"));
		assertTrue(rows.get(1), rows.get(1).toLowerCase().contains("teatro"));

		click(result, 1);
		ReadEditionTest.assertShows(reader, paginator, 10102, "2-10102.png");
		// the word's area, yellow at alpha 150 over the page
		final int page = ReadEditionTest.centre(reader);
		// Each channel mixes yellow (255, 255, 0) at 150/255 with the page at 105/255; a grey page
		// of 100 gives red and green (38250 + 10500) / 255 = 191 and blue 10500 / 255 = 41.
		final int highlight = Color.rgb((255 * 150 + Color.red(page) * 105) / 255, (255 * 150 + Color.green(page) * 105) / 255,
				(Color.blue(page) * 105) / 255);
		assertTrue(AppDriver.idleUntil(() -> AppDriver.area(reader, highlight) != null, 10000));
		// on the word: 192,96 and 108 by 32 in the page's 768 units, where the server's search database lays it (a
		// tap hides the bars that cover the page's top)
		ReadEditionTest.tap(reader, paginator.getWidth() / 2);
		final Rect shown = AppDriver.area(reader, page), word = AppDriver.area(reader, highlight);
		// For a page shown 480 pixels wide the scale is 0.625, so the word's box is expected at
		// 120, 60 from the page's corner and 67.5 by 20, each within 2 pixels.
		final float scale = shown.width() / 768f;
		assertEquals(shown.left + 192 * scale, word.left, 2);
		assertEquals(shown.top + 96 * scale, word.top, 2);
		assertEquals(108 * scale, word.width(), 2);
		assertEquals(32 * scale, word.height(), 2);
	}

	@Test
	public void theRichElementsIndexListsTheServersElementsAndATapOpensOne() throws Exception {
		// the index comes from the server after the reader opens, and the reader keeps it
		final File cache = new File(Esd.editionsBaseDir(), "ed_101/rich_elements_file.xml");
		// The wait ends once the saved index file is longer than 20 bytes; the half second after
		// it lets the reader load the file.
		assertTrue(AppDriver.idleUntil(() -> cache.length() > 20, 20000));
		AppDriver.idleUntil(() -> false, 500);
		final View popup = button(R.id.r_rich_elements);
		final ListView list = (ListView) popup.findViewById(R.id.rich_elements_list);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Agenda cultural", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.rich_element_name)).getText());
		click(list, 0);
		// Tapping the element lands on page set 10103.
		ReadEditionTest.assertShows(reader, paginator, 10103, "2-10103.png");
		// the element's popup: the agenda image
		assertTrue(AppDriver.idleUntil(() -> AppDriver.area(reader, Color.rgb(0x1e, 0x78, 0xa0)) != null, 10000));
	}

	@Test
	public void helpOpensItsScreenWhoseLoadFailsQuietlyAndBackClosesIt() throws Exception {
		ReadEditionTest.tap(reader, paginator.getWidth() / 2);
		reader.findViewById(R.id.r_help).performClick();
		// the help address holds a hidden string: no server answers it, and the loading screen that
		// the help screen opened stays until the reader goes back
		final HelpActivity help = AppDriver.next(reader, HelpActivity.class, 5000);
		// Finishing the loading screen returns to help, which then has 3 s to run before back is
		// pressed.
		AppDriver.next(help, LoadingActivity.class, 5000).finish();
		AppDriver.idleUntil(() -> false, 3000);
		help.onBackPressed();
		assertTrue(help.isFinishing());
	}

	@Test
	public void aBookmarkAddedIsListedWhenTheReaderOpensAgainAndGoneOnceDeleted() throws Exception {
		// The bookmark is added on page set 10101, where the reader opens.
		button(R.id.r_bookmarks).findViewById(R.id.add_button).performClick();
		reopen();
		final View popup = button(R.id.r_bookmarks);
		final ListView list = (ListView) popup.findViewById(R.id.bookmarks_list);
		assertEquals(1, list.getAdapter().getCount());
		click(list, 0);
		// Tapping the kept bookmark goes to its page set.
		assertEquals(10101, paginator.pageSet().id());

		final View bookmarks = button(R.id.r_bookmarks);
		final ListView again = (ListView) bookmarks.findViewById(R.id.bookmarks_list);
		again.getAdapter().getView(0, null, again).findViewById(R.id.delete_button).performClick();
		// Closing the popup leaves the deletion to finish in the background.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().dismiss();
		// the removal is handed on to the server, then the bookmark leaves the device
		assertTrue(AppDriver.idleUntil(() -> BookmarkManager.getInstance(reader).all().isEmpty(), 20000));
		reopen();
		// After another open the list is empty, so the deletion was stored.
		assertEquals(0, ((ListView) button(R.id.r_bookmarks).findViewById(R.id.bookmarks_list)).getAdapter().getCount());
	}

	/** Back to the newsstand and into the edition again. */
	private void reopen() throws Exception {
		reader.onBackPressed();
		shadowOf(newsstand).receiveResult(reader.getIntent(), shadowOf(reader).getResultCode(), shadowOf(reader).getResultIntent());
		open();
	}

	@Test
	public void aNewerEditionOnTheServerBringsTheDialogAndNowDownloadsItAgain() throws Exception {
		// A page file of the edition on disk, whose modification time is restored in the finally
		// block so that other tests see the stub data unchanged.
		final File page = new File("stubs/data/publisher-1/editions/101/pages/1-10101.txt");
		final long modified = page.lastModified();
		// The extra holds the path of the edition's saved XML, which is read before and after the
		// update.
		final String xml = reader.getIntent().getStringExtra("editionName");
		final long lastUpdate = Long.parseLong(Edition.fromXml(new File(xml)).lastUpdate());
		try {
			// lastUpdate is in seconds and setLastModified in milliseconds: a lastUpdate of 1000
			// sets 1060000, 60 seconds newer.
			page.setLastModified((lastUpdate + 60) * 1000);
			reader.onBackPressed();
			shadowOf(newsstand).receiveResult(reader.getIntent(), shadowOf(reader).getResultCode(), shadowOf(reader).getResultIntent());
			reader = AppDriver.open(newsstand, 101);
			ReadEditionTest.settled((ContentPaginator) reader.findViewById(R.id.image));
			assertTrue(AppDriver.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
					&& ShadowAlertDialog.getLatestAlertDialog().isShowing(), 20000));
			final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("Existe uma versão mais recente do conteúdo, deseja fazer o download agora ou mais tarde?",
					shadowOf(dialog).getMessage().toString());
			// The positive button downloads now, which finishes the reader and sends the launcher
			// a result to act on.
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			assertTrue(AppDriver.idleUntil(reader::isFinishing, 5000));
			shadowOf(newsstand).receiveResult(reader.getIntent(), shadowOf(reader).getResultCode(), shadowOf(reader).getResultIntent());

			// The launcher downloads the edition again and opens a new reader within 30 s.
			reader = AppDriver.next(newsstand, ReaderActivity.class, 30000);
			// The test expects the saved edition to carry the newer time taken from the changed
			// page.
			assertEquals(Long.toString(lastUpdate + 60), Edition.fromXml(new File(xml)).lastUpdate());
		} finally {
			page.setLastModified(modified);
		}
	}
}
