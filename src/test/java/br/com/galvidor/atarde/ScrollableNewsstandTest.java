/*
 * Launches the HTML newsstand against the stub content server, fetches the catalog with refresh,
 * and waits until four editions show. shelf() collects the edition ids in display order: the large
 * slot's edition first, then those of whichever library fragment is in the container. cell(),
 * html() and open() let the tests find an edition's view, read the HTML given to a web view, and
 * go from a cover to the reader. The tests cover the gallery and its details dialog, opening and
 * deleting an edition, the tab switch, a refused login and its portal links, and the banner with
 * the help screen.
 */
package br.com.galvidor.atarde;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Gallery;
import android.widget.TextView;

import br.com.galvidor.AppTestRunner;
import br.com.galvidor.commons.activity.WebActivity;
import br.com.galvidor.reader.ReaderActivity;
import br.com.galvidor.reader.fragment.AdvertisementFragment;
import br.com.galvidor.renderer.view.RichPageView;
import br.com.galvidor.shelves.activity.EglLoginActivity;
import br.com.galvidor.shelves.content.JournalAdapter;
import br.com.galvidor.shelves.content.LockedContent;
import br.com.galvidor.shelves.fragment.GridLibraryFragment;
import br.com.galvidor.shelves.fragment.ScrollableLibraryFragment;
import br.com.galvidor.shelves.fragment.SumaryDialogFragment;
import br.com.galvidor.shelves.view.HtmlMagazineView;

import contentserver.ContentServer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The scrollable newsstand's jobs, from its own launcher entry. */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScrollableNewsstandTest {

	private ContentServer server;
	private HtmlNewsstandActivity newsstand;

	@Before
	public void startServer() throws Exception {
		server = ContentServer.start(new File("stubs/data"));
		// The activity is launched directly, not through the reader's newsstand.
		newsstand = AppDriver.launch(HtmlNewsstandActivity.class);
		// the first start has no catalog cached: refresh fetches it
		newsstand.findViewById(R.id.refresh).performClick();
		// Refresh fills the shelf asynchronously, so the setup polls for up to 20 seconds until
		// four editions are listed.
		assertTrue(AppDriver.idleUntil(() -> shelf().size() == 4, 20000));
	}

	@After
	public void stopServer() throws Exception {
		try {
			// The server stops in finally, even when the settle wait throws.
			ReadEditionTest.settled();
		} finally {
			server.stop();
		}
	}

	/** The editions of the tab shown: the large one first, then the gallery's or my library's. */
	private List<Long> shelf() {
		final List<Long> ret = new ArrayList<Long>();
		final ViewGroup large = (ViewGroup) newsstand.findViewById(R.id.content);
		// The large slot counts only when it exists, has a child, and that child has a journal.
		// Before loading, it adds nothing.
		if (large != null && large.getChildCount() > 0 && ((HtmlMagazineView) large.getChildAt(0)).journal() != null) {
			ret.add(((HtmlMagazineView) large.getChildAt(0)).journal().id());
		}
		final Fragment shown = newsstand.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		// Any other fragment, or an empty container, gives a null adapter, and the loop then adds
		// no ids.
		final JournalAdapter adapter = shown instanceof GridLibraryFragment ? ((GridLibraryFragment) shown).adapter()
				: shown instanceof ScrollableLibraryFragment ? ((ScrollableLibraryFragment) shown).adapter() : null;
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			ret.add(adapter.getItem(i).id());
		}
		return ret;
	}

	private HtmlMagazineView cell(long edition) {
		// Searches every HtmlMagazineView in the window and returns the first shown one for the
		// edition. It returns null when none is shown, which callers handle by polling.
		for (HtmlMagazineView cell : AppDriver.all(newsstand.getWindow().getDecorView(), HtmlMagazineView.class, new ArrayList<HtmlMagazineView>())) {
			if (cell.journal() != null && cell.journal().id() == edition && cell.isShown()) {
				return cell;
			}
		}
		return null;
	}

	/** The HTML that the web view, or the view's, shows. */
	private static String html(View view) {
		// Takes a WebView itself or a view holding one with id html. Only loadDataWithBaseURL
		// content is read, so a URL load is not seen here.
		return shadowOf((WebView) (view instanceof WebView ? view : view.findViewById(R.id.html))).getLastLoadDataWithBaseURL().data;
	}

	private boolean showing(Class<?> fragment) {
		// A null fragment is never an instance, so an empty container reads as false.
		return fragment.isInstance(newsstand.getSupportFragmentManager().findFragmentById(R.id.fragment_container));
	}

	/** Taps the edition's cover and starts the reader that it opens. */
	private ReaderActivity open(long edition) throws Exception {
		// a swipe along the gallery brings the edition to its middle
		((Gallery) newsstand.findViewById(R.id.editions)).setSelection(shelf().indexOf(edition) - 1);
		// The selection made above is one less than the shelf index, because shelf() puts the
		// large edition first. Edition 101 at index 2 of [103, 102, 101, 104] selects gallery item
		// 1. The click is made only once its listener is set.
		assertTrue(AppDriver.idleUntil(() -> cell(edition) != null && cell(edition).findViewById(R.id.thumbnail).hasOnClickListeners(), 20000));
		cell(edition).findViewById(R.id.thumbnail).performClick();
		// Waits up to 30 seconds for the reader started from the newsstand.
		return AppDriver.next(newsstand, ReaderActivity.class, 30000);
	}

	@Test
	public void theGalleryShowsTheCatalogFromTheTemplatesTheFirstLargeAndItsDetails() throws Exception {
		// The first id is the large slot's edition, followed by the gallery's in adapter order.
		assertEquals(List.of(103L, 102L, 101L, 104L), shelf());
		final HtmlMagazineView first = (HtmlMagazineView) ((ViewGroup) newsstand.findViewById(R.id.content)).getChildAt(0);
		assertEquals("<html><body><b>Edição Especial de Março / março de 2024</b><br/><i>Guia de viagens</i>"
				+ "<p>Roteiros pelo litoral e pelo interior, com dicas de hospedagem e gastronomia.</p><b>R$ 4,90</b></body></html>", html(first));
		assertEquals("<html><body><b>Edição de Fevereiro</b><br/>fevereiro de 2024<br/><b> </b></body></html>", html(cell(102)));

		((TextView) first.findViewById(R.id.sumary)).performClick();
		// The details dialog is committed asynchronously, so the test polls for its tag before
		// reading it.
		assertTrue(AppDriver.idleUntil(() -> newsstand.getSupportFragmentManager().findFragmentByTag(SumaryDialogFragment.TAG) != null, 5000));
		final SumaryDialogFragment details = (SumaryDialogFragment) newsstand.getSupportFragmentManager().findFragmentByTag(SumaryDialogFragment.TAG);
		// The dialog's HTML view is the second child of the magazine container's parent.
		assertEquals("<html><body><h3>Guia de viagens</h3><p>Roteiros pelo litoral e pelo interior, com dicas de hospedagem e gastronomia.</p></body></html>",
				html(((ViewGroup) details.getDialog().findViewById(R.id.magazine_container).getParent()).getChildAt(1)));
	}

	@Test
	public void aDownloadedEditionOpensInTheReaderAndItsDeleteTakesItFromMyLibrary() throws Exception {
		final ReaderActivity reader = open(101);
		reader.onBackPressed();
		newsstand.findViewById(R.id.mlib).performClick();
		// After the reader has been opened and closed, the library tab must list 101 alone.
		assertTrue(AppDriver.idleUntil(() -> showing(GridLibraryFragment.class) && shelf().equals(List.of(101L)), 20000));
		assertEquals("Excluir", ((TextView) cell(101).findViewById(R.id.sumary)).getText().toString());
		cell(101).findViewById(R.id.sumary).performClick();
		// Confirming the latest alert dialog's positive button must leave the library empty.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(AppDriver.idleUntil(() -> shelf().isEmpty(), 20000));
	}

	@Test
	public void theTabsSwitchBetweenTheGalleryWithItsBannerAndMyLibrary() throws Exception {
		newsstand.findViewById(R.id.mlib).performClick();
		assertTrue(AppDriver.idleUntil(() -> showing(GridLibraryFragment.class), 10000));
		// The banner container is gone on the library tab and visible again on the gallery tab.
		assertEquals(View.GONE, newsstand.findViewById(R.id.ad_fragment_container).getVisibility());
		assertTrue(newsstand.findViewById(R.id.mlib).isSelected());
		newsstand.findViewById(R.id.lib).performClick();
		assertTrue(AppDriver.idleUntil(() -> showing(ScrollableLibraryFragment.class) && shelf().size() == 4, 10000));
		assertEquals(View.VISIBLE, newsstand.findViewById(R.id.ad_fragment_container).getVisibility());
	}

	@Test
	public void aRefusedLoginKeepsTheEditionLockedAndItsLinksOpenThePortal() throws Exception {
		final TextView button = (TextView) newsstand.findViewById(R.id.loginButton);
		assertEquals("Login", button.getText().toString());
		button.performClick();
		final EglLoginActivity login = AppDriver.next(newsstand, EglLoginActivity.class, 5000);
		((TextView) login.findViewById(R.id.username_egl)).setText("ana@example.com");
		((TextView) login.findViewById(R.id.password_egl)).setText("segredo");
		login.findViewById(R.id.confirm_egl).performClick();
		// The refusal shows as a toast, and the content must stay locked.
		assertTrue(AppDriver.idleUntil(() -> "Acesso negado!".equals(ShadowToast.getTextOfLatestToast()), 20000));
		assertTrue(!LockedContent.newInstance().isContentUnlocked());
		login.onBackPressed();
		// The login result is handed back by hand, and the button label must not change.
		shadowOf(newsstand).receiveResult(login.getIntent(), shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
		assertEquals("Login", button.getText().toString());

		// offline, the login screen says so
		shadowOf((ConnectivityManager) login.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		login.findViewById(R.id.confirm_egl).performClick();
		assertEquals(login.getString(R.string.msg_offline), String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));

		login.findViewById(R.id.forgot_pass_egl).performClick();
		// Each portal button starts a WebActivity with its address in the URL_TO_LOAD extra.
		assertEquals("https://portal.publisher.example/data/banca/activation/forgot",
				AppDriver.next(login, WebActivity.class, 5000).getIntent().getStringExtra("URL_TO_LOAD"));
		login.findViewById(R.id.activation_egl).performClick();
		assertEquals("https://portal.publisher.example/data/banca/activation",
				AppDriver.next(login, WebActivity.class, 5000).getIntent().getStringExtra("URL_TO_LOAD"));
	}

	@Test
	public void theBannerAndTheHelpScreenShowTheServersPages() throws Exception {
		assertTrue(newsstand.getSupportFragmentManager().findFragmentById(R.id.ad_fragment_container) instanceof AdvertisementFragment);
		// the page of the publisher's ads section advertisement_cover_top
		final View banner = newsstand.findViewById(R.id.ad_fragment_container);
		// The banner counts as loaded once a RichPageView is inside it and the container has a
		// height.
		assertTrue(AppDriver.idleUntil(() -> AppDriver.find(banner, RichPageView.class) != null && banner.getHeight() > 0, 20000));
		LibraryTest.assertHelpShowsItsPage(newsstand, newsstand.findViewById(R.id.help));
	}
}
