/*
 * Stand-in for the publisher's content server, first part: the catalog. An HTTPS server on
 * 127.0.0.1:443 (the app's URLs are https:// with the default port; stubs/hosts sends their host
 * names here) that computes each answer from the data files it ships in stubs/data and from the
 * request:
 *   GET /api/publication/<publisherId>/publication.xml  the catalog of data/publisher-<publisherId>/editions,
 *                                                       in the format PublicationXmlSerializer.parse reads
 *   GET /api/edition/<id>.jpg                           the edition's cover.png
 *   GET /api/edition/<id>/preview.jpg                   the edition's preview.png
 * Anything else is 404. Each edition is a folder editions/<id>/ with edition.properties (UTF-8:
 * title, subtitle, author, date dd/MM/yyyy, category.id, category.name, description, product,
 * price; an empty price is free), cover.png and preview.png.
 * At its first start it makes, with keytool, a self-signed certificate for every host name in
 * stubs/hosts (plus 127.0.0.1) into <stores>/server.p12 and a trust store for the clients into
 * <stores>/truststore.p12 (both PKCS12, password changeit; the certificate also as server.pem).
 * <stores> is the system property contentserver.stores, by default target/stub-server.
 */
package contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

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
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public final class ContentServer {

	public static final int PORT = 443;

	private static final String PASSWORD = "changeit";
	private static final String ALIAS = "contentserver";
	private static final String EDITION_URL = "https://sunflower.example/api/edition/";

	private static final Pattern CATALOG = Pattern.compile("/api/publication/(\\d{1,18})/publication\\.xml");
	private static final Pattern COVER = Pattern.compile("/api/edition/(\\d{1,18})\\.jpg");
	private static final Pattern PREVIEW = Pattern.compile("/api/edition/(\\d{1,18})/preview\\.jpg");

	private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("dd/MM/uuuu");

	private final File dataDir;
	private final ExecutorService executor = Executors.newFixedThreadPool(4);
	private HttpsServer server;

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
			if ("GET".equals(exchange.getRequestMethod())) {
				Matcher m;
				if ((m = CATALOG.matcher(path)).matches()) {
					File editions = new File(dataDir, "publisher-" + Long.parseLong(m.group(1)) + "/editions");
					if (editions.isDirectory()) {
						status = send(exchange, "text/xml; charset=UTF-8", catalog(Long.parseLong(m.group(1)), editions));
					}
				} else if ((m = COVER.matcher(path)).matches()) {
					status = sendImage(exchange, m.group(1), "cover.png");
				} else if ((m = PREVIEW.matcher(path)).matches()) {
					status = sendImage(exchange, m.group(1), "preview.png");
				}
			}
			if (status == 404) {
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
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		exchange.sendResponseHeaders(404, body.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(body);
		}
	}

	/**
	 * Edition ids are unique across publishers: the image is looked up in every publisher's folder.
	 */
	private int sendImage(HttpExchange exchange, String editionId, String fileName) throws IOException {
		File[] publishers = dataDir.listFiles((dir, name) -> name.startsWith("publisher-"));
		if (publishers != null) {
			for (File publisher : publishers) {
				File image = new File(publisher, "editions/" + Long.parseLong(editionId) + "/" + fileName);
				if (image.isFile()) {
					return send(exchange, "image/png", Files.readAllBytes(image.toPath()));
				}
			}
		}
		return 404;
	}

	/**
	 * publication > edition*, newest date first. Every edition has one category, the description
	 * nested twice and payments as a direct child (an empty price is free).
	 */
	private static byte[] catalog(long publisherId, File editionsDir) throws Exception {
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
			Properties p = new Properties();
			try (Reader r = new InputStreamReader(new FileInputStream(new File(dir, "edition.properties")), StandardCharsets.UTF_8)) {
				p.load(r);
			}
			p.setProperty("id", dir.getName());
			editions.add(p);
		}
		editions.sort(Comparator.comparing(ContentServer::date).reversed()
				.thenComparing(p -> Long.parseLong(p.getProperty("id"))));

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

	private static Element child(Element parent, String name) {
		Element ret = parent.getOwnerDocument().createElement(name);
		parent.appendChild(ret);
		return ret;
	}

	private static void text(Element parent, String name, String value) {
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
		for (String arg : args) {
			command.add(arg);
		}
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		try {
			if (process.waitFor() != 0) {
				throw new IOException("keytool " + args[0] + " failed: " + output);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IOException(e);
		}
	}
}
