/*
 * Checks the catalogue side of the shelves. Publication.fromXml must turn a publication document
 * into Journals and fail on broken XML, and JournalXmlSerializer must write one Journal to a file
 * and read it back. The helpers turn a string into a UTF-8 stream and a category list into one
 * line of text that each assertion compares.
 */
package br.com.galvidor.shelves.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import br.com.galvidor.AppTestRunner;
import br.com.galvidor.commons.util.ApplicationException;
import br.com.galvidor.shelves.content.integrator.Category;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class CatalogXmlTest {

	/**
	 * Edition 456 has a padded title, one bare category, escaped HTML in a nested description and
	 * a priced payment. Edition 457 has two categories in a categories wrapper, an empty price and
	 * an empty training title.
	 */
	private static final String CATALOG = "<publication id=\"123\" version=\"1\">"
			+ "<edition id=\"456\"><title> Edição de domingo </title><date>05/03/2012</date>"
			+ "<category id=\"7\" name=\"Esportes\"/>"
			+ "<description><description>Resumo &lt;b&gt;da&lt;/b&gt; edição</description></description>"
			+ "<payments id=\"p1\"><payment product=\"sku.456\" price=\"R$ 9,90\" title=\"Domingo\"/></payments>"
			+ "<training id=\"31\" requirement=\"r31\" token=\"t31\" title=\"Curso\" description=\"Sobre o curso\"/>"
			+ "</edition>"
			+ "<edition id=\"457\"><title>Caderno grátis</title>"
			+ "<categories><category id=\"8\" name=\"Política\"/><category id=\"9\" name=\"Economia\"/></categories>"
			+ "<description><description>Grátis</description></description>"
			+ "<payments id=\"p2\"><payment product=\"sku.457\" price=\"\" title=\"\"/></payments>"
			+ "<training id=\"32\" requirement=\"r32\" token=\"t32\" title=\"\" description=\"\"/>"
			+ "</edition></publication>";

	@Test
	public void catalogGivesJournalsWithPricesCategoriesAndDescription() throws Exception {
		final List<Journal> journals = Publication.fromXml(stream(CATALOG)).allJournals();
		assertEquals(2, journals.size());

		final Journal paid = journals.get(0);
		assertEquals(456, paid.id());
		// The publisher id comes from the enclosing publication element, 123.
		assertEquals(123, paid.publisherId());
		// The title is trimmed of the spaces around it.
		assertEquals("Edição de domingo", paid.title());
		assertEquals("05/03/2012", paid.dateAsString());
		assertEquals("sku.456", paid.product());
		assertEquals("R$ 9,90", paid.price());
		// The escaped &lt; and &gt; come back as literal angle brackets.
		assertEquals("Resumo <b>da</b> edição", paid.description());
		assertEquals("[7 Esportes]", names(paid.categories()));
		// its training keeps each of its attributes
		assertEquals(31, paid.trainingId());
		assertEquals("r31 t31 Curso Sobre o curso", paid.trainingRequirement() + " " + paid.trainingToken() + " "
				+ paid.trainingTitle() + " " + paid.trainingDescription());

		final Journal free = journals.get(1);
		assertEquals(457, free.id());
		assertEquals("", free.price());
		assertEquals("Grátis", free.description());
		// Categories keep document order whether they sit directly in the edition or inside
		// categories.
		assertEquals("[8 Política, 9 Economia]", names(free.categories()));
	}

	@Test(expected = ApplicationException.class)
	public void brokenCatalogIsAnApplicationException() {
		// The edition element is never closed, so fromXml must throw ApplicationException.
		Publication.fromXml(stream("<publication><edition id=\"1\"></publication>"));
	}

	@Test
	public void journalXmlReadsBackWhatWasWritten() throws Exception {
		final Category parent = new Category("7", "Esportes");
		parent.addChild(new Category("71", "Futebol"));
		final Journal.Builder builder = new Journal.Builder(456, 123).thumbUri("https://c.example/456.jpg")
				.preview("https://c.example/456s.jpg").title("Edição de domingo").author("Redação").description("Resumo da edição")
				.date("05/03/2012").publicationTimestamp("1330916400").paymentsId("p1").product("sku.456")
				.price("R$ 9,90").paymentTitle("Domingo");
		// One top category with one child, to check the tree survives the round trip.
		builder.categories(Arrays.asList(parent));
		final Journal written = builder.build();

		final File xml = File.createTempFile("journal", ".xml");
		JournalXmlSerializer.serialize(written, xml);
		// Reading goes through a stream over the same temp file the serializer just wrote.
		final Journal read = JournalXmlSerializer.parse(new FileInputStream(xml));

		assertEquals(written.id(), read.id());
		assertEquals(written.publisherId(), read.publisherId());
		assertEquals(written.type(), read.type());
		assertEquals(written.thumbUri(), read.thumbUri());
		assertEquals(written.preview(), read.preview());
		assertEquals(written.title(), read.title());
		assertEquals(written.author(), read.author());
		assertEquals("Resumo da edição", read.description());
		assertEquals(written.date(), read.date());
		assertEquals(written.publicationTimestamp(), read.publicationTimestamp());
		assertEquals(written.paymentsId(), read.paymentsId());
		assertEquals(written.product(), read.product());
		assertEquals(written.price(), read.price());
		assertEquals(written.paymentTitle(), read.paymentTitle());
		assertEquals("[7 Esportes]", names(read.categories()));
		assertEquals("[71 Futebol]", names(read.categories().get(0).children()));
		// The read-back top category has no parent, as it is the root of its tree.
		assertNull(read.categories().get(0).parent());
	}

	private static InputStream stream(String xml) {
		return new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Formats categories as [id name, id name], with [] for an empty list; a comma goes before
	 * every entry but the first.
	 */
	private static String names(List<Category> categories) {
		final StringBuilder result = new StringBuilder();
		for (Category cat : categories) {
			result.append(result.length() == 0 ? "" : ", ").append(cat.id()).append(' ').append(cat.name());
		}
		return "[" + result + "]";
	}
}
