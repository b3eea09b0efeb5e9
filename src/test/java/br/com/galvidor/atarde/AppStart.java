package br.com.galvidor.atarde;

import android.app.Activity;

import br.com.galvidor.AppTestRunner;
import br.com.galvidor.shelves.view.TitledJournalView2;

import com.google.android.gcm.GCMRegistrar;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

/**
 * The app's start under Robolectric, the host here: from the launcher to the newsstand, with a
 * screenshot of each screen under target/screens and the texts it shows; then, as a reader would, a
 * tap on the first free cover opens its edition and a swipe turns its page. The content server of
 * stubs/ must be running (see the README).
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		Activity screen = AppDriver.launch();
		int i = 1;
		for (; !(screen instanceof NewsstandActivity); i++) {
			show(screen, i, 500);
			screen = AppDriver.next(screen, 15000);
		}
		final Activity newsstand = screen;
		show(newsstand, i++, 8000);

		for (TitledJournalView2 cell : AppDriver.all(newsstand.getWindow().getDecorView(), TitledJournalView2.class, new ArrayList<TitledJournalView2>())) {
			if (cell.getJournal().price().isEmpty()) {
				final Activity reader = AppDriver.open(newsstand, cell.getJournal().id());
				show(reader, i++, 5000);
				AppDriver.swipe(reader, 0.9f, 0.1f, 200);
				show(reader, i++, 3000);
				break;
			}
		}
		// the app's next start, as a new process runs the Application again: the id that the GCM
		// stand-in gave at this start is posted to the content server
		final NewsstandApplication app = (NewsstandApplication) RuntimeEnvironment.getApplication();
		app.registerPush();
		AppDriver.idleUntil(() -> GCMRegistrar.isRegisteredOnServer(app), 10000);
		System.out.println("push: " + GCMRegistrar.getRegistrationId(app) + " registered on the server: " + GCMRegistrar.isRegisteredOnServer(app));
		// what the app sent to analytics (the stand-in writes each hit to the log)
		for (ShadowLog.LogItem hit : ShadowLog.getLogsForTag("GAV2")) {
			System.out.println("analytics: " + hit.msg);
		}
	}

	private static void show(Activity screen, int i, long millis) throws Exception {
		AppDriver.idleUntil(() -> false, millis);
		final String name = i + "-" + screen.getClass().getSimpleName();
		System.out.println(name + " (" + AppDriver.screenshot(screen, name) + "): " + AppDriver.texts(screen));
	}
}
