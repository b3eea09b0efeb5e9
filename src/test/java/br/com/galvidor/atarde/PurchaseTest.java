/*
 * Tests the launcher's purchase flow for the priced edition 103 against the content server and
 * AppDriver.market, whose answers each test sets: the signing key, the products bought, and
 * refunds. KeyedNewsstand makes the billing client check signatures with this class's own RSA
 * public key, so the market's answers pass only when they are signed with KEYS. UnbilledNewsstand
 * has no billing service at all. Each test opens a launcher, waits for the cover's price, taps it,
 * and then waits on dialogs, toasts, the cover's lock state and the names of the requests that the
 * market received.
 */
package br.com.galvidor.atarde;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import br.com.galvidor.AppTestRunner;
import br.com.galvidor.commons.billing.BaseBillingService;
import br.com.galvidor.shelves.view.DefaultCoverView;

import contentserver.ContentServer;

import java.io.File;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** A priced, locked cover leads to the market's purchase, which the market's stand-in answers unpaid. */
@RunWith(AppTestRunner.class)
public class PurchaseTest {

	/** The key pair that only this test makes: the market signs with its private key when the test says so. */
	private static final KeyPair KEYS = keyPair();

	/** The newsstand whose billing client verifies with the test's public key. */
	public static class KeyedNewsstand extends NewsstandActivity {

		@Override
		protected BaseBillingService newBillingService() {
			return new AppBillingService() {

				@Override
				protected String publicKey() {
					// The X.509 encoding of the public key in Base64, with NO_WRAP so the key is
					// one line with no line breaks.
					return Base64.encodeToString(KEYS.getPublic().getEncoded(), Base64.NO_WRAP);
				}
			};
		}
	}

	/** A newsstand with in-app billing disabled. */
	public static class UnbilledNewsstand extends NewsstandActivity {

		@Override
		protected BaseBillingService newBillingService() {
			// With no billing service, a tap on a priced cover ends in the lb_buy_failed toast.
			return null;
		}
	}

	private ContentServer server;

	@Before
	public void startServer() {
		server = ContentServer.start(new File("stubs/data"));
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/**
	 * A fresh RSA pair with the provider's default size; the checked exception is wrapped so the
	 * static field initializer can call this.
	 */
	private static KeyPair keyPair() {
		try {
			return KeyPairGenerator.getInstance("RSA").generateKeyPair();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Taps the priced edition's locked cover. */
	private static void tapPricedCover(NewsstandActivity newsstand) throws Exception {
		// The price shows only once the shelf has loaded cover 103, so tapping before then would
		// find no cell; the wait lasts up to 20 s.
		assertTrue(AppDriver.idleUntil(() -> "R$ 4,90".equals(price(newsstand)), 20000));
		AppDriver.cover(newsstand.getWindow().getDecorView(), 103).findViewById(R.id.thumbnail).performClick();
	}

	private static String price(NewsstandActivity newsstand) {
		final View cell = AppDriver.cover(newsstand.getWindow().getDecorView(), 103);
		// Returns null while cover 103 is not laid out, so idleUntil can poll this before the
		// shelf loads.
		return cell == null ? null : ((TextView) cell.findViewById(R.id.price)).getText().toString();
	}

	/** Whether the priced cover is locked, with its buy button shown (else it downloads on a tap). */
	private static boolean locked(NewsstandActivity newsstand, boolean locked) {
		final View cell = AppDriver.cover(newsstand.getWindow().getDecorView(), 103);
		// Both the cover view's lock state and the buy button's visibility must match the flag; a
		// cover that is half unlocked counts as neither locked nor unlocked.
		return ((DefaultCoverView) cell.findViewById(R.id.cover_view)).isLockedThumbnailState() == locked
				&& (cell.findViewById(R.id.buy_content).getVisibility() == View.VISIBLE) == locked;
	}

	private static boolean shows(String message) {
		final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// True only for the latest alert dialog, only while it is showing, and only when its
		// message matches exactly.
		return dialog != null && dialog.isShowing() && message.equals(shadowOf(dialog).getMessage().toString());
	}

	/** Taps the priced cover with the market paid for it and signing with the given key. */
	private static NewsstandActivity buy(KeyPair signing) throws Exception {
		final NewsstandActivity newsstand = AppDriver.newsstand(KeyedNewsstand.class);
		// The market is set up before the tap, so the first purchase answer is already signed with
		// the given key and marked bought.
		AppDriver.market.signWith(signing.getPrivate());
		AppDriver.market.setBought("edicao.103");
		tapPricedCover(newsstand);
		return newsstand;
	}

	@Test
	public void anUnpaidPurchaseEndsCancelledAndTheCoverStaysLocked() throws Exception {
		// The default launcher with a market that is not set as bought: the purchase ends
		// cancelled and the cover keeps its lock and price.
		final NewsstandActivity newsstand = AppDriver.newsstand();
		tapPricedCover(newsstand);
		assertTrue(AppDriver.idleUntil(() -> shows("A compra do item foi cancelada"), 10000));
		assertTrue(locked(newsstand, true));
		assertEquals("R$ 4,90", price(newsstand));
	}

	@Test
	public void aPurchaseAfterACancelledOneUnlocksTheEdition() throws Exception {
		final NewsstandActivity newsstand = AppDriver.newsstand(KeyedNewsstand.class);
		AppDriver.market.signWith(KEYS.getPrivate());
		tapPricedCover(newsstand);
		assertTrue(AppDriver.idleUntil(() -> shows("A compra do item foi cancelada"), 10000));
		// Dismissing the first dialog lets later checks see the state after the second tap rather
		// than this dialog.
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		AppDriver.market.setBought("edicao.103");
		tapPricedCover(newsstand);
		// the product's latest order decides
		assertTrue(AppDriver.idleUntil(() -> locked(newsstand, false), 10000));
	}

	@Test
	public void aSignedPurchaseThatTheTestSetsBoughtUnlocksTheEditionForDownload() throws Exception {
		final NewsstandActivity newsstand = buy(KEYS);
		assertTrue(AppDriver.idleUntil(() -> "Edição de Edição Especial de Março disponível para Download"
				.equals(ShadowToast.getTextOfLatestToast()), 10000));
		assertTrue(AppDriver.idleUntil(() -> locked(newsstand, false), 10000));
		// The confirmation reaches the market only after the signed purchase was accepted.
		assertTrue(AppDriver.market.received().contains("CONFIRM_NOTIFICATIONS"));
	}

	@Test
	public void aRefundLocksTheEditionAgain() throws Exception {
		final NewsstandActivity newsstand = buy(KEYS);
		assertTrue(AppDriver.idleUntil(() -> locked(newsstand, false), 10000));
		AppDriver.market.refund("edicao.103");
		// Both conditions are checked in the same poll, so the refund dialog and the lock must
		// hold at once.
		assertTrue(AppDriver.idleUntil(() -> shows("O item edicao.103 foi rembolsado com sucesso") && locked(newsstand, true), 10000));
	}

	@Test
	public void aWrongSignatureUnlocksNothing() throws Exception {
		// A pair that the client does not know, so the market's signature cannot verify.
		final NewsstandActivity newsstand = buy(keyPair());
		// Waiting for this request shows that the purchase answer was asked for before the lock is
		// checked.
		assertTrue(AppDriver.idleUntil(() -> AppDriver.market.received().contains("GET_PURCHASE_INFORMATION"), 10000));
		// A condition that is never true runs the clock for the full 2 s, giving any late unlock
		// time to show.
		AppDriver.idleUntil(() -> false, 2000);
		assertTrue(locked(newsstand, true));
		assertFalse(AppDriver.market.received().contains("CONFIRM_NOTIFICATIONS"));
	}

	@Test
	public void theRestoreRunsOnce() throws Exception {
		AppDriver.newsstand();
		assertTrue(AppDriver.idleUntil(() -> AppDriver.market.received().contains("RESTORE_TRANSACTIONS"), 10000));
		AppDriver.idleUntil(() -> false, 1000);
		AppDriver.newsstand();
		// Two billing-support checks show that the second launcher has started its billing client.
		assertTrue(AppDriver.idleUntil(() -> Collections.frequency(AppDriver.market.received(), "CHECK_BILLING_SUPPORTED") == 2, 10000));
		AppDriver.idleUntil(() -> false, 1000);
		// The restore was asked for once, even though two launchers started.
		assertEquals(1, Collections.frequency(AppDriver.market.received(), "RESTORE_TRANSACTIONS"));
	}

	@Test
	public void withoutBillingTheTapTellsThePurchaseFailed() throws Exception {
		final NewsstandActivity newsstand = AppDriver.newsstand(UnbilledNewsstand.class);
		tapPricedCover(newsstand);
		// Read without waiting, because the toast is already there when the tap returns.
		assertEquals(newsstand.getString(R.string.lb_buy_failed), ShadowToast.getTextOfLatestToast());
		assertTrue(locked(newsstand, true));
	}
}
