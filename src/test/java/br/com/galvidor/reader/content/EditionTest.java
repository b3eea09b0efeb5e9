/*
 * Parses edition.xml text into an Edition and checks the resulting tree of sections, page sets and
 * pages, the rejection of invalid input, and search over the edition's search database. The search
 * test writes that SQLite file itself, at the path Esd gives for the edition. Edition.search and
 * searchWordRects therefore read tables the test controls.
 */
package br.com.galvidor.reader.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import android.database.sqlite.SQLiteDatabase;

import br.com.galvidor.AppTestRunner;
import br.com.galvidor.commons.util.ApplicationException;
import br.com.galvidor.reader.content.integrator.Esd;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class EditionTest {

	private static Edition fromXml(String xml) {
		return Edition.fromXml(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
	}

	@Test
	public void readsSectionsPageSetsAndPagesPerOrientation() {
		// Two sections hold three page sets. 1001 has a landscape and a portrait page, while 1002
		// and 2001 have one portrait page each, so there are four pages in all.
		final Edition edition = fromXml("<edition id='42' orientation='Portrait' baseUri='https://host/ed_42'>"
				+ "<section id='1' displayName='Capa'><pageSet id='1001' richPack='rp_1001'>"
				+ "<page orientation='landscape' thumb='https://host/1001-l.jpg'/>"
				+ "<page orientation='portrait' thumb='https://host/1001-p.jpg' linkPage='1001'/>"
				+ "</pageSet><pageSet id='1002'><page orientation='portrait'/></pageSet></section>"
				+ "<section id='2'><pageSet id='2001'><page orientation='portrait'/></pageSet></section></edition>");

		assertEquals(42, edition.id());
		assertEquals(2, edition.allSections().size());
		final Section capa = edition.allSections().get(0);
		assertEquals("Capa", capa.displayName());
		assertEquals(2, capa.pageSets().size());
		assertEquals(3, edition.allPageSets().size());
		assertEquals(4, edition.allPages().size());

		final PageSet first = capa.pageSets().get(0);
		assertEquals(1001, first.id());
		// The content address is the edition baseUri, a slash, and the page set's richPack.
		assertEquals("https://host/ed_42/rp_1001", first.contentUri());
		assertEquals("https://host/1001-p.jpg", first.portraitPage().rawThumbUri());
		assertEquals(1001, first.portraitPage().linkPage());
		assertEquals("https://host/1001-l.jpg", first.landscapePage().rawThumbUri());
		// A page without linkPage reports Long.MAX_VALUE.
		assertEquals(Long.MAX_VALUE, first.landscapePage().linkPage());

		final PageSet second = capa.pageSets().get(1);
		// displayOrder counts from 0 within each section: 1002 is second in Capa, and 2001 is
		// first in section 2.
		assertEquals(1, second.displayOrder());
		assertFalse(second.hasLandscapePage());
		final PageSet third = edition.allSections().get(1).firstPageSet();
		assertEquals(2001, third.id());
		assertEquals(0, third.displayOrder());
	}

	@Test
	public void anEditionWithoutBaseUriOrWithBrokenXmlIsInvalid() {
		// One edition lacks baseUri and the other is never closed; both must fail with the same
		// message.
		for (String xml : new String[] { "<edition id='42'/>", "<edition id='42' baseUri='b'>" }) {
			try {
				fromXml(xml);
				fail(xml);
			} catch (ApplicationException expected) {
				assertEquals("Invalid edition.xml", expected.getMessage());
			}
		}
	}

	@Test
	public void searchTakesTheTextLiterallyOnPortraitPagesAndHighlightsEachWord() {
		final Edition edition = fromXml("<edition id='7' baseUri='https://host/ed_7'><section id='1'>"
				+ "<pageSet id='1'><page orientation='portrait'/></pageSet>"
				+ "<pageSet id='2'><page orientation='portrait'/></pageSet></section></edition>");
		final File file = Esd.getSearchDatabaseOf(edition);
		file.getParentFile().mkdirs();
		final SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
		db.execSQL("create table pageContent(pageId integer, pageSetId integer, pageOrientation text, content text)");
		db.execSQL("create table pageDimension(pageId integer, w integer, h integer)");
		db.execSQL("create table word(pageSetId integer, word text, x integer, y integer, w integer, h integer)");
		// Both rows hold the searched text, but only page set 1 is PORTRAIT. A hit on it alone
		// shows search looks at portrait pages only.
		final Object[][] rows = { { 1, 1, "PORTRAIT", "o preço (tem desconto) hoje" }, { 2, 2, "LANDSCAPE", "o preço (tem desconto)" } };
		for (Object[] row : rows) {
			db.execSQL("insert into pageContent values (?, ?, ?, ?)", row);
			db.execSQL("insert into pageDimension values (?, 768, 1024)", new Object[] { row[0] });
		}
		db.execSQL("insert into word values (1, 'preço', 10, 10, 90, 30), (1, 'hoje', 10, 50, 72, 30)");
		db.close();

		// The opening parenthesis must be matched as a plain character, not taken as query syntax.
		final List<PageContent> found = edition.search("(tem");
		assertEquals(1, found.size());
		assertEquals(1, found.get(0).pageSetId());
		// The query is split into words, and preço and hoje each give one rectangle from the word
		// table.
		assertEquals(2, edition.searchWordRects(1, "preço hoje").size());
	}
}
