/*
 * Checks how Stretcher scales a 200x250 page design and where its rectangles end up. The cases are
 * screens of the same shape, taller and wider, a wrap-height container, and a Scroll root. Each
 * case sets the Robolectric screen qualifiers and reinitialises ScreenInfo from them. It then
 * stretches a fresh page, since stretch changes that page's rects in place.
 */
package br.com.galvidor.renderer.factory;

import static org.junit.Assert.assertEquals;

import br.com.galvidor.AppTestRunner;
import br.com.galvidor.commons.device.ScreenInfo;
import br.com.galvidor.renderer.model.RichPage;
import br.com.galvidor.renderer.model.Sub;
import br.com.galvidor.renderer.model.Tap;
import br.com.galvidor.renderer.util.Matrix;
import br.com.galvidor.renderer.util.Size;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppTestRunner.class)
public class StretcherTest {

	/** A 200x250 design: root, a sub at 10,20,30,40 and a tap at 10,10,20,20. */
	private static RichPage page(String rootType) {
		final Sub root = new Sub();
		root.setType(rootType);
		root.setRect("0,0,200,250");
		final Sub child = new Sub();
		child.setRect("10,20,30,40");
		root.add(child);
		final Tap tap = new Tap();
		tap.setRect("10,10,20,20");
		root.add(tap);
		final RichPage page = new RichPage();
		page.add(root);
		return page;
	}

	private static Matrix fit(RichPage page, String screen, Size container) {
		// mdpi makes one dp one pixel, so w400dp-h500dp is a 400x500 pixel screen.
		RuntimeEnvironment.setQualifiers(screen + "-mdpi");
		ScreenInfo.init(RuntimeEnvironment.getApplication());
		return Stretcher.stretch(page, container);
	}

	private static Sub root(RichPage page) {
		return page.subs().get(0);
	}

	@Test
	public void fitsThePageToEachScreenShape() {
		final RichPage same = page("View");
		assertEquals(2f, fit(same, "w400dp-h500dp", Size.matchParent()).scale(), 0f);
		assertEquals("0,0,400,500", root(same).rect());

		// taller screen: fitted to the width, centred vertically; subs only scaled, taps also moved
		final RichPage taller = page("View");
		// Scale is the smaller ratio, min(400/200, 800/250) = 2, giving 400x500. The spare 300
		// rows are split, so the root starts at y 150. Rects read x,y,w,h.
		assertEquals(2f, fit(taller, "w400dp-h800dp", Size.matchParent()).scale(), 0f);
		assertEquals("0,150,400,500", root(taller).rect());
		assertEquals("20,40,60,80", root(taller).subs().get(0).rect());
		assertEquals("20,170,40,40", root(taller).taps().get(0).rect());

		// wider screen: fitted to the height, centred across
		final RichPage wider = page("View");
		// min(1000/200, 500/250) = 2 again; the spare 600 columns are split, so the root starts at
		// x 300.
		assertEquals(2f, fit(wider, "w1000dp-h500dp", Size.matchParent()).scale(), 0f);
		assertEquals(0f, wider.matrix().translation().y, 0f);
		assertEquals("300,0,400,500", root(wider).rect());
		assertEquals("20,40,60,80", root(wider).subs().get(0).rect());
	}

	@Test
	public void aWrapHeightContainerIsNotCentredVertically() {
		final RichPage page = page("View");
		// With WRAP height the page is not centred in the spare height, so y stays 0.
		fit(page, "w400dp-h800dp", new Size(400, Size.WRAP));
		assertEquals("0,0,400,500", root(page).rect());
	}

	@Test
	public void aShortScrollRootFillsTheScreenAndCentresItsContentInANewView() {
		final RichPage page = page("Scroll");
		assertEquals(2f, fit(page, "w400dp-h800dp", Size.matchParent()).scale(), 0f);
		// The Scroll root grows to the whole 400x800 screen, and a new View centred at y 150 holds
		// the original sub and tap.
		assertEquals("0,0,400,800", root(page).rect());
		final Sub view = root(page).subs().get(0);
		assertEquals("View", view.getType());
		assertEquals("0,150,400,500", view.rect());
		assertEquals("20,40,60,80", view.subs().get(0).rect());
		assertEquals(1, view.taps().size());
	}
}
