/*
 * Checks push registration through GCMRegistrar and the analytics hits that the app logs under the
 * tag GAV2. The application registers at its start, and the tests call registerPush again to act
 * as a later start, checking what the content server records each time. The analytics test opens
 * edition 101 and reads the log for the screen, download, view and timing hits, each one prefixed
 * with the tracking id.
 */
package br.com.galvidor.atarde;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import br.com.galvidor.AppTestRunner;
import br.com.galvidor.reader.ReaderActivity;

import com.google.android.gcm.GCMRegistrar;

import contentserver.ContentServer;

import java.io.File;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Push registration at the app's start (the Application registers at each start; a test calls it
 * again as a new start would) and the analytics hits that the GA stand-in logs.
 */
@RunWith(AppTestRunner.class)
public class PushAnalyticsTest {

	private ContentServer server;
	/**
	 * The running Robolectric application, whose registerPush the tests call directly.
	 */
	private final NewsstandApplication app = (NewsstandApplication) RuntimeEnvironment.getApplication();

	@Before
	public void startServer() {
		server = ContentServer.start(new File("stubs/data"));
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
	public void aFirstStartRegistersWithGcmAndTheNextPostsTheIdToTheServerOnce() throws Exception {
		final String regId = GCMRegistrar.getRegistrationId(app);
		// The start has already got an id from GCM, but the server has not been sent it yet.
		assertFalse(regId.isEmpty());
		assertTrue(server.registrations().isEmpty());

		app.registerPush();
		// The post runs in the background, so the test waits for the registered-on-server flag for
		// up to 20 s.
		assertTrue(AppDriver.idleUntil(() -> GCMRegistrar.isRegisteredOnServer(app), 20000));
		assertEquals(List.of(regId), server.registrations());

		app.registerPush();
		// One second with nothing to wait for, so a second post would have reached the server by
		// now.
		AppDriver.idleUntil(() -> false, 1000);
		assertEquals(List.of(regId), server.registrations());
	}

	@Test
	public void aRefusedPostUnregistersTheDeviceFromGcm() throws Exception {
		assertFalse(GCMRegistrar.getRegistrationId(app).isEmpty());
		// The server refuses from now on, so the post fails and the app clears its GCM id.
		server.refuseRegistrations(true);
		app.registerPush();
		assertTrue(AppDriver.idleUntil(() -> GCMRegistrar.getRegistrationId(app).isEmpty(), 20000));
		assertFalse(GCMRegistrar.isRegisteredOnServer(app));
		assertTrue(server.registrations().isEmpty());
	}

	@Test
	public void openingAnEditionRecordsItsHitWithTheEditionsTagAndClosingItsReadingTime() throws Exception {
		final ReaderActivity reader = AppDriver.open(AppDriver.newsstand(), 101);
		final String trackingId = app.getString(R.string.ga_trackingId);
		assertTrue(hits(), hits().contains(trackingId + " view | Tela inicial"));
		assertTrue(hits(), hits().contains(trackingId + " event | Download | Iniciar"));
		assertTrue(hits(), hits().contains(trackingId + " event | Edição | Visualização | edicao-101 | 1"));
		reader.finish();
		// (?s) lets .* span the log's newlines, and \d+ takes any reading time; finishing the
		// reader is what logs the timing hit.
		assertTrue(hits(), hits().matches("(?s).*" + trackingId + " timing \\| Edição \\| \\d+ \\| Visualização \\| edicao-101.*"));
	}

	/** The GA stand-in's log lines. */
	private static String hits() {
		// The joined lines serve both as the text that is searched and as the failure message.
		final StringBuilder sb = new StringBuilder();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GAV2")) {
			sb.append(item.msg).append('\n');
		}
		return sb.toString();
	}
}
