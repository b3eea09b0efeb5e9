package br.com.galvidor.atarde;

import android.app.Activity;

import br.com.galvidor.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start under Robolectric, the host here: from the launcher to the newsstand, with a
 * screenshot of each screen under target/screens and the texts it shows. The content server of
 * stubs/ must be running (see the README).
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		Activity screen = AppDriver.launch();
		for (int i = 1; screen != null; i++) {
			AppDriver.idleUntil(() -> false, screen instanceof NewsstandActivity ? 8000 : 500);
			final String name = i + "-" + screen.getClass().getSimpleName();
			System.out.println(name + " (" + AppDriver.screenshot(screen, name) + "): " + AppDriver.texts(screen));
			screen = screen instanceof NewsstandActivity ? null : AppDriver.next(screen, 15000);
		}
	}
}
