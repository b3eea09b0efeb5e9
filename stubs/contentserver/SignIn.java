/*
 * Stand-in for the publisher's sign-in service at https://content-api.example/generic (the app's
 * DefaultCactusWithCredentials and CactusWithCredentials). The real service is not rebuilt: this
 * one refuses every account unless a test's own call registers one (ContentServer.registerAccount);
 * the start and stubs/data register none. ContentServer hands it these GETs (the query as the app
 * sends it; answers text/xml; charset=UTF-8, as CactusParser reads them):
 *   /generic<publisherId>/SignInWithCredentials?emailAddress&password&appId&appVersion&uuid
 *       (no "/" before the publisher id, as the app builds it). For a registered email and its
 *       password: signin > authToken, brand, credentials* (attributes token, type, name,
 *       typeToDisplay, group; the value as text), link* (attribute editionId > linkedEditionId).
 *       Each call issues a new random authToken and a new random token per credential, live while
 *       the server runs. Else signin > error, with no authToken (still 200), so the app refuses.
 *   /generic/entitlements?authToken&appId&appVersion  for a live authToken: entitlements
 *       (attribute accessType, by default 1) > productId*; else 403.
 * The publisher id, appId, appVersion and uuid are not checked. A live credential token is a user of
 * the CD services (CdServices): the account's email with that credential, so the same user signing
 * in again, with new tokens, finds the same pins and bookmarks.
 */
package contentserver;

import com.sun.net.httpserver.HttpExchange;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public final class SignIn {

	private static final String BRAND = "https://sunflower.example/api/brand.png";

	/** A registered account; link and entitlement add to what its next answers hold. */
	public static final class Account {

		private final String password;
		/** Each "type|name|typeToDisplay|group|value". */
		private final List<String> credentials = new ArrayList<String>();
		private final Map<String, String> links = new LinkedHashMap<String, String>();
		private final List<String> products = new ArrayList<String>();
		private String accessType = "1";

		private Account(String password) {
			this.password = password;
		}

		/** Links the edition editionId to linkedEditionId (a link of the sign-in's answer). */
		public synchronized Account link(String editionId, String linkedEditionId) {
			links.put(editionId, linkedEditionId);
			return this;
		}

		/** The entitlements' accessType (the app unlocks everything for "2") and product ids. */
		public synchronized Account entitlement(String accessType, String... products) {
			this.accessType = accessType;
			this.products.clear();
			this.products.addAll(List.of(products));
			return this;
		}
	}

	private final Map<String, Account> accounts = new ConcurrentHashMap<String, Account>();
	/** Live authTokens with their account, live credential tokens with their user. */
	private final Map<String, Account> sessions = new ConcurrentHashMap<String, Account>();
	private final Map<String, String> users = new ConcurrentHashMap<String, String>();

	SignIn() {
	}

	/** See ContentServer.registerAccount. */
	Account register(String email, String password, String... credentials) {
		Account ret = new Account(password);
		for (String credential : credentials) {
			if (credential.split("\\|", -1).length != 5) {
				throw new IllegalArgumentException("not type|name|typeToDisplay|group|value: " + credential);
			}
			ret.credentials.add(credential);
		}
		accounts.put(email, ret);
		return ret;
	}

	/** The user (email and credential) of a live credential token, or null. */
	String user(String token) {
		return token == null ? null : users.get(token);
	}

	/** Answers SignInWithCredentials; returns the status. */
	int signIn(HttpExchange exchange, Map<String, String> query) throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element root = doc.createElement("signin");
		doc.appendChild(root);
		String email = query.getOrDefault("emailAddress", "");
		Account account = accounts.get(email);
		if (account == null || !account.password.equals(query.get("password"))) {
			ContentServer.text(root, "error", "Usuário ou senha inválidos");
			return CdServices.send(exchange, 200, doc);
		}
		synchronized (account) {
			String authToken = token();
			sessions.put(authToken, account);
			ContentServer.text(root, "authToken", authToken);
			ContentServer.text(root, "brand", BRAND);
			for (String credential : account.credentials) {
				String[] fields = credential.split("\\|", -1);
				String token = token();
				users.put(token, email + "\n" + credential);
				Element e = ContentServer.child(root, "credentials");
				e.setAttribute("token", token);
				e.setAttribute("type", fields[0]);
				e.setAttribute("name", fields[1]);
				e.setAttribute("typeToDisplay", fields[2]);
				e.setAttribute("group", fields[3]);
				e.setTextContent(fields[4]);
			}
			for (Map.Entry<String, String> link : account.links.entrySet()) {
				Element e = ContentServer.child(root, "link");
				e.setAttribute("editionId", link.getKey());
				ContentServer.text(e, "linkedEditionId", link.getValue());
			}
		}
		return CdServices.send(exchange, 200, doc);
	}

	/** Answers entitlements; returns the status. */
	int entitlements(HttpExchange exchange, Map<String, String> query) throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Account account = sessions.get(query.getOrDefault("authToken", ""));
		if (account == null) {
			return CdServices.error(exchange, doc, 403, "no session");
		}
		Element root = doc.createElement("entitlements");
		doc.appendChild(root);
		synchronized (account) {
			root.setAttribute("accessType", account.accessType);
			for (String product : account.products) {
				ContentServer.text(root, "productId", product);
			}
		}
		return CdServices.send(exchange, 200, doc);
	}

	private static String token() {
		return UUID.randomUUID().toString().replace("-", "");
	}
}
