/*
 * Each test starts the stub server, opens the newsstand and waits until edition 103's cover shows
 * "R$ 4,90", the sign that it is locked; teardown only stops the server. Tests sign in through
 * AppDriver. They then check the LockedContent unlock flag, the top bar's Login or Logoff text and
 * the cover's price label, which shows liberado_price while unlocked.
 */
package br.com.galvidor.atarde;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import br.com.galvidor.AppTestRunner;
import br.com.galvidor.shelves.activity.DefaultCactusLoginActivity;
import br.com.galvidor.shelves.content.LockedContent;
import br.com.galvidor.shelves.fragment.TimeoutActivity;

import contentserver.ContentServer;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

/** Login and logout from the newsstand's top bar, and what they lock. */
@RunWith(AppTestRunner.class)
public class LoginTest {

	private ContentServer server;
	private NewsstandActivity newsstand;

	@Before
	public void startServer() throws Exception {
		server = ContentServer.start(new File("stubs/data"));
		newsstand = AppDriver.newsstand();
		// the priced edition's cover shows its price: it is locked
		assertTrue(AppDriver.idleUntil(() -> "R$ 4,90".equals(price()), 20000));
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** The price label of the priced edition's cover. */
	private String price() {
		final View cell = AppDriver.cover(newsstand.getWindow().getDecorView(), 103);
		// Returns null while cover 103 is not in the view tree, which keeps idleUntil polling.
		return cell == null ? null : ((TextView) cell.findViewById(R.id.price)).getText().toString();
	}

	@Test
	public void aRefusedSignInKeepsThePricedEditionLocked() throws Exception {
		// No account is registered here, so the server refuses these credentials.
		final DefaultCactusLoginActivity login = AppDriver.login(newsstand, "ana@example.com", "segredo");
		assertTrue(AppDriver.idleUntil(() -> login.getString(R.string.acess_denied).equals(ShadowToast.getTextOfLatestToast()), 20000));
		// After the refusal the login screen must stay open.
		assertTrue(!login.isFinishing());
		assertTrue(!LockedContent.newInstance().isContentUnlocked());
		assertEquals("R$ 4,90", price());
	}

	@Test
	public void anAcceptedSignInUnlocksTheEditionAndLogoutLocksItAgain() throws Exception {
		// Registering the account makes the same credentials succeed.
		server.registerAccount("ana@example.com", "segredo", "student|Ana|Aluna|Escola|101");
		AppDriver.signIn(newsstand, "ana@example.com", "segredo");
		final TextView button = (TextView) newsstand.findViewById(R.id.loginButton);
		assertEquals("Logoff", button.getText().toString());
		assertTrue(AppDriver.idleUntil(() -> newsstand.getString(R.string.liberado_price).equals(price()), 20000));

		// The same button now logs off, and that must relock the content and restore the price.
		button.performClick();
		assertEquals("Login", button.getText().toString());
		assertTrue(!LockedContent.newInstance().isContentUnlocked());
		assertTrue(AppDriver.idleUntil(() -> "R$ 4,90".equals(price()), 20000));
	}

	@Test
	public void closingTheNewsstandLocksTheContentAgain() throws Exception {
		server.registerAccount("ana@example.com", "segredo", "student|Ana|Aluna|Escola|101");
		AppDriver.signIn(newsstand, "ana@example.com", "segredo");
		// Finishing the newsstand alone must clear the unlock.
		newsstand.finish();
		assertTrue(!LockedContent.newInstance().isContentUnlocked());
	}

	@Test
	public void anElapsedSessionLogsOutWhenTheNewsstandComesBack() throws Exception {
		server.registerAccount("ana@example.com", "segredo", "student|Ana|Aluna|Escola|101");
		AppDriver.signIn(newsstand, "ana@example.com", "segredo");
		final long start = newsstand.getSharedPreferences("_prefs", Context.MODE_PRIVATE).getLong("LOGGED_TIME_START", 0);
		// The stored start moves 31 minutes back (31 * 60 * 1000 = 1,860,000 ms), and the restart
		// must treat that session as elapsed. commit writes synchronously, so the restart reads
		// the new value.
		newsstand.getSharedPreferences("_prefs", Context.MODE_PRIVATE).edit().putLong("LOGGED_TIME_START", start - 31 * 60 * 1000).commit();
		AppDriver.restart(newsstand);
		assertTrue(!LockedContent.newInstance().isContentUnlocked());
		assertEquals("Login", ((TextView) newsstand.findViewById(R.id.loginButton)).getText().toString());
		// The timeout screen must follow the restart within five seconds.
		AppDriver.next(newsstand, TimeoutActivity.class, 5000);
	}
}
