/*
 * Runs ContentGrabber calls against a local HTTP server whose body echoes the TOKEN and Range
 * request headers. The checks are that given headers are sent, that a resume asks for the right
 * byte range, and that an unreachable host fails with NetworkException. A server on a free port is
 * started before each test and stopped after.
 */
package br.com.galvidor.commons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.util.Pair;

import br.com.galvidor.AppTestRunner;
import br.com.galvidor.commons.io.IoUtils;
import br.com.galvidor.commons.io.NetworkException;
import br.com.galvidor.commons.net.ContentGrabber;
import br.com.galvidor.commons.net.GrabbedContent;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class ContentGrabberTest {

	private HttpServer server;
	private String url;

	@Before
	public void startServer() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			final String range = exchange.getRequestHeaders().getFirst("Range");
			final String body = "token=" + exchange.getRequestHeaders().getFirst("TOKEN") + ";range=" + range;
			// The reply is 206 when a Range came in and 200 otherwise. The length is counted in
			// chars, which equals bytes for this ASCII body.
			exchange.sendResponseHeaders(range == null ? 200 : 206, body.length());
			exchange.getResponseBody().write(body.getBytes("UTF-8"));
			exchange.close();
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/edition.xml";
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void sendsTheGivenHeaders() throws Exception {
		final String body = IoUtils.asString(new ContentGrabber().grab(url, new Pair<String, String>("TOKEN", "abc")));
		// The trailing newline comes from IoUtils.asString; the body sent has none.
		assertEquals("token=abc;range=null\n", body);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void resumesFromTheByteAfterTheStartPosition() throws Exception {
		final GrabbedContent content = new ContentGrabber().grabContent(url, 4000);
		// From start position 4000 the request asks for bytes=4001-. The reported length is that
		// of the partial body alone: token=null; is 11 characters and range=bytes=4001- is 17, 28
		// in all.
		assertEquals("token=null;range=bytes=4001-\n", IoUtils.asString(content.contentStream()));
		assertEquals(28, content.contentLengthInBytes());
	}

	@Test
	public void nothingAnsweringIsANetworkFailure() throws Exception {
		final int port;
		// Binding port 0 and closing the socket gives a port that nothing listens on.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		try {
			new ContentGrabber().grab("http://127.0.0.1:" + port + "/edition.xml");
			fail();
		} catch (NetworkException expected) {
		}
	}
}
