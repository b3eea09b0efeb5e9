/*
 * Stand-in for the publisher's CD services at https://content.example/app/ (the app's CDServices):
 * a reader's pins and bookmarks, kept in memory while the content server runs, and the sharing of a
 * pin. ContentServer hands it every POST /app/<name>; the request is a form
 * (application/x-www-form-urlencoded, its text in the Content-Type's charset, else ISO-8859-1 as the
 * app's forms are encoded), the answer XML (text/xml; charset=UTF-8):
 *   getPins (cookie, appId, editionId)            pins > pin* of the user in that edition, as the app's
 *                                                 AnnotationParser reads them (x and y as received;
 *                                                 user, typeToDisplay and type of its credential)
 *   addPins (pageSetId, body, isPrivate, cookie, appId, editionId, x, y, [replicateToEdition])
 *                                                 stores a pin with a new id: pin > id
 *   updatePins (the same and pinId)               replaces that pin of the user: pin > id
 *   deletePins (pinId, cookie, appId)             removes that pin of the user: pin > id
 *   getBookMark (cookie, appId)                   bookmarks > page* (id, editionId, pageSetId), as
 *                                                 BookmarkParser reads them
 *   addBookMark (pageSetId, cookie, appId, editionId)  bookmark > id (a page set is bookmarked once)
 *   deleteBookMark (the same)                     removes the user's bookmark of that page set
 *   sharings/ (pin_id)                            sharing > url: https://content.example/app/pins/<id>
 * A user is the account's email and credential whose token (issued by SignIn while the server runs)
 * is the form's cookie; appId and replicateToEdition are not used. Without such a cookie (none or
 * unknown) the get calls answer an empty document and the others 403, storing nothing. A missing
 * or non-numeric id is 400, an unknown pin, bookmark or name 404 (with an error document).
 */
package contentserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

final class CdServices {

	private static final List<String> CHANGES = List.of("addPins", "updatePins", "deletePins", "addBookMark", "deleteBookMark");

	/** Pins and bookmarks by id (one counter for both): their fields, with their user. */
	private final Map<Long, Map<String, String>> pins = new LinkedHashMap<Long, Map<String, String>>();
	private final Map<Long, Map<String, String>> bookmarks = new LinkedHashMap<Long, Map<String, String>>();
	private final SignIn signIn;
	private long lastId;

	CdServices(SignIn signIn) {
		this.signIn = signIn;
	}

	/** The fields of a query string (none for null); the first of a repeated name counts. */
	static Map<String, String> form(String encoded) {
		return form(encoded, StandardCharsets.UTF_8);
	}

	/** The fields of a form whose escapes encode text in the charset (none for null); the first of a repeated name counts. */
	static Map<String, String> form(String encoded, Charset charset) {
		Map<String, String> ret = new HashMap<String, String>();
		if (encoded != null) {
			for (String pair : encoded.split("&")) {
				int eq = pair.indexOf('=');
				ret.putIfAbsent(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), charset),
						eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), charset));
			}
		}
		return ret;
	}

	/** Answers the service name (the path after /app/); returns the status. */
	synchronized int handle(HttpExchange exchange, String name, Map<String, String> form) throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		String user = Objects.requireNonNullElse(signIn.user(form.get("cookie")), "");
		Long pageSetId = number(form.get("pageSetId"));
		Long editionId = number(form.get("editionId"));
		Long pinId = number(form.get(name.equals("sharings/") ? "pin_id" : "pinId"));
		if (name.equals("getPins") || name.equals("getBookMark")) {
			boolean getPins = name.equals("getPins");
			Element root = root(doc, getPins ? "pins" : "bookmarks", null);
			// a pin's author: the credential (type|name|typeToDisplay|group|value) of the user that added it
			String[] credential = user.substring(user.indexOf('\n') + 1).split("\\|", -1);
			for (Map.Entry<Long, Map<String, String>> e : (getPins ? pins : bookmarks).entrySet()) {
				Map<String, String> v = e.getValue();
				if (!user.isEmpty() && user.equals(v.get("user")) && (!getPins || v.get("editionId").equals(String.valueOf(editionId)))) {
					Element item = ContentServer.child(root, getPins ? "pin" : "page");
					ContentServer.text(item, "id", e.getKey().toString());
					if (getPins) {
						ContentServer.text(item, "body", v.get("body"));
						ContentServer.text(item, "thumb-url", ContentServer.EDITION_URL + v.get("editionId") + "/thumb/" + v.get("pageSetId") + ".png");
						ContentServer.text(item, "x", v.get("x"));
						ContentServer.text(item, "y", v.get("y"));
						ContentServer.text(item, "user", credential[1]);
						ContentServer.text(item, "typeToDisplay", credential[2]);
						ContentServer.text(item, "type", credential[0]);
						ContentServer.text(item, "isMy", "true");
						ContentServer.text(item, "isPrivate", v.get("isPrivate"));
						ContentServer.text(item, "pageId", v.get("pageSetId"));
					} else {
						ContentServer.text(item, "editionId", v.get("editionId"));
						ContentServer.text(item, "pageSetId", v.get("pageSetId"));
					}
				}
			}
			return send(exchange, 200, doc);
		}
		if (name.equals("sharings/")) {
			return pinId == null || !pins.containsKey(pinId) ? error(exchange, doc, pinId == null ? 400 : 404, "no such pin")
					: answer(exchange, doc, "sharing", "url", "https://content.example/app/pins/" + pinId);
		}
		if (!CHANGES.contains(name)) {
			return error(exchange, doc, 404, "no such service");
		}
		if (user.isEmpty()) {
			return error(exchange, doc, 403, "no session");
		}
		if (name.endsWith("Pins")) {
			boolean add = name.equals("addPins");
			if (!add && pinId == null || !name.equals("deletePins") && (pageSetId == null || editionId == null)) {
				return error(exchange, doc, 400, "bad request");
			}
			if (!add && (!pins.containsKey(pinId) || !user.equals(pins.get(pinId).get("user")))) {
				return error(exchange, doc, 404, "no such pin");
			}
			if (name.equals("deletePins")) {
				pins.remove(pinId);
			} else {
				Map<String, String> pin = new HashMap<String, String>();
				pin.put("user", user);
				pin.put("pageSetId", pageSetId.toString());
				pin.put("editionId", editionId.toString());
				pin.put("body", form.getOrDefault("body", ""));
				pin.put("isPrivate", String.valueOf(Boolean.parseBoolean(form.get("isPrivate"))));
				pin.put("x", form.getOrDefault("x", ""));
				pin.put("y", form.getOrDefault("y", ""));
				pinId = add ? ++lastId : pinId;
				pins.put(pinId, pin);
			}
			return answer(exchange, doc, "pin", "id", pinId.toString());
		}
		if (pageSetId == null || editionId == null) {
			return error(exchange, doc, 400, "bad request");
		}
		Long id = null;
		for (Map.Entry<Long, Map<String, String>> e : bookmarks.entrySet()) {
			if (user.equals(e.getValue().get("user")) && pageSetId.toString().equals(e.getValue().get("pageSetId"))) {
				id = e.getKey();
			}
		}
		if (name.equals("addBookMark") && id == null) {
			id = ++lastId;
			bookmarks.put(id, Map.of("user", user, "pageSetId", pageSetId.toString(), "editionId", editionId.toString()));
		} else if (name.equals("deleteBookMark")) {
			if (id == null) {
				return error(exchange, doc, 404, "no such bookmark");
			}
			bookmarks.remove(id);
		}
		return answer(exchange, doc, "bookmark", "id", id.toString());
	}

	/** A non-negative decimal number, or null. */
	private static Long number(String text) {
		return text != null && text.matches("\\d{1,18}") ? Long.valueOf(text) : null;
	}

	private static Element root(Document doc, String name, String text) {
		Element ret = doc.createElement(name);
		doc.appendChild(ret);
		if (text != null) {
			ret.setTextContent(text);
		}
		return ret;
	}

	/** 200 with root > tag, holding value. */
	private static int answer(HttpExchange exchange, Document doc, String root, String tag, String value) throws Exception {
		ContentServer.text(root(doc, root, null), tag, value);
		return send(exchange, 200, doc);
	}

	static int error(HttpExchange exchange, Document doc, int status, String message) throws Exception {
		root(doc, "error", message);
		return send(exchange, status, doc);
	}

	static int send(HttpExchange exchange, int status, Document doc) throws Exception {
		byte[] body = ContentServer.serialize(doc);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(body);
		}
		return status;
	}
}
