package br.com.galvidor.atarde;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import br.com.galvidor.AppTestRunner;
import br.com.galvidor.commons.activity.WebActivity;
import br.com.galvidor.reader.ReaderActivity;
import br.com.galvidor.reader.activity.HelpActivity;
import br.com.galvidor.shelves.fragment.DownloadLibraryFragment;
import br.com.galvidor.shelves.fragment.LocalLibraryFragment;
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
import org.robolectric.shadows.ShadowAlertDialog;

/** The default newsstand's tabs and my library, from the launcher. */
@RunWith(AppTestRunner.class)
public class LibraryTest {

	private ContentServer server;
	private NewsstandActivity newsstand;

	@Before
	public void startServer() throws Exception {
		server = ContentServer.start(new File("stubs/data"));
		newsstand = AppDriver.newsstand();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Taps the bottom bar's button with that text. */
	private void tab(int text) {
		withText(newsstand.getWindow().getDecorView(), newsstand.getString(text)).performClick();
	}

	/** The topmost view showing the text: the last one drawn. */
	private static View withText(View view, String text) {
		View ret = view instanceof TextView && text.equals(((TextView) view).getText().toString()) ? view : null;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			final View child = withText(((ViewGroup) view).getChildAt(i), text);
			ret = child != null ? child : ret;
		}
		return ret;
	}

	private List<Long> shelf() {
		final List<Long> ret = new ArrayList<Long>();
		for (TitledJournalView2 cell : AppDriver.cells(newsstand.getWindow().getDecorView(), new ArrayList<TitledJournalView2>())) {
			if (cell.getJournal() != null && cell.isShown()) {
				ret.add(cell.getJournal().id());
			}
		}
		return ret;
	}

	private boolean showing(Class<?> fragment) {
		return fragment.isInstance(newsstand.getSupportFragmentManager().findFragmentById(R.id.container));
	}

	@Test
	public void myLibraryListsTheDownloadedEditionWhoseDeleteAsksAndRemovesIt() throws Exception {
		final ReaderActivity reader = AppDriver.open(newsstand, 101);
		reader.onBackPressed();
		shadowOf(newsstand).receiveResult(reader.getIntent(), shadowOf(reader).getResultCode(), shadowOf(reader).getResultIntent());

		tab(R.string.my_library_name);
		assertTrue(AppDriver.idleUntil(() -> showing(LocalLibraryFragment.class) && shelf().equals(List.of(101L)), 20000));
		final TextView delete = (TextView) AppDriver.cover(newsstand.getWindow().getDecorView(), 101).findViewById(R.id.buy_content);
		delete.performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(AppDriver.idleUntil(() -> shelf().isEmpty(), 20000));

		tab(R.string.library_name);
		assertTrue(AppDriver.idleUntil(() -> showing(DownloadLibraryFragment.class) && shelf().size() == 4, 20000));
	}

	@Test
	public void theTabsSwitchAndTheNewsstandComesBackOnTheLastOne() throws Exception {
		tab(R.string.my_library_name);
		assertTrue(AppDriver.idleUntil(() -> showing(LocalLibraryFragment.class), 10000));
		newsstand = (NewsstandActivity) AppDriver.recreate(newsstand);
		assertTrue(AppDriver.idleUntil(() -> showing(LocalLibraryFragment.class), 10000));
		tab(R.string.library_name);
		assertTrue(AppDriver.idleUntil(() -> showing(DownloadLibraryFragment.class), 10000));
	}

	@Test
	public void refreshShowsWhatChangedInTheCatalog() throws Exception {
		final File properties = new File("stubs/data/publisher-1/editions/102/edition.properties");
		final byte[] kept = Files.readAllBytes(properties.toPath());
		assertTrue(AppDriver.idleUntil(() -> shelf().size() == 4, 20000));
		try {
			Files.write(properties.toPath(), (new String(kept, StandardCharsets.UTF_8) + "\ntitle=Edição de Fevereiro, revista\n").getBytes(StandardCharsets.UTF_8));
			newsstand.findViewById(R.id.refreshTopButton).performClick();
			assertTrue(AppDriver.idleUntil(() -> "Edição de Fevereiro, revista".equals(title(102)), 20000));
		} finally {
			Files.write(properties.toPath(), kept);
		}
	}

	private String title(long edition) {
		final TitledJournalView2 cell = AppDriver.cover(newsstand.getWindow().getDecorView(), edition);
		return cell == null ? null : ((TextView) cell.findViewById(R.id.name)).getText().toString();
	}

	@Test
	public void theBarsHelpOpensTheHelpScreenAndTheClientLogoItsSite() throws Exception {
		newsstand.findViewById(R.id.helpButton).performClick();
		AppDriver.next(newsstand, HelpActivity.class, 5000);
		newsstand.findViewById(R.id.logo_cliente).performClick();
		final WebActivity site = AppDriver.next(newsstand, WebActivity.class, 5000);
		assertEquals(newsstand.getString(R.string.url_cliente), site.getIntent().getStringExtra("URL_TO_LOAD"));
	}
}
