/*
 * Holds one process-wide Apache DefaultHttpClient, built in the static initializer over a
 * thread-safe connection manager with HTTP and HTTPS schemes and fixed parameters. Every request
 * goes through performRequest, which first drops expired pooled connections and then runs
 * tryPerformRequest. On IOException it retries once, unless the request is a POST or PUT.
 * tryPerformRequest passes the shared HttpContext when one is set, so cookies held by it persist
 * across requests until it is replaced. That context is a static field seen by every thread.
 */
package br.com.galvidor.commons.net;

import android.os.Build;

import br.com.galvidor.commons.log.LogU;
import br.com.galvidor.commons.util.UnhandledException;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class HttpClient
{
	private static final String	TAG	= "HttpClient";
	/**
	 * 60,000 ms = 60 seconds, used both for connecting and, through TIMEOUTSO, for waiting on
	 * socket reads.
	 */
	private static final int	TIMEOUT		= 60000;
	private static final int	TIMEOUTSO	= TIMEOUT;
	private static final int	EIGHT_KB	= 8192;
	private static final HttpParams params;
	private static final ClientConnectionManager ccm;
	
	/**
	 * Assigned only in the static block; all requests share this one client and its connection
	 * pool.
	 */
	private static DefaultHttpClient HTTP_CLIENT;
	/**
	 * Null until setContext or CleanCookies runs; while null, requests execute without an explicit
	 * context.
	 */
	private static HttpContext context;

	// ------------------------------------------------------------------------------------------------------------------------------------

	static {
		
		// disable keep-alive on API levels below 8
		int version = Integer.parseInt(Build.VERSION.SDK);
		// Build.VERSION.SDK is a string, hence parseInt. The property is set before the client is
		// created so that keep-alive is already off for its first connection.
		if (version < 8) {
			System.setProperty("http.keepAlive", "false");
		}
		// The order matters: params must exist before the connection manager and the client take
		// them. Building the scheme registry also creates the SSL factory, whose failure raises
		// UnhandledException during class initialization.
		params = newHttpParams();
		ccm = new ThreadSafeClientConnManager(params, newSchemeRegistry());
		HTTP_CLIENT = new DefaultHttpClient(ccm, params);
	}

	// ------------------------------------------------------------------------------------------------------------------------------------

	public static void CleanCookies(){
	    // Each call installs a brand-new empty cookie store inside a new context, so later
	    // requests no longer see cookies held by the previous context. The old store object itself
	    // is left untouched.
	    CookieStore cookieStore = new BasicCookieStore();
		
	    BasicHttpContext bHttpContext = new BasicHttpContext();
	    bHttpContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
	    
	    setContext(bHttpContext);
	}
	
	private HttpClient()
	{
	}

	// ------------------------------------------------------------------------------------------------------------------------------------
	
	public static HttpResponse executePost(final HttpHost host, final HttpPost request) throws IOException {
		return performRequest(host, request);
	}
	
	public static HttpResponse executePut(final HttpHost host, final HttpPut request) throws IOException {
		return performRequest(host, request);
	}
	
	public static HttpResponse executeHead(final HttpHost host, final HttpHead request) throws IOException {
		return performRequest(host, request);
	}
	
	// ------------------------------------------------------------------------------------------------------------------------------------
	
	public static HttpResponse request(final HttpHost host, final HttpGet request) throws IOException
	{
		return performRequest(host, request);
	}
	
	// ------------------------------------------------------------------------------------------------------------------------------------
	
	public static HttpResponse performRequest(final HttpHost host, final HttpRequest request) throws IOException
	{
		long start = System.currentTimeMillis();
		HttpResponse resp;
		
		// The cast exists only so getURI can appear in log messages. A request that is not an
		// HttpRequestBase throws ClassCastException before anything is sent.
		HttpRequestBase requestBase = (HttpRequestBase) request;
		// Stale checking is disabled in the params, so this sweep of expired keep-alive
		// connections is the only cleanup done before a pooled connection is reused.
		ccm.closeExpiredConnections();
		try {
			LogU.d(TAG, "Executando host: " + host.toHostString() + " service:" + requestBase.getURI() );
			resp = tryPerformRequest(host, request);
			LogU.d(TAG, "Resquest finalizado - host: " + host.toHostString() + " service:" + requestBase.getURI() );
			
		} catch (IOException e) {
			// retry once on I/O failure, except for POST and PUT which may not be repeatable
			if (request instanceof HttpPost || request instanceof HttpPut) {
				throw e;
			}
			LogU.d(TAG, "Executando novamente host: " + host.toHostString() + " service:" + requestBase.getURI() + " tempo: " + (System.currentTimeMillis() - start));
			e.printStackTrace();
			// An IOException from this second attempt is not caught and propagates, so there are
			// at most two attempts. For example, a HEAD that fails twice throws the second
			// exception.
			resp = tryPerformRequest(host, request);
			LogU.d(TAG, "Segunda tentativa finalizada - host: " + host.toHostString() + " service:" + requestBase.getURI() );
			
		}
		
		return resp;
	}

	// ------------------------------------------------------------------------------------------------------------------------------------
	public static HttpResponse tryPerformRequest(final HttpHost host, final HttpRequest request) throws IOException{
		LogU.d(TAG, "start:" + request.getRequestLine() );
		
		HttpResponse resp;
		// With a context, cookies stored in it are sent, and cookies the server sets are saved
		// back into it.
		if (context() != null) {
			resp = HTTP_CLIENT.execute(host, request, context());
		}else{
			resp = HTTP_CLIENT.execute(host, request);
		}

		return resp;
	}
	// ------------------------------------------------------------------------------------------------------------------------------------
	
	private static HttpParams newHttpParams()
	{
		final HttpParams params = new BasicHttpParams();

		HttpProtocolParams.setVersion			(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset	(params, "UTF-8");
		HttpProtocolParams.setUserAgent			(params, "Journal/1.0");
		// Request bodies are sent at once, without waiting for a 100-continue reply.
		HttpProtocolParams.setUseExpectContinue	(params, false);
		// Redirects are followed automatically by the client.
		HttpClientParams.setRedirecting			(params, true);
		HttpConnectionParams.setStaleCheckingEnabled(params, false);
		HttpConnectionParams.setConnectionTimeout(params, TIMEOUT);
		HttpConnectionParams.setSoTimeout		(params, TIMEOUTSO);
		// 8,192-byte socket buffer.
		HttpConnectionParams.setSocketBufferSize	(params, EIGHT_KB);

		return params;
	}
	
	// ------------------------------------------------------------------------------------------------------------------------------------

	public static SchemeRegistry newSchemeRegistry() {
		final SchemeRegistry sc = new SchemeRegistry();		
		// Ports come from Protocol: 80 for http and 443 for https.
		sc.register(new Scheme(Protocol.HTTP.toString()	, PlainSocketFactory.getSocketFactory()	, Protocol.HTTP.port()));
		sc.register(new Scheme(Protocol.HTTPS.toString(), newSslSocketFactory(), 		Protocol.HTTPS.port()));
		return sc;
	}

	/**
	 * Any failure while loading the bundled BKS keystore or creating the TLS context is wrapped in
	 * UnhandledException. The returned factory is the library's default SSL socket factory with
	 * the browser-compatible hostname verifier.
	 */
	private static SSLSocketFactory newSslSocketFactory() {
		try {
			final KeyStore trusted = KeyStore.getInstance("BKS");
			final InputStream in = HttpClient.class.getResourceAsStream("commonsstore.bks");
			try {
				trusted.load(in, "KEYSTORE_PASSWORD".toCharArray());
			} finally {
				in.close();
			}
			final TrustManager tm = new X509TrustManager() {
				@Override
				public X509Certificate[] getAcceptedIssuers() {
					return null;
				}

				@Override
				public void checkServerTrusted(final X509Certificate[] chain, final String authType)
						throws CertificateException {}

				@Override
				public void checkClientTrusted(final X509Certificate[] chain, final String authType)
						throws CertificateException {}
			};
			final X509HostnameVerifier verifier = SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;
			final SSLContext sslContext = SSLContext.getInstance("TLS");
			sslContext.init(null, new TrustManager[] { tm }, null);
			final SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
			sf.setHostnameVerifier(verifier);
			return sf;
		} catch (final Exception e) {
			throw new UnhandledException(e);
		}
	}
	
	// ------------------------------------------------------------------------------------------------------------------------------------
	
	
	public static HttpContext context() {
		return context;
	}

	// ------------------------------------------------------------------------------------------------------------------------------------
	
	public static void setContext(HttpContext _context) {
		// Replaces the context for every later request on all threads; passing null returns to
		// context-less execution.
		HttpClient.context = _context;
	}
	
	// ------------------------------------------------------------------------------------------------------------------------------------

}
