/*
 * Configures the categorized shelf for one fixed publisher: catalog and edition XML addresses are
 * built under one content base, and login uses cookies and session checking. In-app purchase and
 * refresh are switched on, and the shelf has three columns with its own background and separator
 * art. The paged catalog address extends the plain publisher catalog address with query
 * parameters, so both share the same root.
 */
package br.com.galvidor.atarde;

import android.net.Uri;
import android.util.Pair;

import br.com.galvidor.shelves.activity.spec.CategorizedShelfSpec;
import br.com.galvidor.shelves.content.integrator.Category;

/**
 * The shelf of the app: its catalog and editions come from the content server, with login, purchase
 * and refresh switched on.
 */
public class AppShelfSpec extends CategorizedShelfSpec {

	static final String CONTENT_URL = "https://sunflower.example/api/";
	private static final long PUBLISHER_ID = 1;

	public AppShelfSpec() {
		// An inherited field of the base spec, set in the constructor; logonActivityChecking below
		// switches on the session limit it gives.
		logonActivtyLimit = 30;
	}

	@Override
	public String name() {
		return "banca";
	}

	@Override
	public long publisherId() {
		return PUBLISHER_ID;
	}

	@Override
	public boolean hasAuthentication() {
		return true;
	}

	@Override
	public boolean hasInAppPurchase() {
		return true;
	}

	@Override
	public String applicationName() {
		return "Banca";
	}

	@Override
	public String applicationVersion() {
		return "1.0";
	}

	@Override
	public String publicationXmlUrl(long publisherId) {
		return CONTENT_URL + "publication/" + publisherId + "/publication.xml";
	}

	@Override
	public String publicationXmlUrl(long page, Category category, String searchTerm) {
		// Always built on PUBLISHER_ID, whatever publisher was asked before; for example page 2, a
		// category with id "7" and the search "a b" give
		// publication/1/publication.xml?page=2&category=7&search=a%20b under CONTENT_URL. A null
		// category or search term drops that parameter, and only the search term goes through
		// Uri.encode.
		return publicationXmlUrl(PUBLISHER_ID) + "?page=" + page + (category == null ? "" : "&category=" + category.id())
				+ (searchTerm == null ? "" : "&search=" + Uri.encode(searchTerm));
	}

	@Override
	public String editionXmlUrl(long journalId) {
		return CONTENT_URL + "edition/" + journalId + "/edition.xml";
	}

	@Override
	@SuppressWarnings("unchecked")
	protected Pair<String, String>[] headerToRequestPublicationXml() {
		// An empty array: the catalog requests carry no extra headers.
		return new Pair[0];
	}

	/** A session lasts logonActivtyLimit minutes. */
	@Override
	public boolean logonActivityChecking() {
		return true;
	}

	@Override
	public boolean hasCookie() {
		return true;
	}

	@Override
	public boolean logonAutoShow() {
		return false;
	}

	@Override
	public void setCustomListener(CustomListener customListener) {
	}

	@Override
	public void reportChanged(String url) {
	}

	@Override
	public int getNumberColumns() {
		return 3;
	}

	@Override
	public int getShelfBackgroundResource() {
		return R.drawable.prateleirap;
	}

	@Override
	public int getShelfSeparatorResource() {
		return R.drawable.shelf_middle;
	}

	@Override
	public boolean hasRefreshButton() {
		return true;
	}
}
