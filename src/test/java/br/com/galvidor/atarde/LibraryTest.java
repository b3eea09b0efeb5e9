package br.com.galvidor.atarde;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import br.com.galvidor.AppTestRunner;
import br.com.galvidor.reader.ReaderActivity;
import br.com.galvidor.shelves.fragment.DownloadLibraryFragment;
import br.com.galvidor.shelves.fragment.LocalLibraryFragment;
import br.com.galvidor.shelves.view.TitledJournalView2;

import contentserver.ContentServer;

import java.io.File;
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
		final View button = withText(newsstand.getWindow().getDecorView(), newsstand.getString(text));
		button.performClick();
	}

	private static View withText(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			final View ret = withText(((ViewGroup) view).getChildAt(i), text);
			if (ret != null) {
				return ret;
			}
		}
		return null;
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
		assertTrue(AppDriver.idleUntil(() -> showing(DownloadLibraryFragment.class) && shelf().size() == 3, 20000));
	}
}
