/*
 * ShelfSpec base for shelves browsed by category. Subclasses supply the paged, category- and
 * search-aware publication URL. The single-argument URLs, name and version return null here, and
 * the publisher id returns 0.
 */
package br.com.galvidor.shelves.activity.spec;

import br.com.galvidor.shelves.application.ShelfSpec;
import br.com.galvidor.shelves.content.integrator.Category;

public abstract class CategorizedShelfSpec extends ShelfSpec {

	public abstract String publicationXmlUrl(long page, Category category, String searchTerm);

	@Override
	public long publisherId() {
		return 0;
	}

	@Override
	public String applicationName() {
		return null;
	}

	@Override
	public String applicationVersion() {
		return null;
	}



	@Override
	public String editionXmlUrl(long journalId) {
		return null;
	}

	@Override
	public String publicationXmlUrl(long page) {
		return null;
	}

}
