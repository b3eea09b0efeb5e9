/*
 * Signs in through the AppDriver helpers against a ContentServer started fresh for each test from
 * stubs/data, with an account that carries two credentials and a link between editions 101 and
 * 102. The test picks the teacher option in the chooser that follows, then checks the shelf spec,
 * the stored user type and the linked-edition extras the reader gets for edition 101. Teardown
 * waits on ReadEditionTest.settled, and the finally stops the server even when that wait throws.
 */
package br.com.galvidor.atarde;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.ListView;
import android.widget.TextView;

import br.com.galvidor.AppTestRunner;
import br.com.galvidor.reader.ReaderActivity;
import br.com.galvidor.shelves.application.ShelfSpec;
import br.com.galvidor.shelves.fragment.CredentialSelectorActivity;

import contentserver.ContentServer;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** A sign-in whose answer carries several credentials and linked editions, from the launcher. */
@RunWith(AppTestRunner.class)
public class CredentialsTest {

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

	@Test
	public void severalCredentialsBringTheChooserWhoseChoiceIsKeptAndTheSignInsLinksGoToTheReader() throws Exception {
		server.registerAccount("ana@example.com", "segredo", "student|Ana|Aluna|Escola|101", "teacher|Ana|Professora|Escola|101,102")
				.link("101", "102");
		AppDriver.signIn(newsstand, "ana@example.com", "segredo");
		final CredentialSelectorActivity chooser = AppDriver.next(newsstand, CredentialSelectorActivity.class, 5000);
		final ListView options = (ListView) chooser.findViewById(R.id.options);
		assertEquals(2, options.getAdapter().getCount());
		// The loop clicks whichever row reads "Professor", so the test does not depend on the
		// order in which the chooser lists the credentials.
		for (int i = 0; i < options.getAdapter().getCount(); i++) {
			if ("Professor".equals(((TextView) options.getAdapter().getView(i, null, options)).getText().toString())) {
				options.performItemClick(null, i, i);
			}
		}
		assertTrue(chooser.isFinishing());
		// The kept choice is the teacher credential: the shelf spec now holds that credential's
		// editions, 101,102.
		assertEquals("101,102", ShelfSpec.get().credentials);
		assertEquals("teacher", newsstand.getSharedPreferences("_prefs", Context.MODE_PRIVATE).getString("logged_user_type", ""));

		final ReaderActivity reader = AppDriver.open(newsstand, 101);
		assertEquals("102", reader.getIntent().getStringExtra("linked_edition_id"));
		assertEquals("Edição de Fevereiro", reader.getIntent().getStringExtra("linked_edition_name"));
	}
}
