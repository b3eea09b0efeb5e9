/*
 * Starts one server for the whole class from stubs/data. The test builds the expected texts from
 * every edition's properties file: each title, plus each price that is not empty. It then follows
 * the app's screens from the launcher until the newsstand appears and checks that every expected
 * text shows there.
 */
package br.com.galvidor.atarde;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import br.com.galvidor.AppTestRunner;

import contentserver.ContentServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Properties;
import java.util.TreeSet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class NewsstandStartTest {

	private static final File DATA = new File("stubs/data");
	private static ContentServer server;

	@BeforeClass
	public static void startServer() {
		server = ContentServer.start(DATA);
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Test
	public void theLauncherReachesTheNewsstandWhoseShelfListsTheCatalogWithPrices() throws Exception {
		final TreeSet<String> shown = new TreeSet<String>();
		for (File edition : new File(DATA, "publisher-1/editions").listFiles()) {
			final Properties properties = new Properties();
			properties.load(new InputStreamReader(new FileInputStream(new File(edition, "edition.properties")), "UTF-8"));
			shown.add(properties.getProperty("title"));
			// Every edition file needs a price key; an empty price adds nothing to the expected
			// texts.
			if (!properties.getProperty("price").isEmpty()) {
				shown.add(properties.getProperty("price"));
			}
		}

		Activity screen = AppDriver.launch();
		// Each following screen is awaited for up to 15 seconds, however many screens come before
		// the newsstand.
		while (!(screen instanceof NewsstandActivity)) {
			screen = AppDriver.next(screen, 15000);
		}
		final Activity newsstand = screen;
		// The wait's own result is ignored; the loop below reports the first missing text along
		// with everything the newsstand shows.
		AppDriver.idleUntil(() -> shown.stream().allMatch(AppDriver.texts(newsstand)::contains), 20000);
		final String texts = AppDriver.texts(newsstand);
		for (String text : shown) {
			assertTrue(texts, texts.contains(text));
		}
	}
}
