/*
 * Stand-in for the publisher's content server: the catalog and the editions. An HTTPS server on
 * 127.0.0.1:443 (the app's URLs are https:// with the default port; stubs/hosts sends their host
 * names here) that computes each answer from the data files it ships in stubs/data and from the
 * request:
 *   GET /api/publication/<publisherId>/publication.xml  the catalog of data/publisher-<publisherId>/editions,
 *                                                       in the format PublicationXmlSerializer.parse reads;
 *                                                       with ?page=<n> (&category=<id>) (&search=<text>)
 *                                                       the n-th 8 of the editions of that category whose
 *                                                       title holds the text (case and accents aside);
 *                                                       a popup from the publisher's popup.properties
 *   GET /richReader/getCategories?publicationId=<id>    (the catalog's host) categories > category: the
 *                                                       categories of the publisher's editions, by id
 *   GET /richReader/getAdsXml?publicationId=<id>        (any host) the publisher's ads and help pages: the
 *                                                       edition.xml of its folder ads/<adsId>/, an edition
 *                                                       whose sections are named by advertise id; its
 *                                                       packs and thumbnails are served as an edition's
 *   GET /api/edition/<id>.jpg                           the edition's cover.png
 *   GET /api/edition/<id>/preview.jpg                   the edition's preview.png
 *   GET, HEAD /api/edition/<id>/edition.xml             edition > section > pageSet > page from its
 *                                                       pages folder, with Last-Modified (and
 *                                                       lastUpdate) = the newest file of the edition;
 *                                                       search="search.sqlite", googleAnalytics (the
 *                                                       edition's analytics tag) = "edicao-<id>"
 *   GET /api/edition/<id>/pack/<pageSetId>.zip          the page set's rich pack: p_<pageSetId>/ with
 *                                                       config.xml, page.png and its one HD tile
 *                                                       hd_00.png (plus the files of the page set's
 *                                                       folder, if any); honours Range: bytes=N-
 *   GET /api/edition/<id>/thumb/<pageSetId>.png         the page image (the query is ignored)
 *   GET /api/pageSet/<pageSetId>.jpg                    the page image, found in any edition
 *   GET /api/edition/<id>/search.sqlite                 the edition's search database (SQLite 3, made
 *                                                       with the sqlite3 program): pageContent,
 *                                                       pageDimension and word, from the pages' text
 *   POST /richReader/getRichElementsIndex?editionId=<id>  (the reader vendor's host) the rich-elements
 *                                                       index: list > richElementIndexItem, one per
 *                                                       sub or tap of the page sets' config.xml that
 *                                                       has a richElementName
 *   POST /app/registerDevice                            a device's push registration (form regId,
 *                                                       publicationId, appVersion): keeps the regId
 *                                                       (registrations()) and answers 200, or 500
 *                                                       while a test refuses them
 *   POST /app/<name>                                    the CD services: pins, bookmarks, sharings
 *                                                       (CdServices)
 *   GET /generic<publisherId>/SignInWithCredentials     the sign-in and the entitlements of the
 *   GET /generic/entitlements                           accounts that registerAccount registered
 *                                                       (SignIn); there are none at the start
 * Anything else is 404. Each edition is a folder editions/<id>/ with edition.properties (UTF-8:
 * title, subtitle, author, date dd/MM/yyyy, category.id, category.name, description, product,
 * price, an empty price is free; section.<n>=display name), cover.png, preview.png and pages/ with
 * <n>-<pageSetId>.png (the page image, n = its section) and <n>-<pageSetId>.txt (UTF-8: the page
 * set's title, then the page's text); a <n>-<pageSetId>.xml beside them is the page set's config.xml
 * instead of the generated one, and the files of a folder <n>-<pageSetId>/ go into its pack with
 * their relative paths. Sections go by n, page sets by pageSetId. A publisher's ads/<adsId>/ folder is
 * laid out as an edition (its id unique among the editions) and is not in the catalog. The headers
 * uniqueId and token of the requests are not checked.
 * At its first start it makes, with keytool, a self-signed certificate for every host name in
 * stubs/hosts (plus 127.0.0.1) into <stores>/server.p12 and a trust store for the clients into
 * <stores>/truststore.p12 (both PKCS12, password changeit; the certificate also as server.pem).
 * <stores> is the system property contentserver.stores, by default target/stub-server.
 */
package contentserver;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.text.Normalizer;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class ContentServer {

	public static final int PORT = 443;

	private static final String PASSWORD = "changeit";
	private static final String ALIAS = "contentserver";
	static final String EDITION_URL = "https://sunflower.example/api/edition/";

	private static final Pattern CATALOG = Pattern.compile("/api/publication/(\\d{1,18})/publication\\.xml");
	private static final Pattern COVER = Pattern.compile("/api/edition/(\\d{1,18})\\.jpg");
	private static final Pattern PREVIEW = Pattern.compile("/api/edition/(\\d{1,18})/preview\\.jpg");
	private static final Pattern EDITION = Pattern.compile("/api/edition/(\\d{1,18})/edition\\.xml");
	private static final Pattern PACK = Pattern.compile("/api/edition/(\\d{1,18})/pack/(\\d{1,18})\\.zip");
	private static final Pattern THUMB = Pattern.compile("/api/edition/(\\d{1,18})/thumb/(\\d{1,18})\\.png");
	private static final Pattern PAGE_SET = Pattern.compile("/api/pageSet/(\\d{1,18})\\.jpg");
	private static final Pattern SEARCH = Pattern.compile("/api/edition/(\\d{1,18})/search\\.sqlite");
	private static final Pattern SIGN_IN = Pattern.compile("/generic\\d{1,18}/SignInWithCredentials");
	private static final Pattern EDITION_ID = Pattern.compile("\\d{1,18}");
	/** A page image in an edition's pages folder: <section>-<pageSetId>.png. */
	private static final Pattern PAGE = Pattern.compile("(\\d{1,9})-(\\d{1,18})\\.png");
	private static final Pattern RANGE = Pattern.compile("bytes=(\\d{1,18})-");
	/** The charset of a form's Content-Type; without one a form is ISO-8859-1. */
	private static final Pattern CHARSET = Pattern.compile("(?i)charset=\"?([\\w.:-]{1,40})");
	/** An entry of a rich pack that is stored, not deflated. */
	private static final Pattern IMAGE = Pattern.compile("(?i).+\\.(png|jpe?g|gif)");

	private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("dd/MM/uuuu");

	private final File dataDir;
	private final ExecutorService executor = Executors.newFixedThreadPool(4);
	private final SignIn signIn = new SignIn();
	private final CdServices cd = new CdServices(signIn);
	private HttpsServer server;
	private final List<String> registrations = new ArrayList<String>();
	private boolean refuseRegistrations;

	private ContentServer(File dataDir) {
		this.dataDir = dataDir.getAbsoluteFile();
	}

	/**
	 * Binds 127.0.0.1:443, serves from dataDir (stubs/data) and returns. The hosts file is read from
	 * beside dataDir (stubs/hosts) for the certificate's names.
	 */
	public static ContentServer start(File dataDir) {
		ContentServer ret = new ContentServer(dataDir);
		try {
			File stores = new File(System.getProperty("contentserver.stores", "target/stub-server"));
			ret.server = HttpsServer.create(new InetSocketAddress(InetAddress.getByAddress(new byte[] { 127, 0, 0, 1 }), PORT), 0);
			ret.server.setHttpsConfigurator(new HttpsConfigurator(sslContext(stores, new File(ret.dataDir.getParentFile(), "hosts"))));
		} catch (IOException e) {
			ret.executor.shutdownNow();
			throw new UncheckedIOException(e);
		}
		ret.server.createContext("/", ret::handle);
		ret.server.setExecutor(ret.executor);
		ret.server.start();
		return ret;
	}

	/**
	 * Registers an account for the sign-in (replacing one with that email), with a credential per
	 * "type|name|typeToDisplay|group|value" (type teacher, coordinator, author, admin or student; the
	 * value is what the app reads as its credentials, a comma-separated list of products). The
	 * answer gives it links and an entitlement: registerAccount(...).link("1", "2").entitlement("2").
	 */
	public SignIn.Account registerAccount(String email, String password, String... credentials) {
		return signIn.register(email, password, credentials);
	}

	/** The push registration ids kept so far, once per accepted post, in the order received. */
	public synchronized List<String> registrations() {
		return new ArrayList<String>(registrations);
	}

	/** For a test's own call: while true, push registrations are answered 500 and not kept. */
	public synchronized void refuseRegistrations(boolean refuse) {
		refuseRegistrations = refuse;
	}

	private synchronized int register(HttpExchange exchange, Map<String, String> form) throws IOException {
		int status = refuseRegistrations ? 500 : form.get("regId") == null ? 400 : 200;
		if (status == 200) {
			registrations.add(form.get("regId"));
		}
		exchange.sendResponseHeaders(status, -1);
		return status;
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	public static void main(String[] args) throws InterruptedException {
		start(new File(args.length > 0 ? args[0] : "stubs/data"));
		System.out.println("content server ready on " + PORT);
		Thread.currentThread().join();
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		int status = 404;
		try {
			boolean get = "GET".equals(exchange.getRequestMethod());
			Matcher m;
			if ((get || "HEAD".equals(exchange.getRequestMethod())) && (m = EDITION.matcher(path)).matches()) {
				status = sendEdition(exchange, m.group(1), !get);
			} else if ("POST".equals(exchange.getRequestMethod())) {
				if (path.startsWith("/app/")) {
					Matcher charset = CHARSET.matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")));
					Map<String, String> form = CdServices.form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.US_ASCII),
							charset.find() ? Charset.forName(charset.group(1)) : StandardCharsets.ISO_8859_1);
					status = path.equals("/app/registerDevice") ? register(exchange, form) : cd.handle(exchange, path.substring(5), form);
				} else if (path.equals("/richReader/getRichElementsIndex")) {
					String id = CdServices.form(exchange.getRequestURI().getRawQuery()).get("editionId");
					File dir = id != null && EDITION_ID.matcher(id).matches() ? editionDir(id) : null;
					List<File> pages = dir == null ? null : pages(dir);
					if (pages != null) {
						status = send(exchange, "text/xml; charset=UTF-8", richIndex(pages));
					}
				}
			} else if (get) {
				if ((m = CATALOG.matcher(path)).matches()) {
					File editions = new File(dataDir, "publisher-" + Long.parseLong(m.group(1)) + "/editions");
					if (editions.isDirectory()) {
						status = send(exchange, "text/xml; charset=UTF-8", catalog(Long.parseLong(m.group(1)), editions,
								CdServices.form(exchange.getRequestURI().getRawQuery())));
					}
				} else if (path.equals("/richReader/getCategories")) {
					String id = CdServices.form(exchange.getRequestURI().getRawQuery()).get("publicationId");
					File editions = id != null && EDITION_ID.matcher(id).matches() ? new File(dataDir, "publisher-" + Long.parseLong(id) + "/editions") : null;
					if (editions != null && editions.isDirectory()) {
						status = send(exchange, "text/xml; charset=UTF-8", categories(editions));
					}
				} else if (path.equals("/richReader/getAdsXml")) {
					String id = CdServices.form(exchange.getRequestURI().getRawQuery()).get("publicationId");
					File[] ads = id != null && EDITION_ID.matcher(id).matches()
							? new File(dataDir, "publisher-" + Long.parseLong(id) + "/ads").listFiles((dir, name) -> EDITION_ID.matcher(name).matches()) : null;
					if (ads != null && ads.length > 0) {
						status = sendEdition(exchange, ads[0].getName(), false);
					}
				} else if ((m = COVER.matcher(path)).matches()) {
					status = sendImage(exchange, m.group(1), "cover.png");
				} else if ((m = PREVIEW.matcher(path)).matches()) {
					status = sendImage(exchange, m.group(1), "preview.png");
				} else if ((m = PACK.matcher(path)).matches()) {
					File page = page(m.group(1), m.group(2));
					if (page != null) {
						status = sendRange(exchange, "application/zip", pack(page, Long.parseLong(m.group(2))));
					}
				} else if ((m = THUMB.matcher(path)).matches()) {
					File page = page(m.group(1), m.group(2));
					if (page != null) {
						status = send(exchange, "image/png", Files.readAllBytes(page.toPath()));
					}
				} else if ((m = PAGE_SET.matcher(path)).matches()) {
					File page = pageSet(Long.parseLong(m.group(1)));
					if (page != null) {
						status = send(exchange, "image/png", Files.readAllBytes(page.toPath()));
					}
				} else if (SIGN_IN.matcher(path).matches()) {
					status = signIn.signIn(exchange, CdServices.form(exchange.getRequestURI().getRawQuery()));
				} else if (path.equals("/generic/entitlements")) {
					status = signIn.entitlements(exchange, CdServices.form(exchange.getRequestURI().getRawQuery()));
				} else if ((m = SEARCH.matcher(path)).matches()) {
					File dir = editionDir(m.group(1));
					List<File> pages = dir == null ? null : pages(dir);
					if (pages != null) {
						status = send(exchange, "application/x-sqlite3", search(pages));
					}
				}
			}
			if (exchange.getResponseCode() == -1) {
				send404(exchange);
			}
		} catch (Exception e) {
			e.printStackTrace();
			status = 500;
			exchange.sendResponseHeaders(500, -1);
		} finally {
			System.out.println("content server: " + exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Host") + exchange.getRequestURI() + " -> " + status);
			exchange.close();
		}
	}

	private static int send(HttpExchange exchange, String contentType, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(body);
		}
		return 200;
	}

	private static void send404(HttpExchange exchange) throws IOException {
		byte[] body = "not found\n".getBytes(StandardCharsets.UTF_8);
		boolean head = "HEAD".equals(exchange.getRequestMethod());
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		exchange.sendResponseHeaders(404, head ? -1 : body.length);
		try (OutputStream os = exchange.getResponseBody()) {
			if (!head) {
				os.write(body);
			}
		}
	}

	/** The whole body (200), or with Range: bytes=N- the bytes from N on (206; 416 past the end). */
	private static int sendRange(HttpExchange exchange, String contentType, byte[] body) throws IOException {
		Headers headers = exchange.getResponseHeaders();
		headers.set("Accept-Ranges", "bytes");
		Matcher m = RANGE.matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Range")).trim());
		if (!m.matches()) {
			return send(exchange, contentType, body);
		}
		long from = Long.parseLong(m.group(1));
		if (from >= body.length) {
			headers.set("Content-Range", "bytes */" + body.length);
			exchange.sendResponseHeaders(416, -1);
			return 416;
		}
		headers.set("Content-Type", contentType);
		headers.set("Content-Range", "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
		exchange.sendResponseHeaders(206, body.length - from);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(body, (int) from, body.length - (int) from);
		}
		return 206;
	}

	/**
	 * Edition ids are unique across publishers: the edition is looked up in every publisher's folder,
	 * among its editions and its ads. Null when there is none.
	 */
	private File editionDir(String editionId) {
		File[] publishers = dataDir.listFiles((dir, name) -> name.startsWith("publisher-"));
		if (publishers != null) {
			for (File publisher : publishers) {
				for (String folder : new String[] { "editions/", "ads/" }) {
					File ret = new File(publisher, folder + Long.parseLong(editionId));
					if (ret.isDirectory()) {
						return ret;
					}
				}
			}
		}
		return null;
	}

	private int sendImage(HttpExchange exchange, String editionId, String fileName) throws IOException {
		File dir = editionDir(editionId);
		File image = dir == null ? null : new File(dir, fileName);
		return image != null && image.isFile() ? send(exchange, "image/png", Files.readAllBytes(image.toPath())) : 404;
	}

	/** The page images of pages/, by section and then page set id; null without a pages folder. */
	private static List<File> pages(File editionDir) {
		File[] files = new File(editionDir, "pages").listFiles((dir, name) -> PAGE.matcher(name).matches());
		if (files == null) {
			return null;
		}
		List<File> ret = new ArrayList<File>(Arrays.asList(files));
		ret.sort(Comparator.comparingLong((File f) -> pageNumber(f, 1)).thenComparingLong(f -> pageNumber(f, 2)));
		return ret;
	}

	/** Group 1 (the section id) or 2 (the page set id) of a page image's name. */
	private static long pageNumber(File page, int group) {
		Matcher m = PAGE.matcher(page.getName());
		m.matches();
		return Long.parseLong(m.group(group));
	}

	/** The image of the page set pageSetId of the edition editionId, or null. */
	private File page(String editionId, String pageSetId) {
		File dir = editionDir(editionId);
		List<File> pages = dir == null ? null : pages(dir);
		if (pages != null) {
			for (File page : pages) {
				if (pageNumber(page, 2) == Long.parseLong(pageSetId)) {
					return page;
				}
			}
		}
		return null;
	}

	/** The image of the page set pageSetId in whichever edition holds it (the bookmarks explorer's thumbnail), or null. */
	private File pageSet(long pageSetId) throws IOException {
		try (Stream<Path> files = Files.walk(dataDir.toPath())) {
			return files.map(Path::toFile).filter(f -> PAGE.matcher(f.getName()).matches() && pageNumber(f, 2) == pageSetId)
					.findFirst().orElse(null);
		}
	}

	/** Width and height of a PNG, from its IHDR chunk. */
	private static String size(byte[] png) {
		ByteBuffer ihdr = ByteBuffer.wrap(png, 16, 8);
		return ihdr.getInt() + "," + ihdr.getInt();
	}

	private int sendEdition(HttpExchange exchange, String editionId, boolean head) throws Exception {
		File dir = editionDir(editionId);
		List<File> pages = dir == null ? null : pages(dir);
		if (pages == null) {
			return 404;
		}
		long lastUpdate;
		try (Stream<Path> files = Files.walk(dir.toPath())) {
			lastUpdate = files.map(Path::toFile).filter(File::isFile).mapToLong(File::lastModified).max().orElse(0) / 1000;
		}
		exchange.getResponseHeaders().set("Last-Modified",
				DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.ofEpochSecond(lastUpdate).atOffset(ZoneOffset.UTC)));
		if (!head) {
			return send(exchange, "text/xml; charset=UTF-8", edition(dir, pages, lastUpdate));
		}
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
		exchange.sendResponseHeaders(200, -1);
		return 200;
	}

	/**
	 * edition > section > pageSet > page: a section per section id of the pages, a page set per page
	 * image (its title is the first line of the .txt beside it), pageLabel counting 1, 2, 3... over
	 * the edition.
	 */
	private static byte[] edition(File dir, List<File> pages, long lastUpdate) throws Exception {
		Properties p = properties(new File(dir, "edition.properties"));
		String id = dir.getName();
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element edition = doc.createElement("edition");
		doc.appendChild(edition);
		edition.setAttribute("id", id);
		edition.setAttribute("name", p.getProperty("title", ""));
		edition.setAttribute("editionType", "FACSIMILAR");
		edition.setAttribute("version", "1");
		edition.setAttribute("baseUri", EDITION_URL + id);
		edition.setAttribute("orientation", "Portrait");
		edition.setAttribute("portraitNavigationMode", "sequential");
		edition.setAttribute("landscapeNavigationMode", "sequential");
		edition.setAttribute("lastUpdate", Long.toString(lastUpdate));
		edition.setAttribute("search", "search.sqlite");
		edition.setAttribute("googleAnalytics", "edicao-" + id);
		Element section = null;
		int label = 0;
		for (File png : pages) {
			String sectionId = Long.toString(pageNumber(png, 1));
			String pageSetId = Long.toString(pageNumber(png, 2));
			if (section == null || !section.getAttribute("id").equals(sectionId)) {
				section = child(edition, "section");
				section.setAttribute("id", sectionId);
				section.setAttribute("displayName", p.getProperty("section." + sectionId, ""));
			}
			List<String> lines = lines(png);
			String title = lines.isEmpty() ? "" : lines.get(0).trim();
			Element pageSet = child(section, "pageSet");
			pageSet.setAttribute("id", pageSetId);
			pageSet.setAttribute("title", title);
			pageSet.setAttribute("pageLabel", Integer.toString(++label));
			pageSet.setAttribute("richPack", "pack/" + pageSetId + ".zip");
			Element page = child(pageSet, "page");
			page.setAttribute("orientation", "portrait");
			page.setAttribute("thumb", EDITION_URL + id + "/thumb/" + pageSetId + ".png");
			page.setAttribute("analytics", title);
			page.setAttribute("linkPage", pageSetId);
			page.setAttribute("size", size(Files.readAllBytes(png.toPath())));
		}
		return serialize(doc);
	}

	/** The lines of the .txt beside a page image (none without one). */
	private static List<String> lines(File png) throws IOException {
		File txt = new File(png.getPath().replaceAll("\\.png$", ".txt"));
		return txt.isFile() ? Files.readAllLines(txt.toPath(), StandardCharsets.UTF_8) : List.of();
	}

	/**
	 * The search database, a page per page set as in edition.xml: pageContent (the page's text),
	 * pageDimension and word (the text laid out from 48,96: 18 px a character and a space, 40 px a
	 * line, wrapped at the page's width less 48). sqlite3 makes it in a temporary folder: fixed SQL,
	 * the rows imported from tab-separated files (text CSV-quoted), so no data go into SQL.
	 */
	private static byte[] search(List<File> pages) throws IOException {
		String[] tables = { "pageContent", "pageDimension", "word" };
		StringBuilder[] rows = { new StringBuilder(), new StringBuilder(), new StringBuilder() };
		long sectionId = -1;
		int sectionIndex = -1;
		int pageIndex = 0;
		for (File png : pages) {
			long pageSetId = pageNumber(png, 2);
			if (pageNumber(png, 1) != sectionId) {
				sectionId = pageNumber(png, 1);
				sectionIndex++;
			}
			List<String> lines = lines(png);
			String content = String.join(" ", lines.subList(Math.min(1, lines.size()), lines.size())).replaceAll("[\\t\\r\\n]", " ").trim();
			String[] size = size(Files.readAllBytes(png.toPath())).split(",");
			rows[0].append(pageSetId + "\t" + pageSetId + "\t" + sectionId + "\t" + sectionIndex + "\t" + pageIndex++ + "\t"
					+ pageSetId + "\tPORTRAIT\t" + quote(content) + "\n");
			rows[1].append(pageSetId + "\t" + size[0] + "\t" + size[1] + "\n");
			int x = 48;
			int y = 96;
			for (String word : content.split("\\s+")) {
				word = word.replaceAll("^\\p{IsPunctuation}+|\\p{IsPunctuation}+$", "");
				if (!word.isEmpty()) {
					int w = 18 * word.length();
					if (x > 48 && x + w > Integer.parseInt(size[0]) - 48) {
						x = 48;
						y += 40;
					}
					rows[2].append(pageSetId + "\t" + quote(word) + "\t" + x + "\t" + y + "\t" + w + "\t32\n");
					x += w + 18;
				}
			}
		}
		File tmp = Files.createTempDirectory("search").toFile();
		try {
			StringBuilder script = new StringBuilder("CREATE TABLE pageContent(pageId INTEGER, pageSetId INTEGER, sectionId INTEGER, "
					+ "sectionIndex INTEGER, pageIndex INTEGER, linkPage INTEGER, pageOrientation TEXT, content TEXT);\n"
					+ "CREATE TABLE pageDimension(pageId INTEGER, w INTEGER, h INTEGER);\n"
					+ "CREATE TABLE word(pageSetId INTEGER, word TEXT, x INTEGER, y INTEGER, w INTEGER, h INTEGER);\n.mode tabs\n");
			for (int i = 0; i < tables.length; i++) {
				Files.write(new File(tmp, tables[i] + ".tsv").toPath(), rows[i].toString().getBytes(StandardCharsets.UTF_8));
				script.append(".import ").append(tables[i]).append(".tsv ").append(tables[i]).append('\n');
			}
			run(tmp, script.toString(), "sqlite3", "-bail", "search.sqlite");
			return Files.readAllBytes(new File(tmp, "search.sqlite").toPath());
		} finally {
			for (File f : tmp.listFiles()) {
				f.delete();
			}
			tmp.delete();
		}
	}

	/** A text field of the tab-separated files: sqlite3 reads them as CSV, so in quotes. */
	private static String quote(String text) {
		return '"' + text.replace("\"", "\"\"") + '"';
	}

	/**
	 * The rich pack: p_<pageSetId>/ with config.xml (the page set's own <n>-<pageSetId>.xml, else a
	 * Scroll of the page's size holding a View with an Image, a FragmentedImage of one tile over it,
	 * where search hits and pins show, and over both the reader's drawing (imagePaint): all within
	 * the Scroll, the one sub that the reader fits to the screen and zooms), page.png, the tile
	 * hd_00.png and then the files of the folder <n>-<pageSetId>/ beside the page image, by path.
	 * Images are stored. Every entry has the page image's time, so that the same data give the same
	 * bytes (a resumed download joins two answers).
	 */
	private static byte[] pack(File page, long pageSetId) throws IOException {
		byte[] png = Files.readAllBytes(page.toPath());
		String rect = "0,0," + size(png);
		String base = page.getPath().replaceAll("\\.png$", "");
		File xml = new File(base + ".xml");
		String folder = "p_" + pageSetId + "/";
		Map<String, byte[]> entries = new LinkedHashMap<String, byte[]>();
		entries.put(folder, new byte[0]);
		entries.put(folder + "config.xml", xml.isFile() ? Files.readAllBytes(xml.toPath()) : ("<advertise>\n"
				+ "  <page orientation=\"portrait\" rect=\"" + rect + "\">\n"
				+ "    <sub type=\"Scroll\" rect=\"" + rect + "\" zoomEnabled=\"true\" minZoom=\"1\" maxZoom=\"3\">\n"
				+ "      <sub type=\"View\" rect=\"" + rect + "\">\n"
				+ "        <sub type=\"Image\" rect=\"" + rect + "\" url=\"page.png\"/>\n"
				+ "        <sub type=\"FragmentedImage\" rect=\"" + rect + "\" url=\"hd_${1}.png\" rows=\"1\" cols=\"1\"/>\n"
				+ "        <sub type=\"imagePaint\" rect=\"" + rect + "\"/>\n"
				+ "      </sub>\n"
				+ "    </sub>\n"
				+ "  </page>\n"
				+ "</advertise>\n").getBytes(StandardCharsets.UTF_8));
		entries.put(folder + "page.png", png);
		entries.put(folder + "hd_00.png", png);
		Path dir = new File(base).toPath();
		if (Files.isDirectory(dir)) {
			try (Stream<Path> files = Files.walk(dir)) {
				for (Path p : (Iterable<Path>) files.filter(p -> !p.equals(dir)).sorted()::iterator) {
					String name = folder + dir.relativize(p).toString().replace(File.separatorChar, '/');
					entries.put(Files.isDirectory(p) ? name + "/" : name, Files.isDirectory(p) ? new byte[0] : Files.readAllBytes(p));
				}
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(out)) {
			for (Map.Entry<String, byte[]> e : entries.entrySet()) {
				ZipEntry entry = new ZipEntry(e.getKey());
				entry.setTime(page.lastModified());
				if (IMAGE.matcher(e.getKey()).matches()) {
					// an image is stored as it is (it is compressed already), as packs carry them
					CRC32 crc = new CRC32();
					crc.update(e.getValue());
					entry.setMethod(ZipEntry.STORED);
					entry.setSize(e.getValue().length);
					entry.setCrc(crc.getValue());
				}
				zip.putNextEntry(entry);
				zip.write(e.getValue());
				zip.closeEntry();
			}
		}
		return out.toByteArray();
	}

	/**
	 * The rich-elements index: a richElementIndexItem for each sub or tap with a richElementName in
	 * the page sets' own config.xml (read as the app reads it, every & escaped), by page set and then
	 * in document order. The orders count from 0 over the edition's page sets and sections; the label
	 * is the page set's pageLabel; the orientation is the one of the page the element sits in.
	 */
	private static byte[] richIndex(List<File> pages) throws Exception {
		DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		Document doc = builder.newDocument();
		Element list = doc.createElement("list");
		doc.appendChild(list);
		long sectionId = -1;
		int sectionIndex = -1;
		for (int i = 0; i < pages.size(); i++) {
			File png = pages.get(i);
			if (pageNumber(png, 1) != sectionId) {
				sectionId = pageNumber(png, 1);
				sectionIndex++;
			}
			File xml = new File(png.getPath().replaceAll("\\.png$", ".xml"));
			if (!xml.isFile()) {
				continue;
			}
			String config = new String(Files.readAllBytes(xml.toPath()), StandardCharsets.UTF_8).replace("&", "&amp;");
			NodeList elements = builder.parse(new ByteArrayInputStream(config.getBytes(StandardCharsets.UTF_8))).getElementsByTagName("*");
			for (int j = 0; j < elements.getLength(); j++) {
				Element e = (Element) elements.item(j);
				if (e.getTagName().matches("sub|tap") && !e.getAttribute("richElementName").isEmpty()) {
					Node page = e;
					while (page != null && !"page".equals(page.getNodeName())) {
						page = page.getParentNode();
					}
					Element item = child(list, "richElementIndexItem");
					text(item, "pageId", Long.toString(pageNumber(png, 2)));
					text(item, "richElementName", e.getAttribute("richElementName"));
					text(item, "idDynamic", e.getAttribute("id"));
					text(item, "pageSetOrderIndex", Integer.toString(i));
					text(item, "sectionOrderIndex", Integer.toString(sectionIndex));
					text(item, "pageOrientationName", page != null && "landscape".equals(((Element) page).getAttribute("orientation")) ? "LANDSCAPE" : "PORTRAIT");
					text(item, "pageSetLabel", Integer.toString(i + 1));
				}
			}
		}
		return serialize(doc);
	}

	/**
	 * publication > edition*, newest date first. Every edition has one category, the description
	 * nested twice and payments as a direct child (an empty price is free). A query with a page (from
	 * 1) gives that page of 8 editions, of the category whose id is category and whose title holds
	 * search, if given. Then the popup of the publisher's popup.properties (title, text, button), if
	 * it has one: popup > title, text, button@label.
	 */
	private static byte[] catalog(long publisherId, File editionsDir, Map<String, String> query) throws Exception {
		List<Properties> editions = editions(editionsDir);
		String categoryId = query.get("category"), search = query.get("search"), page = query.get("page");
		editions.removeIf(p -> categoryId != null && !categoryId.equals(p.getProperty("category.id"))
				|| search != null && !plain(p.getProperty("title", "")).contains(plain(search)));
		if (page != null && page.matches("[1-9]\\d{0,8}")) {
			int from = Math.min(editions.size(), (Integer.parseInt(page) - 1) * 8);
			editions = editions.subList(from, Math.min(editions.size(), from + 8));
		}

		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element publication = doc.createElement("publication");
		publication.setAttribute("id", Long.toString(publisherId));
		publication.setAttribute("version", "1");
		publication.setAttribute("page_count", "1");
		doc.appendChild(publication);

		for (Properties p : editions) {
			String id = p.getProperty("id");
			Element edition = child(publication, "edition");
			edition.setAttribute("id", id);
			text(edition, "thumb", EDITION_URL + id + ".jpg");
			text(edition, "preview", EDITION_URL + id + "/preview.jpg");
			text(edition, "title", p.getProperty("title", ""));
			text(edition, "subtitle", p.getProperty("subtitle", ""));
			text(edition, "author", p.getProperty("author", ""));
			text(edition, "date", p.getProperty("date", ""));
			Element category = child(edition, "category");
			category.setAttribute("id", p.getProperty("category.id", ""));
			category.setAttribute("name", p.getProperty("category.name", ""));
			text(child(edition, "description"), "description", p.getProperty("description", ""));
			Element payments = child(edition, "payments");
			payments.setAttribute("id", id);
			Element payment = child(payments, "payment");
			payment.setAttribute("product", p.getProperty("product", ""));
			payment.setAttribute("price", p.getProperty("price", ""));
			payment.setAttribute("title", p.getProperty("title", ""));
		}
		File popupFile = new File(editionsDir.getParentFile(), "popup.properties");
		if (popupFile.isFile()) {
			Properties p = properties(popupFile);
			Element popup = child(publication, "popup");
			text(popup, "title", p.getProperty("title", ""));
			text(popup, "text", p.getProperty("text", ""));
			child(popup, "button").setAttribute("label", p.getProperty("button", ""));
		}
		return serialize(doc);
	}

	/** The editions of the folder, the newest first. */
	private static List<Properties> editions(File editionsDir) throws IOException {
		List<File> editionDirs = new ArrayList<File>();
		File[] dirs = editionsDir.listFiles();
		if (dirs != null) {
			for (File dir : dirs) {
				if (dir.getName().matches("[1-9]\\d*") && new File(dir, "edition.properties").isFile()) {
					editionDirs.add(dir);
				}
			}
		}
		List<Properties> editions = new ArrayList<Properties>();
		for (File dir : editionDirs) {
			Properties p = properties(new File(dir, "edition.properties"));
			p.setProperty("id", dir.getName());
			editions.add(p);
		}
		editions.sort(Comparator.comparing(ContentServer::date).reversed()
				.thenComparing(p -> Long.parseLong(p.getProperty("id"))));
		return editions;
	}

	/** The categories of the editions, once each, by id. */
	private static byte[] categories(File editionsDir) throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element categories = doc.createElement("categories");
		doc.appendChild(categories);
		Map<Long, String> names = new TreeMap<Long, String>();
		for (Properties p : editions(editionsDir)) {
			if (p.getProperty("category.id", "").matches("\\d{1,18}")) {
				names.put(Long.parseLong(p.getProperty("category.id")), p.getProperty("category.name", ""));
			}
		}
		for (Map.Entry<Long, String> e : names.entrySet()) {
			Element category = child(categories, "category");
			category.setAttribute("id", e.getKey().toString());
			category.setAttribute("name", e.getValue());
		}
		return serialize(doc);
	}

	/** Lower case, without accents. */
	private static String plain(String text) {
		return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
	}

	private static Properties properties(File file) throws IOException {
		Properties ret = new Properties();
		try (Reader r = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
			ret.load(r);
		}
		return ret;
	}

	static byte[] serialize(Document doc) throws Exception {
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
		doc.setXmlStandalone(true);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		transformer.transform(new DOMSource(doc), new StreamResult(out));
		return out.toByteArray();
	}

	private static LocalDate date(Properties edition) {
		try {
			return LocalDate.parse(edition.getProperty("date", ""), DATE_FORMAT);
		} catch (RuntimeException e) {
			return LocalDate.MIN;
		}
	}

	static Element child(Element parent, String name) {
		Element ret = parent.getOwnerDocument().createElement(name);
		parent.appendChild(ret);
		return ret;
	}

	static void text(Element parent, String name, String value) {
		child(parent, name).appendChild(parent.getOwnerDocument().createTextNode(value));
	}

	/**
	 * Makes the key and trust stores when the key store is missing or older than the hosts file,
	 * then loads the key store.
	 */
	private static SSLContext sslContext(File stores, File hostsFile) throws IOException {
		File keyStoreFile = new File(stores, "server.p12");
		File trustStoreFile = new File(stores, "truststore.p12");
		File pem = new File(stores, "server.pem");
		if (!keyStoreFile.isFile() || !trustStoreFile.isFile() || keyStoreFile.lastModified() < hostsFile.lastModified()) {
			stores.mkdirs();
			Files.deleteIfExists(keyStoreFile.toPath());
			Files.deleteIfExists(trustStoreFile.toPath());
			Files.deleteIfExists(pem.toPath());
			StringBuilder san = new StringBuilder("SAN=");
			for (String host : hostNames(hostsFile)) {
				san.append("dns:").append(host).append(',');
			}
			san.append("ip:127.0.0.1");
			keytool("-genkeypair", "-alias", ALIAS, "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
					"-dname", "CN=sunflower.example, O=Stand-in content server", "-ext", san.toString(),
					"-storetype", "PKCS12", "-keystore", keyStoreFile.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD);
			keytool("-exportcert", "-rfc", "-alias", ALIAS, "-file", pem.getPath(),
					"-storetype", "PKCS12", "-keystore", keyStoreFile.getPath(), "-storepass", PASSWORD);
			keytool("-importcert", "-noprompt", "-alias", ALIAS, "-file", pem.getPath(),
					"-storetype", "PKCS12", "-keystore", trustStoreFile.getPath(), "-storepass", PASSWORD);
		}
		try (InputStream is = new FileInputStream(keyStoreFile)) {
			KeyStore keyStore = KeyStore.getInstance("PKCS12");
			keyStore.load(is, PASSWORD.toCharArray());
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(keyStore, PASSWORD.toCharArray());
			SSLContext ret = SSLContext.getInstance("TLS");
			ret.init(kmf.getKeyManagers(), null, null);
			return ret;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	/** The names of a hosts file: every word of a line after its address, comments left out. */
	private static Set<String> hostNames(File hostsFile) throws IOException {
		Set<String> ret = new LinkedHashSet<String>();
		for (String line : Files.readAllLines(hostsFile.toPath(), StandardCharsets.UTF_8)) {
			String[] words = line.replaceAll("#.*", "").trim().split("\\s+");
			for (int i = 1; i < words.length; i++) {
				ret.add(words[i]);
			}
		}
		return ret;
	}

	private static void keytool(String... args) throws IOException {
		List<String> command = new ArrayList<String>();
		command.add(new File(System.getProperty("java.home"), "bin/keytool").getPath());
		command.addAll(Arrays.asList(args));
		run(null, null, command.toArray(new String[0]));
	}

	/** Runs command in dir with input (if any) on its standard input; fails with its output. */
	private static void run(File dir, String input, String... command) throws IOException {
		Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
		try (OutputStream os = process.getOutputStream()) {
			if (input != null) {
				os.write(input.getBytes(StandardCharsets.UTF_8));
			}
		}
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		try {
			if (process.waitFor() != 0) {
				throw new IOException(command[0] + " " + command[1] + " failed: " + output);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IOException(e);
		}
	}
}
