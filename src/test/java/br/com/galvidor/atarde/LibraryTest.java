/*
 * Each test starts the stub server from stubs/data and opens the newsstand. Teardown waits on
 * ReadEditionTest.settled and stops the server in a finally. The tests read the UI through small
 * helpers: tab clicks the bottom button carrying a string resource's text, shelf collects the ids
 * of the visible covers, and showing checks which fragment fills the container. Every wait goes
 * through AppDriver.idleUntil with a timeout. Several tests rewrite files under stubs/data to
 * change what the server serves, and restore or delete them in finally blocks so later tests see
 * the original catalog. assertHelpShowsItsPage is static and package-visible, so other classes can
 * reuse it.
 */
package br.com.galvidor.atarde;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import br.com.galvidor.AppTestRunner;
import br.com.galvidor.commons.activity.WebActivity;
import br.com.galvidor.reader.ReaderActivity;
import br.com.galvidor.reader.activity.HelpActivity;
import br.com.galvidor.reader.view.ContentPaginator;
import br.com.galvidor.renderer.view.RichPageView;
import br.com.galvidor.shelves.content.integrator.Publisher;
import br.com.galvidor.shelves.fragment.BookmarksFragment;
import br.com.galvidor.shelves.fragment.CustomActivity;
import br.com.galvidor.shelves.fragment.DownloadLibraryFragment;
import br.com.galvidor.shelves.fragment.JournalDescriptionFragment;
import br.com.galvidor.shelves.fragment.LocalLibraryFragment;
import br.com.galvidor.shelves.fragment.TermsFragment;
import br.com.galvidor.shelves.fragment.TesteActivity;
import br.com.galvidor.shelves.fragment.view.BookmarkView;
import br.com.galvidor.shelves.view.TitledJournalView2;

import contentserver.ContentServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The default newsstand's tabs and my library, from the launcher. */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LibraryTest {

	private ContentServer server;
	private NewsstandActivity newsstand;

	@Before
	public void startServer() throws Exception {
		server = ContentServer.start(new File("stubs/data"));
		newsstand = AppDriver.newsstand();
	}

	@After
	public void stopServer() throws Exception {
		try {
			ReadEditionTest.settled();
		} finally {
			server.stop();
		}
	}

	/** Taps the bottom bar's button with that text. */
	private void tab(int text) {
		// The search starts from the decor view, so the match can come from anywhere in the
		// window.
		withText(newsstand.getWindow().getDecorView(), newsstand.getString(text)).performClick();
	}

	/** The topmost view showing the text: the last one drawn. */
	private static View withText(View view, String text) {
		// A view is a candidate only if it is a TextView whose text equals the search text
		// exactly.
		View ret = view instanceof TextView && text.equals(((TextView) view).getText().toString()) ? view : null;
		// Children are searched in order, and each later match replaces an earlier one. If a title
		// and a button both show the text and the button comes later in the tree, the button is
		// returned.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			final View child = withText(((ViewGroup) view).getChildAt(i), text);
			ret = child != null ? child : ret;
		}
		return ret;
	}

	/**
	 * Lists the shelf's edition ids in view-tree order. It skips cells with no journal bound and
	 * cells not shown, so hidden cells do not count.
	 */
	private List<Long> shelf() {
		final List<Long> ret = new ArrayList<Long>();
		for (TitledJournalView2 cell : AppDriver.all(newsstand.getWindow().getDecorView(), TitledJournalView2.class, new ArrayList<TitledJournalView2>())) {
			if (cell.getJournal() != null && cell.isShown()) {
				ret.add(cell.getJournal().id());
			}
		}
		return ret;
	}

	private boolean showing(Class<?> fragment) {
		// findFragmentById returns null for an empty container, and isInstance(null) is false, so
		// an empty container counts as showing nothing.
		return fragment.isInstance(newsstand.getSupportFragmentManager().findFragmentById(R.id.container));
	}

	@Test
	public void myLibraryListsTheDownloadedEditionWhoseDeleteAsksAndRemovesIt() throws Exception {
		final ReaderActivity reader = AppDriver.open(newsstand, 101);
		reader.onBackPressed();
		// The reader's result is delivered by hand so that the newsstand's result handling runs
		// before the tab switch.
		shadowOf(newsstand).receiveResult(reader.getIntent(), shadowOf(reader).getResultCode(), shadowOf(reader).getResultIntent());

		tab(R.string.my_library_name);
		// Opening edition 101 stored it locally, so my library must list exactly that one.
		assertTrue(AppDriver.idleUntil(() -> showing(LocalLibraryFragment.class) && shelf().equals(List.of(101L)), 20000));
		final TextView delete = (TextView) AppDriver.cover(newsstand.getWindow().getDecorView(), 101).findViewById(R.id.buy_content);
		delete.performClick();
		// Delete asks first; confirming with the positive button must remove the edition from the
		// shelf.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(AppDriver.idleUntil(() -> shelf().isEmpty(), 20000));

		tab(R.string.library_name);
		// The local delete leaves the catalog intact: the library tab still lists all four
		// editions.
		assertTrue(AppDriver.idleUntil(() -> showing(DownloadLibraryFragment.class) && shelf().size() == 4, 20000));
	}

	@Test
	public void theTabsSwitchAndTheNewsstandComesBackOnTheLastOne() throws Exception {
		tab(R.string.my_library_name);
		assertTrue(AppDriver.idleUntil(() -> showing(LocalLibraryFragment.class), 10000));
		// recreate returns a new activity, so the field is replaced; the new instance must come
		// back on my library, the tab last chosen.
		newsstand = (NewsstandActivity) AppDriver.recreate(newsstand);
		assertTrue(AppDriver.idleUntil(() -> showing(LocalLibraryFragment.class), 10000));
		tab(R.string.library_name);
		assertTrue(AppDriver.idleUntil(() -> showing(DownloadLibraryFragment.class), 10000));
	}

	@Test
	public void refreshShowsWhatChangedInTheCatalog() throws Exception {
		final File properties = new File("stubs/data/publisher-1/editions/102/edition.properties");
		// The original bytes are kept so the finally can restore the file exactly, even if an
		// assertion fails.
		final byte[] kept = Files.readAllBytes(properties.toPath());
		// Waiting for the first load means the refresh below changes a shelf that is already
		// shown.
		assertTrue(AppDriver.idleUntil(() -> shelf().size() == 4, 20000));
		try {
			// The appended title line is the one the refreshed shelf must show, as the wait below
			// checks.
			Files.write(properties.toPath(), (new String(kept, StandardCharsets.UTF_8) + "\ntitle=Edição de Fevereiro, revista\n").getBytes(StandardCharsets.UTF_8));
			newsstand.findViewById(R.id.refreshTopButton).performClick();
			assertTrue(AppDriver.idleUntil(() -> "Edição de Fevereiro, revista".equals(title(102)), 20000));
		} finally {
			Files.write(properties.toPath(), kept);
		}
	}

	private String title(long edition) {
		final TitledJournalView2 cell = AppDriver.cover(newsstand.getWindow().getDecorView(), edition);
		// Returns null while the cover is not in the view tree, which keeps idleUntil polling
		// instead of throwing.
		return cell == null ? null : ((TextView) cell.findViewById(R.id.name)).getText().toString();
	}

	/**
	 * The help button starts the help screen, which shows the page of the publisher's ads section
	 * advertisement_content_about (1-90001.png, 768x1024 in teal) fitted to its width.
	 */
	static void assertHelpShowsItsPage(Activity newsstand, View button) throws Exception {
		button.performClick();
		final HelpActivity help = AppDriver.next(newsstand, HelpActivity.class, 5000);
		final Rect[] page = new Rect[1];
		// The wait needs both the page view and an area in the page's colour, and records that
		// area for the size checks.
		assertTrue(AppDriver.idleUntil(() -> AppDriver.find(help.getWindow().getDecorView(), RichPageView.class) != null
				&& (page[0] = AppDriver.area(help, 0x1f6f8b)) != null, 20000));
		assertEquals(help.getWindow().getDecorView().getWidth(), page[0].width());
		// The page keeps the 768x1024 ratio within 2 pixels; a 480-pixel width, for example, gives
		// 480 * 1024 / 768 = 640.
		assertEquals(page[0].width() * 1024 / 768, page[0].height(), 2);
	}

	@Test
	public void theBarsHelpShowsTheServersHelpPageAndTheClientLogoItsSite() throws Exception {
		assertHelpShowsItsPage(newsstand, newsstand.findViewById(R.id.helpButton));
		newsstand.findViewById(R.id.logo_cliente).performClick();
		final WebActivity site = AppDriver.next(newsstand, WebActivity.class, 5000);
		// The logo opens a WebActivity with the client URL from url_cliente under the URL_TO_LOAD
		// extra.
		assertEquals(newsstand.getString(R.string.url_cliente), site.getIntent().getStringExtra("URL_TO_LOAD"));
	}

	/** Reads the edition and goes back to the newsstand, which takes the reader's result. */
	private void read(long edition) throws Exception {
		final ReaderActivity reader = AppDriver.open(newsstand, edition);
		// The reader is left to settle on its page before backing out, so teardown does not meet
		// pending work.
		ReadEditionTest.settled((ContentPaginator) reader.findViewById(R.id.image));
		reader.onBackPressed();
		shadowOf(newsstand).receiveResult(reader.getIntent(), shadowOf(reader).getResultCode(), shadowOf(reader).getResultIntent());
	}

	@Test
	public void theMenusRemoveAllAsksOnMyLibraryAndEmptiesIt() throws Exception {
		read(101);
		read(102);
		tab(R.string.my_library_name);
		// Both editions read above must now be in my library.
		assertTrue(AppDriver.idleUntil(() -> showing(LocalLibraryFragment.class) && shelf().size() == 2, 20000));
		shadowOf(newsstand).clickMenuItem(NewsstandActivity.MENU_DELETE_ALL);
		final android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(newsstand.getString(R.string.dl_removeall_journal), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Publisher 1's stored list must empty too, not only the shelf view.
		assertTrue(AppDriver.idleUntil(() -> Publisher.newInstance(1).allMyJournals().isEmpty() && showing(LocalLibraryFragment.class) && shelf().isEmpty(), 20000));
	}

	@Test
	public void theMenusTermsShowTheRulesOfUse() throws Exception {
		shadowOf(newsstand).clickMenuItem(NewsstandActivity.MENU_TERMS);
		assertTrue(AppDriver.idleUntil(() -> showing(TermsFragment.class), 10000));
		assertEquals("REGRAS DE USO", ((TextView) newsstand.findViewById(R.id.lib_name)).getText().toString());
	}

	@Test
	public void theBookmarksExplorerListsTheEditionThenItsPagesAndOpensTheReaderThere() throws Exception {
		final ReaderActivity reader = AppDriver.open(newsstand, 101);
		final ContentPaginator paginator = (ContentPaginator) reader.findViewById(R.id.image);
		ReadEditionTest.settled(paginator);
		// The swipe must reach the edition's second page, 10102, which the wait checks.
		AppDriver.swipe(reader, 0.9f, 0.1f, 200);
		assertTrue(AppDriver.idleUntil(() -> paginator.pageSet().id() == 10102, 10000));
		ReadEditionTest.settled(paginator);
		ReadEditionTest.tap(reader, paginator.getWidth() / 2);
		reader.findViewById(R.id.r_bookmarks).performClick();
		// The bookmarks button opens a popup window, and its add button bookmarks the current
		// page, 10102.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.add_button).performClick();
		reader.onBackPressed();
		shadowOf(newsstand).receiveResult(reader.getIntent(), shadowOf(reader).getResultCode(), shadowOf(reader).getResultIntent());

		final ListView editions = explore();
		final View edition = editions.getAdapter().getView(0, null, editions);
		// The edition's row counts the one bookmark added above.
		assertEquals("1", ((TextView) edition.findViewById(R.id.bookmark_count)).getText().toString());
		editions.performItemClick(edition, 0, 0);
		final GridView pages = (GridView) newsstand.findViewById(R.id.bookmark_library);
		final BookmarkView page = (BookmarkView) pages.getAdapter().getView(0, null, pages);
		// The thumbnail gets its click listener only after some delay, so the test waits before
		// clicking it.
		assertTrue(AppDriver.idleUntil(() -> page.findViewById(R.id.thumbnail).hasOnClickListeners(), 10000));
		page.findViewById(R.id.thumbnail).performClick();
		final ReaderActivity again = AppDriver.next(newsstand, ReaderActivity.class, 10000);
		// The new reader must open on the bookmarked page, not on the edition's first page.
		assertEquals(10102, ((ContentPaginator) again.findViewById(R.id.image)).pageSet().id());

		// the explorer's cover downloads gave their connections back: after another start's, the next start loads the catalog
		newsstand = AppDriver.newsstand();
		explore();
		newsstand = AppDriver.newsstand();
		// Each AppDriver.newsstand call brings up a newsstand again; the last one must load all
		// four covers within the wait.
		assertTrue(AppDriver.idleUntil(() -> shelf().size() == 4, 20000));
	}

	/** Opens the bookmarks explorer, which lists the one edition, and waits for its row's cover. */
	private ListView explore() throws Exception {
		shadowOf(newsstand).clickMenuItem(NewsstandActivity.MENU_BOOKMARKS);
		assertTrue(AppDriver.idleUntil(() -> showing(BookmarksFragment.class), 10000));
		final ListView ret = (ListView) newsstand.findViewById(R.id.books_list);
		assertEquals(1, ret.getAdapter().getCount());
		// The cover view comes from the adapter's first row and must receive an image within ten
		// seconds.
		final ImageView cover = (ImageView) ret.getAdapter().getView(0, null, ret).findViewById(R.id.cover_view);
		assertTrue(AppDriver.idleUntil(() -> cover.getDrawable() != null, 10000));
		return ret;
	}

	@Test
	public void theMenusPeriodPickerLeavesOnTheShelfTheEditionsOfThatPeriod() throws Exception {
		final File properties = new File("stubs/data/publisher-1/editions/102/edition.properties");
		final byte[] kept = Files.readAllBytes(properties.toPath());
		try {
			// Edition 102 alone is placed in the lastYear category, so picking that period must
			// leave only it on the shelf.
			Files.write(properties.toPath(), (new String(kept, StandardCharsets.UTF_8) + "\ncategory.name=lastYear\n").getBytes(StandardCharsets.UTF_8));
			newsstand.findViewById(R.id.refreshTopButton).performClick();
			assertTrue(AppDriver.idleUntil(() -> shelf().size() == 4, 20000));
			shadowOf(newsstand).clickMenuItem(NewsstandActivity.MENU_PERIOD);
			final Activity picker = AppDriver.next(newsstand, TesteActivity.class, 5000);
			final View lastYear = withText(picker.getWindow().getDecorView(), "Último ano");
			// A single ACTION_DOWN on the option must be enough to close the picker.
			lastYear.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
			assertTrue(picker.isFinishing());
			// The newsstand is restarted so that it applies the chosen period when it comes back.
			AppDriver.restart(newsstand);
			assertTrue(AppDriver.idleUntil(() -> showing(DownloadLibraryFragment.class) && shelf().equals(List.of(102L)), 20000));
		} finally {
			Files.write(properties.toPath(), kept);
		}

		// the other picker's periods come from nothing yet: it says so and closes
		assertTrue(Robolectric.buildActivity(CustomActivity.class).setup().get().isFinishing());
		assertEquals("A lista de bimestres ainda não foi atualizada", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aCoversDetailsShowTheEditionAndTheirButtonOpensIt() throws Exception {
		// as a user sees the cover's thumbnail before tapping its details, which show it
		assertTrue(AppDriver.idleUntil(() -> shelf().size() == 4
				&& AppDriver.cover(newsstand.getWindow().getDecorView(), 102).findViewById(R.id.thumbnail).hasOnClickListeners(), 20000));
		AppDriver.cover(newsstand.getWindow().getDecorView(), 102).findViewById(R.id.details).performClick();
		// The details dialog fragment, tagged "dialog", appears only after some delay, so the test
		// waits for it.
		assertTrue(AppDriver.idleUntil(() -> newsstand.getSupportFragmentManager().findFragmentByTag("dialog") != null, 5000));
		final View details = ((JournalDescriptionFragment) newsstand.getSupportFragmentManager().findFragmentByTag("dialog")).getView();
		assertEquals("Edição de Fevereiro", ((TextView) details.findViewById(R.id.edition_name)).getText().toString());
		assertEquals("Como funcionam as vacinas, o céu de verão e dez experiências para fazer em casa.",
				((TextView) details.findViewById(R.id.description)).getText().toString());
		assertEquals("Redação", ((TextView) details.findViewById(R.id.author)).getText().toString());
		// the dialog has room for them on the screen
		assertTrue(AppDriver.whole(details.findViewById(R.id.edition_name)) && AppDriver.whole(details.findViewById(R.id.description)));
		assertEquals("Ler", ((TextView) details.findViewById(R.id.open_journal)).getText().toString());
		details.findViewById(R.id.open_journal).performClick();
		final ReaderActivity reader = AppDriver.next(newsstand, ReaderActivity.class, 30000);
		// Ler opens the reader on edition 102's first page, 10201.
		assertEquals(10201, ((ContentPaginator) reader.findViewById(R.id.image)).pageSet().id());
	}

	@Test
	public void theCatalogsPopupShowsWithTheShelf() throws Exception {
		final File popup = new File("stubs/data/publisher-1/popup.properties");
		try {
			// The popup file exists only for this test; the finally deletes it, so the catalog
			// served to other tests has no popup.
			Files.write(popup.toPath(), "title=Aviso\ntext=Nova edição toda sexta-feira.\nbutton=Entendi\n".getBytes(StandardCharsets.UTF_8));
			newsstand.findViewById(R.id.refreshTopButton).performClick();
			assertTrue(AppDriver.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
					&& "Nova edição toda sexta-feira.".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()), 20000));
			assertEquals("Aviso", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
			assertEquals("Entendi", ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
			// The popup appears alongside the four covers and does not replace the shelf.
			assertEquals(4, shelf().size());
		} finally {
			Files.delete(popup.toPath());
		}
	}
}
