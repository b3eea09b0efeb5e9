/*
 * Checks one small rule from each of several pieces of the shared commons code. The rules are the
 * MD5 text form, WHERE-clause quoting, byte counting in a channel copy, which failures
 * RetryCommand retries, the position a long press reports, the analytics lines written to the log,
 * and storing a purchase that has no order id. The tests reach the AnalyticsTracker and
 * PurchaseDatabase singletons.
 */
package br.com.galvidor.commons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;

import br.com.galvidor.AppTestRunner;
import br.com.galvidor.commons.analytics.AnalyticsTracker;
import br.com.galvidor.commons.awt.LongClickDetector;
import br.com.galvidor.commons.billing.Order;
import br.com.galvidor.commons.billing.PurchaseDatabase;
import br.com.galvidor.commons.billing.VerifiedPurchase;
import br.com.galvidor.commons.io.CopyUtils;
import br.com.galvidor.commons.security.MD5;
import br.com.galvidor.commons.sql.WhereBuilder;
import br.com.galvidor.commons.util.ApplicationException;
import br.com.galvidor.commons.util.Command;
import br.com.galvidor.commons.util.Observer;
import br.com.galvidor.commons.util.RetryCommand;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.WritableByteChannel;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(AppTestRunner.class)
public class CommonsRulesTest {

	@Test
	public void md5IsLowerCaseHexOf32Digits() {
		// Known digests of two short inputs pin both the algorithm and the lowercase, 32-digit hex
		// form.
		assertEquals("d41d8cd98f00b204e9800998ecf8427e", MD5.hash(""));
		assertEquals("0cc175b9c0f1b6a831c399e269772661", MD5.hash("a"));
	}

	@Test
	public void whereBuilderQuotesTextAndLeavesNumbers() {
		// Numbers go in bare (7). Text goes in single quotes with an inner quote doubled, so
		// d'agua becomes 'd''agua'. A LIKE value is also wrapped in % on both sides, and clauses
		// are joined by AND with single spaces.
		assertEquals("pageSetId = 7 AND word LIKE '%d''agua%' AND pageOrientation = 'P'",
				new WhereBuilder().column("pageSetId").equals().value(7L)
						.and().column("word").like().value("d'agua")
						.and().column("pageOrientation").equals().value("P").toString());
	}

	@Test
	public void aChannelCopyCountsTheBytesOnceWhenTheOutputTakesThemInPieces() throws Exception {
		final ByteArrayOutputStream written = new ByteArrayOutputStream();
		// An output channel that accepts at most 3 bytes per write, so the copy must loop: 10
		// bytes go out as 3, 3, 3 and 1.
		final WritableByteChannel slow = new WritableByteChannel() {
			public int write(ByteBuffer src) {
				final int n = Math.min(3, src.remaining());
				for (int i = 0; i < n; i++) {
					written.write(src.get());
				}
				return n;
			}

			public boolean isOpen() {
				return true;
			}

			public void close() {
			}
		};
		// The null Observer is cast to pick the overload. The return value must equal the 10 bytes
		// read, each byte counted once across the four partial writes.
		assertEquals(10, CopyUtils.copy(Channels.newChannel(new ByteArrayInputStream(new byte[10])), slow, (Observer) null));
		assertEquals(10, written.size());
	}

	@Test
	public void retryCommandRetriesOnADeclaredFailureAndItsSubclassesOnly() {
		// One-element arrays let the anonymous Command change the run count and the exception it
		// throws, since captured locals must be effectively final.
		final int[] runs = new int[1];
		final ApplicationException[] thrown = { new ApplicationException("sub") {
		} };
		final Command failing = new Command() {
			public void execute() {
				runs[0]++;
				throw thrown[0];
			}
		};
		// The thrown exception is a subclass of the declared one, so each failure is retried until
		// 3 runs are spent. The test also needs execute to return rather than throw.
		new RetryCommand.Builder(failing).retry(3).when(new ApplicationException()).execute();
		assertEquals(3, runs[0]);

		runs[0] = 0;
		// Now a plain ApplicationException is thrown while the declared type is a subclass of it,
		// so the first failure stops after 1 run.
		thrown[0] = new ApplicationException("plain");
		new RetryCommand.Builder(failing).retry(3).when(new ApplicationException() {
		}).execute();
		assertEquals(1, runs[0]);
	}

	@Test
	public void aLongPressReportsWhereTheFingerWentDownEvenAfterTheEventIsReused() {
		final float[] at = new float[2];
		final LongClickDetector detector = new LongClickDetector(new GestureDetector.SimpleOnGestureListener() {
			@Override
			public void onLongPress(MotionEvent e) {
				at[0] = e.getX();
				at[1] = e.getY();
			}
		});
		final MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0);
		detector.track(down);
		// Moving the same event after tracking it checks that the detector holds its own copy: the
		// long press must still report 10,20.
		down.setLocation(300, 400);
		// Advancing the main looper clock by 500 ms lets the delayed long-press callback run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(10, at[0], 0);
		assertEquals(20, at[1], 0);
	}

	@Test
	public void aCompletedPurchaseAndAFailedDownloadReachAnalytics() {
		AnalyticsTracker.getInstance().purchaseCompleted("p1", "", "p1", "");
		AnalyticsTracker.getInstance().downloadEditionFail("edicao-1");
		final StringBuilder hits = new StringBuilder();
		// The tracker's hits are read back from the log under tag GAV2, one message per line. The
		// whole text becomes the failure message.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GAV2")) {
			hits.append(item.msg).append('\n');
		}
		assertTrue(hits.toString(), hits.indexOf("event | Compra | Finalizada | p1 | 1") >= 0);
		assertTrue(hits.toString(), hits.indexOf("event | Download | Erro | edicao-1 | 1") >= 0);
	}

	@Test
	public void anOrderWithNoIdIsKeptUnderItsProduct() {
		final PurchaseDatabase purchases = PurchaseDatabase.getInstance(RuntimeEnvironment.getApplication());
		// The order has purchaseState 0 and a productId but no order id.
		for (Order order : VerifiedPurchase.fromJson("{\"orders\":[{\"purchaseState\":0,\"productId\":\"edicao.9\","
				+ "\"packageName\":\"br.com.galvidor.atarde\",\"purchaseTime\":1}]}", true).orders()) {
			purchases.addPurchase(order);
		}
		assertTrue(purchases.isPurchased("edicao.9"));
	}
}
