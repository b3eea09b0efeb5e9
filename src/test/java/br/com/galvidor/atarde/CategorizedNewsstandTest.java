/*
 * Drives the categorized newsstand from its own launcher entry against a content server started
 * from stubs/data, and checks what its shelf, title, category tree, tabs, search, paging, login
 * and annotations show. Each test gets a new server and a new app process in the @Before, which
 * waits until the shelf lists editions 103, 102, 101 and 104 in that order. Several tests come
 * back to that baseline. The helpers read the shelf from the newsstand's journal adapter, the
 * tree's rows from its list adapter and a cover's price label. open and back carry edition 101
 * into the reader and hand the reader's result back to the newsstand, as the host would.
 */
package br.com.galvidor.atarde;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import br.com.galvidor.AppTestRunner;
import br.com.galvidor.reader.ReaderActivity;
import br.com.galvidor.reader.integrator.CDServices;
import br.com.galvidor.reader.view.ContentPaginator;
import br.com.galvidor.shelves.activity.DefaultCactusLoginActivity;
import br.com.galvidor.shelves.application.ShelfSpec;
import br.com.galvidor.shelves.content.JournalAdapter;
import br.com.galvidor.shelves.content.LockedContent;
import br.com.galvidor.shelves.view.DefaultCoverView;

import contentserver.ContentServer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The categorized newsstand's jobs, from its own launcher entry. */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CategorizedNewsstandTest {

	/**
	 * One server per test: started in startServer, stopped in stopServer.
	 */
	private ContentServer server;
	private CategorizedNewsstandActivity newsstand;

	@Before
	public void startServer() throws Exception {
		server = ContentServer.start(new File("stubs/data"));
		// AppDriver.launch runs newProcess first, so singletons, storage and the market binding of
		// an earlier test do not leak into this one.
		newsstand = AppDriver.launch(CategorizedNewsstandActivity.class);
		// The shelf fills asynchronously, so this polls for up to 20 s. If the stub catalog never
		// arrives, setup fails here instead of inside each test.
		assertTrue(AppDriver.idleUntil(() -> shelf().equals(List.of(103L, 102L, 101L, 104L)), 20000));
	}

	@After
	public void stopServer() throws Exception {
		// The finally stops the server even when ReadEditionTest.settled throws.
		try {
			ReadEditionTest.settled();
		} finally {
			server.stop();
		}
	}

	/** The editions on the shelf. */
	private List<Long> shelf() {
		// Items are read in adapter order, so an equals on this list checks the order too, not
		// just the set.
		final List<Long> ret = new ArrayList<Long>();
		final JournalAdapter adapter = newsstand.journalAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			ret.add(adapter.getItem(i).id());
		}
		return ret;
	}

	private String title() {
		return ((TextView) newsstand.findViewById(R.id.title)).getText().toString();
	}

	/** The rows of the category tree's list, under its breadcrumb. */
	private List<View> rows() {
		final ViewGroup tree = (ViewGroup) newsstand.findViewById(R.id.categories);
		// The tree's list is taken as the last child of the categories group, after the
		// breadcrumb. A layout that adds a view after the list breaks this lookup.
		final ListView list = (ListView) tree.getChildAt(tree.getChildCount() - 1);
		final List<View> ret = new ArrayList<View>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// A null convertView makes the adapter build a new row for every position, including
			// rows that are scrolled off screen.
			ret.add(list.getAdapter().getView(i, null, list));
		}
		return ret;
	}

	/** The price label of the edition's cover. */
	private String price(long edition) {
		final View cell = AppDriver.cover(newsstand.getWindow().getDecorView(), edition);
		// Returns null while the cover is not on the shelf yet, which is why callers compare with
		// a constant on the left, as in "R$ 4,90".equals(price(103)).
		return cell == null ? null : ((TextView) cell.findViewById(R.id.price)).getText().toString();
	}

	/** Downloads edition 101 and opens it on its first page. */
	private ReaderActivity open() throws Exception {
		final ReaderActivity reader = AppDriver.open(newsstand, 101);
		// Checks that the reader shows page 10101 and that its drawing matches the 1-10101.png
		// image.
		ReadEditionTest.assertShows(reader, (ContentPaginator) reader.findViewById(R.id.image), 10101, "1-10101.png");
		return reader;
	}

	private void back(Activity reader) {
		// The back press only sets the reader's result. Robolectric does not deliver it, so
		// receiveResult hands it to the newsstand explicitly.
		reader.onBackPressed();
		shadowOf(newsstand).receiveResult(reader.getIntent(), shadowOf(reader).getResultCode(), shadowOf(reader).getResultIntent());
	}

	@Test
	public void theTreeHoldsTheServersCategoriesAndALeafShowsItsEditions() throws Exception {
		assertEquals("Todos os livros", title());
		assertEquals(List.of("Atualidades", "Ciência", "Turismo", "Especiais"),
				rows().stream().map(row -> ((TextView) row.findViewById(R.id.name)).getText().toString()).collect(Collectors.toList()));
		// Index 2 is Turismo, by the list asserted just above. Picking that leaf narrows the shelf
		// to edition 103.
		rows().get(2).performClick();
		assertEquals("Turismo", title());
		assertTrue(AppDriver.idleUntil(() -> shelf().equals(List.of(103L)), 20000));
	}

	@Test
	public void theNextPageIsAskedByItsNumberAndThePreviousBringsTheFirstBack() throws Exception {
		newsstand.findViewById(R.id.next).performClick();
		// The page counter reads 2 as soon as the click returns, while the shelf empties later,
		// once the server's answer arrives.
		assertEquals("2", ((TextView) newsstand.findViewById(R.id.current)).getText().toString());
		assertTrue(AppDriver.idleUntil(() -> shelf().isEmpty(), 20000));
		newsstand.findViewById(R.id.previous).performClick();
		assertTrue(AppDriver.idleUntil(() -> shelf().equals(List.of(103L, 102L, 101L, 104L)), 20000));
	}

	@Test
	public void aSearchNeedsThreeLettersAndFindsTheTitles() throws Exception {
		final TextView text = (TextView) newsstand.findViewById(R.id.search_txt);
		// Two letters are refused with the min_search_lenght toast. Three letters ("fev") are
		// enough to search, and a phrase with a space works too.
		text.setText("fe");
		newsstand.findViewById(R.id.search).performClick();
		assertEquals(newsstand.getString(R.string.min_search_lenght), ShadowToast.getTextOfLatestToast());
		text.setText("fev");
		newsstand.findViewById(R.id.search).performClick();
		assertTrue(AppDriver.idleUntil(() -> shelf().equals(List.of(102L)), 20000));
		text.setText("especial de");
		newsstand.findViewById(R.id.search).performClick();
		assertTrue(AppDriver.idleUntil(() -> shelf().equals(List.of(103L)), 20000));
	}

	@Test
	public void theTitlesPopupPicksACategoryOrAllOfThem() throws Exception {
		newsstand.findViewById(R.id.title).performClick();
		final ListView list = (ListView) PinsTest.popup().findViewById(R.id.category_list);
		// Position 1 of the popup's list is Ciência, whose only edition is 102.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		assertEquals("Ciência", title());
		assertTrue(AppDriver.idleUntil(() -> shelf().equals(List.of(102L)), 20000));
		newsstand.findViewById(R.id.title).performClick();
		PinsTest.popup().findViewById(R.id.all_categories).performClick();
		assertEquals("Todos os livros", title());
		// After "all categories" only the count is checked, not the order of the four editions.
		assertTrue(AppDriver.idleUntil(() -> shelf().size() == 4, 20000));
	}

	@Test
	public void theBottomTabsSwitchBetweenMyLibraryAndTheCatalog() throws Exception {
		final View bar = newsstand.findViewById(R.id.bottom_menu);
		bar.findViewById(R.id.mlibrary).performClick();
		assertEquals("Meus Livros", title());
		assertTrue(AppDriver.idleUntil(() -> shelf().isEmpty(), 20000));
		assertTrue(bar.findViewById(R.id.mlibrary).isSelected());
		bar.findViewById(R.id.library).performClick();
		assertEquals("Todos os livros", title());
		assertTrue(AppDriver.idleUntil(() -> shelf().size() == 4, 20000));
	}

	@Test
	public void myLibraryListsTheDownloadedEditionAndItsDeleteRemovesIt() throws Exception {
		// Opening edition 101 downloads it, so after the reader closes, My Library holds exactly
		// that edition.
		back(open());
		newsstand.findViewById(R.id.bottom_menu).findViewById(R.id.mlibrary).performClick();
		assertTrue(AppDriver.idleUntil(() -> shelf().equals(List.of(101L)) && AppDriver.cover(newsstand.getWindow().getDecorView(), 101) != null, 20000));
		final TextView delete = (TextView) AppDriver.cover(newsstand.getWindow().getDecorView(), 101).findViewById(R.id.buy_content);
		assertEquals("Deletar", delete.getText().toString());
		delete.performClick();
		// The delete asks for confirmation, and the positive button of the latest dialog confirms
		// it.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(AppDriver.idleUntil(() -> shelf().isEmpty(), 20000));
	}

	@Test
	public void anEditionWithABookmarkIsAFavourite() throws Exception {
		final ReaderActivity reader = open();
		// A tap at half the page width comes before the bookmarks button is used. The popup's add
		// button then stores the bookmark that makes 101 a favourite.
		ReadEditionTest.tap(reader, reader.findViewById(R.id.image).getWidth() / 2);
		reader.findViewById(R.id.r_bookmarks).performClick();
		PinsTest.popup().findViewById(R.id.add_button).performClick();
		back(reader);
		newsstand.findViewById(R.id.my_pubs).performClick();
		assertEquals("Meus Favoritos", title());
		assertTrue(AppDriver.idleUntil(() -> shelf().equals(List.of(101L)), 20000));
	}

	@Test
	public void anAnnotationOpensTheReaderAtItsPageAndSharesTheServersText() throws Exception {
		server.registerAccount("ana@example.com", "segredo", "student|Ana|Aluna|Escola|101");
		AppDriver.signIn(newsstand, "ana@example.com", "segredo");
		final ReaderActivity reader = open();
		final ContentPaginator page = (ContentPaginator) reader.findViewById(R.id.image);
		ReadEditionTest.settled(page);
		PinsTest.pinWith(page, "Para a aula");
		// Polls the server's pins, using the session cookie, until the note made in the reader is
		// stored there.
		assertTrue(AppDriver.idleUntil(() -> CDServices.getPins(ShelfSpec.get().cookie, "Banca", 101).contains("Para a aula"), 20000));
		// The pin popup is dismissed before leaving, so it does not stay on top of the newsstand.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().dismiss();
		back(reader);

		newsstand.findViewById(R.id.anns).performClick();
		assertEquals("Minhas anotações", title());
		final GridView grid = (GridView) newsstand.findViewById(R.id.annotations);
		// The annotations grid fills asynchronously. One pin gives one card.
		assertTrue(AppDriver.idleUntil(() -> grid.getChildCount() == 1, 5000));
		final View annotation = grid.getChildAt(0);
		assertEquals("Para a aula", ((TextView) annotation.findViewById(R.id.annotation_text)).getText().toString());
		// the edition's title and cover, which the newsstand handed the reader
		assertEquals("Edição de Janeiro", ((TextView) annotation.findViewById(R.id.annotation_title)).getText().toString());
		assertEquals("https://sunflower.example/api/edition/101.jpg", ((DefaultCoverView) annotation.findViewById(R.id.cover_view)).journal().thumbUri());
		// the card has room for its cover, its page, its texts and its button beside the side bar
		assertTrue(annotation.findViewById(R.id.cover_view).getGlobalVisibleRect(new Rect())
				&& annotation.findViewById(R.id.page).getGlobalVisibleRect(new Rect()));
		for (int id : new int[] { R.id.annotation_title, R.id.annotation_text, R.id.share }) {
			assertTrue(AppDriver.whole(annotation.findViewById(id)));
		}
		annotation.findViewById(R.id.page).performClick();
		final Intent opened = shadowOf(newsstand).getNextStartedActivity();
		assertEquals(ReaderActivity.class.getName(), opened.getComponent().getClassName());
		// The card's page opens the reader at page set 10101, the page where the pin was made.
		assertEquals(10101, opened.getLongExtra("open_at_page_set", 0));
		annotation.findViewById(R.id.share).performClick();
		final Intent[] chooser = new Intent[1];
		// Sharing is asynchronous, so started intents are popped until a chooser appears. Any
		// other intent popped meanwhile is discarded.
		assertTrue(AppDriver.idleUntil(() -> (chooser[0] = shadowOf(newsstand).getNextStartedActivity()) != null
				&& Intent.ACTION_CHOOSER.equals(chooser[0].getAction()), 20000));
		final Intent shared = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
		// The shared text is the server's link to the pin, which ends in a numeric id.
		assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).matches("https://content\\.example/app/pins/\\d+"));
	}

	@Test
	public void helpShowsTheServersHelpPage() throws Exception {
		LibraryTest.assertHelpShowsItsPage(newsstand, newsstand.findViewById(R.id.help));
	}

	@Test
	public void hideTakesTheSideBarAwayAndShowsItAgain() throws Exception {
		final View hide = newsstand.findViewById(R.id.hide), bar = newsstand.findViewById(R.id.side_bar);
		hide.performClick();
		// Hiding is polled for because the bar only becomes GONE after the looper runs. Showing it
		// again is checked right away.
		assertTrue(AppDriver.idleUntil(() -> bar.getVisibility() == View.GONE, 5000));
		hide.performClick();
		assertEquals(View.VISIBLE, bar.getVisibility());
	}

	@Test
	public void aLoginRefreshesTheShelfUnlockedAndLogoutLocksItAgain() throws Exception {
		// Before login, edition 103 carries a price. The account registered next has edicao.103 in
		// its profile, and after sign-in the label turns to liberado_price.
		assertTrue(AppDriver.idleUntil(() -> "R$ 4,90".equals(price(103)), 20000));
		server.registerAccount("ana@example.com", "segredo", "student|Ana|Aluna|Escola|edicao.103");
		AppDriver.signIn(newsstand, "ana@example.com", "segredo");
		final TextView button = (TextView) newsstand.findViewById(R.id.loginButton);
		assertEquals("Logout", button.getText().toString());
		assertTrue(AppDriver.idleUntil(() -> newsstand.getString(R.string.liberado_price).equals(price(103)), 20000));

		// Logout flips the button back to Login, locks the content and opens the login screen
		// again, which next() must find within 5 s.
		button.performClick();
		assertEquals("Login", button.getText().toString());
		assertTrue(!LockedContent.newInstance().isContentUnlocked());
		AppDriver.next(newsstand, DefaultCactusLoginActivity.class, 5000);
	}
}
