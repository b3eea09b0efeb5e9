/*
 * Checks that Greenhouse finishes a page-set pack whose download was cut short. It fetches edition
 * 101 from a ContentServer serving stubs/data and leaves all but the last 1500 bytes of page set
 * 10102's zip where Esd keeps partial downloads. Greenhouse then completes and unpacks it. A
 * server is started before and stopped after each test.
 */
package br.com.galvidor.reader.content.integrator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.galvidor.AppTestRunner;
import br.com.galvidor.commons.net.ContentGrabber;
import br.com.galvidor.reader.content.Edition;
import br.com.galvidor.reader.content.PageSet;
import br.com.galvidor.renderer.factory.DownloadObserverAdapter;

import contentserver.ContentServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class GreenhouseTest {

	private ContentServer server;

	@Before
	public void startServer() {
		server = ContentServer.start(new File("stubs/data"));
	}

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void aPackResumedAfterACutDownloadUnzipsWhole() throws Exception {
		final Edition edition = Edition.fromXml(new ContentGrabber().grab("https://sunflower.example/api/edition/101/edition.xml"));
		final PageSet pageSet = edition.pageSetWithId(10102);
		final byte[] pack = new ContentGrabber().grab(pageSet.contentUri()).readAllBytes();
		final File partial = Esd.zippedSunflowerOf(pageSet);
		partial.getParentFile().mkdirs();
		// Dropping the tail leaves a zip that cannot be opened whole, so the unpack only succeeds
		// if the download carried on to the end.
		Files.write(partial.toPath(), Arrays.copyOf(pack, pack.length - 1500));

		final File sunflower = Greenhouse.grabSunflowerOf(pageSet, new DownloadObserverAdapter());

		assertEquals(Esd.sunflowerOf(pageSet), sunflower);
		assertTrue(new File(sunflower, "config.xml").isFile());
		assertArrayEquals(Files.readAllBytes(new File("stubs/data/publisher-1/editions/101/pages/2-10102.png").toPath()),
				Files.readAllBytes(new File(sunflower, "page.png").toPath()));
		// The partial zip must be gone once its contents are unpacked.
		assertTrue(!partial.exists());
	}
}
