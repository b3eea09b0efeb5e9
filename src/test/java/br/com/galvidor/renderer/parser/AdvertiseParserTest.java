/*
 * Feeds AdvertiseParser a config.xml written into a temporary folder and checks the Advertise
 * model it builds. It covers each sub and tap type in document order with the attribute that type
 * carries, and how pages are placed by orientation, dynamic ads included. It also checks that a
 * broken file yields null. CONFIG is one portrait page holding a Scroll with one sub of every
 * type, the last a View with one tap of every type.
 */
package br.com.galvidor.renderer.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import br.com.galvidor.AppTestRunner;
import br.com.galvidor.renderer.model.Advertise;
import br.com.galvidor.renderer.model.Sub;
import br.com.galvidor.renderer.model.Tap;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class AdvertiseParserTest {

	/**
	 * The dynamicAds block defines pop1, which the Dynamic tap names, with one landscape page and
	 * one page of another orientation.
	 */
	private static final String CONFIG = "<advertise reloadOrientation='true'>"
			+ "<page orientation='portrait' rect='0,0,768,1024'><sub type='Scroll' zoomEnabled='true'>"
			+ "<sub type='Image' imagePath='p1.jpg'/>"
			+ "<sub type='FragmentedImage' rows='2' cols='3'/>"
			+ "<sub type='imagePaint' url='paint.png'/>"
			+ "<sub type='Video' autoPlay='true'/>"
			+ "<sub type='WebView' url='quiz?a=1&b=2'/>"
			+ "<sub type='PDF' rect='1,2,3,4'/>"
			+ "<sub type='Text' uid='note-1'/>"
			+ "<sub type='Dynamic' id='43:gallery'/>"
			+ "<sub type='360'><properties><interactions><loop>true</loop></interactions>"
			+ "<content><id>c1</id><files><file id='1' url='f01.jpg'/></files></content></properties></sub>"
			+ "<sub type='View' expanded='true'>"
			+ "<tap type='Link' rectLink='0,0,200,40'/>"
			+ "<tap type='ShareEmail' meta='a@b.com'/>"
			+ "<tap type='Dynamic' id='pop1' absolute='true'/>"
			+ "<tap type='Video' url='clip.mp4'/>"
			+ "<tap type='Event' content='42'/>"
			+ "<tap type='Audio' startAuto='true' delay='1.5'/>"
			+ "<tap type='Close'><tap type='CloseAll'/></tap>"
			+ "</sub></sub></page>"
			+ "<page orientation='landscape' rect='0,0,1024,768'/>"
			+ "<page orientation='gallery' rect='0,0,768,300'/>"
			+ "<dynamicAds><dynamic id='pop1'><page orientation='landscape' rect='0,0,400,300'/>"
			+ "<page orientation='other' rect='0,0,300,400'/></dynamic></dynamicAds></advertise>";

	/**
	 * TemporaryFolder gives each test a fresh folder, so newFile("config.xml") does not collide
	 * across tests.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private AdvertiseParser parser(String xml) throws Exception {
		final File config = folder.newFile("config.xml");
		Files.write(config.toPath(), xml.getBytes(StandardCharsets.UTF_8));
		return new AdvertiseParser(config);
	}

	@Test
	public void readsEverySubAndTapWithItsProperties() throws Exception {
		final AdvertiseParser parser = parser(CONFIG);
		final Sub root = parser.parse().getPortraitPage().subs().get(0);
		assertTrue(root.getType().equals("Scroll") && root.isZoomEnabled());
		final List<Sub> subs = root.subs();
		String types = "";
		for (Sub sub : subs) {
			types += sub.getType() + " ";
		}
		// Subs come back in document order, each type string exactly as written, including
		// lower-case imagePaint and the numeric 360.
		assertEquals("Image FragmentedImage imagePaint Video WebView PDF Text Dynamic 360 View ", types);
		assertEquals("p1.jpg", subs.get(0).getUrl());
		assertEquals(2 * 3, subs.get(1).rows() * subs.get(1).cols());
		assertEquals("paint.png", subs.get(2).getUrl());
		assertTrue(subs.get(3).isAutoPlay());
		// The WebView url comes back exactly as written, ampersand included.
		assertEquals("quiz?a=1&b=2", subs.get(4).getUrl());
		assertEquals("1,2,3,4", subs.get(5).rect());
		assertEquals("note-1", subs.get(6).getUuid());
		// The Dynamic sub stays in the sub list and is also listed among the parser's dynamic
		// subs, with its id kept whole.
		assertEquals("43:gallery", parser.dynamicSubs().get(0).id());
		assertTrue(subs.get(8).props().interactions().isLoop());
		assertEquals("f01.jpg", subs.get(8).props().content().files().get(0).url());
		assertTrue(subs.get(9).expanded());

		final List<Tap> taps = subs.get(9).taps();
		types = "";
		for (Tap tap : taps) {
			types += tap.getType() + " ";
		}
		// There are seven top-level taps. CloseAll sits inside Close, so it appears only among
		// Close's own taps.
		assertEquals("Link ShareEmail Dynamic Video Event Audio Close ", types);
		assertEquals("0,0,200,40", taps.get(0).rectLink());
		assertEquals("a@b.com", taps.get(1).meta());
		assertTrue(taps.get(2).getId().equals("pop1") && taps.get(2).isAbsolute());
		assertEquals("clip.mp4", taps.get(3).getUrl());
		assertEquals("42", taps.get(4).getContent());
		// startAuto sets isAutoPlay, and delay is read as a float.
		assertTrue(taps.get(5).isAutoPlay() && taps.get(5).delay() == 1.5f);
		assertEquals("CloseAll", taps.get(6).taps().get(0).getType());
	}

	@Test
	public void placesPagesByOrientation() throws Exception {
		final Advertise ad = parser(CONFIG).parse();
		assertTrue(ad.isReloadOrientation());
		assertEquals("0,0,768,1024", ad.getPortraitPage().rect());
		assertEquals("0,0,1024,768", ad.getLandscapePage().rect());
		// A page whose orientation is neither portrait nor landscape is found by that name as its
		// id and is not a default page.
		assertFalse(ad.getPageById("gallery").isDefault());
		assertEquals("0,0,400,300", ad.dynamic("pop1").landscapePage().rect());
		// In pop1 the page with orientation other becomes the portrait page, and it carries the
		// dynamic ad's id.
		assertEquals("0,0,300,400", ad.dynamic("pop1").portraitPage().rect());
		assertEquals("pop1", ad.dynamic("pop1").portraitPage().getId());
	}

	@Test
	public void aBrokenFileGivesNoModel() throws Exception {
		// An unclosed page element makes parse return null instead of throwing.
		assertNull(parser("<advertise><page></advertise>").parse());
	}
}
