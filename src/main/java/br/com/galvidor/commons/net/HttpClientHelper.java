/*
 * Wraps HttpClient GET calls with response handling. executeRequest passes the body of a 200
 * response to a handler, then consumes the entity so the pooled connection is released.
 * executeRequestAndDoNotCloseEntity accepts 200 or 206, unwraps gzip, and hands the stream and
 * optionally the headers to the handler, leaving the entity open. A 401 body is stored in Registry
 * under "401_message". Further helpers add headers to a request and build an HttpHost from a URL,
 * taking default ports from Protocol.
 */
package br.com.galvidor.commons.net;

import android.net.Uri;
import android.util.Pair;

import br.com.galvidor.commons.log.LogU;
import br.com.galvidor.commons.util.Registry;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HeaderIterator;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

public class HttpClientHelper
{
	/**
	 * Receives the open body stream. In executeRequest the stream is usable only during this call,
	 * because the entity is consumed right after it.
	 */
	public static interface ResponseHandler
	{
		void handleResponse(final InputStream inputStream) throws IOException;
	}
	
	/**
	 * Called after handleResponse, with an iterator over the response headers.
	 */
	public static interface HeaderAndEntityResponseHandler extends ResponseHandler {
		void handleHeader(final HeaderIterator headerIt);
	}
	
	private HttpClientHelper()
	{
	}
	
	// ----------------------------------------------------------------------------------------------------------------------------------------------------------------
	
	public static void executeRequest(final HttpHost host, final HttpGet get, final ResponseHandler hdlr) throws IOException
	{
		HttpEntity httpEntity = null;
		
		try
		{
			final HttpResponse resp = HttpClient.request(host, get);
			// Any other status is ignored silently: the handler is not called and no exception is
			// thrown. httpEntity also stays null, so the finally block has nothing to consume.
			if (resp.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
			{
				httpEntity = resp.getEntity();
				hdlr.handleResponse(httpEntity.getContent());
			}
		}
		finally
		{
			if (httpEntity != null)
			{
				// Runs even when the handler throws; it reads the rest of the body so the
				// connection can return to the pool.
				httpEntity.consumeContent();
			}
		}
	}
	
	// ----------------------------------------------------------------------------------------------------------------------------------------------------------------

	public static void executeRequestAndDoNotCloseEntity(final HttpHost host, final HttpGet get, final ResponseHandler hdlr) throws IOException, InterruptedException 
	{
		// The interrupt flag is checked only before the request; an interrupt during execution
		// does not stop it.
		if (Thread.currentThread().isInterrupted()) {
			throw new InterruptedException();
		}

		final HttpResponse resp = HttpClient.request(host, get);
		LogU.d("HttpClientHelp", "Status Code: " + resp.getStatusLine().getStatusCode());
		if (resp.getStatusLine().getStatusCode() == HttpStatus.SC_OK ||  resp.getStatusLine().getStatusCode() == HttpStatus.SC_PARTIAL_CONTENT  )
		{
			final HttpEntity httpEntity = resp.getEntity();
			final Header contentEncoding = resp.getFirstHeader("Content-Encoding");

			InputStream instream = httpEntity.getContent();
			// A null stream is only logged and processing continues. The handler then receives
			// null, or the gzip wrapper fails on it.
			if (instream == null){
				LogU.e("HttpClientHelp", "InputStream nulo");
			}

			// Content-Encoding is compared case-insensitively. Only gzip is unwrapped; any other
			// encoding reaches the handler untouched.
			if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
				instream = new GZIPInputStream(instream);
			}

			hdlr.handleResponse(instream);
			// inclui Header
			if (hdlr instanceof HeaderAndEntityResponseHandler)
				((HeaderAndEntityResponseHandler) hdlr).handleHeader(resp.headerIterator());

		
		}
		if (resp.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED)  {
			
			// Reading the whole 401 body into a string also consumes the entity.
			final String entity = EntityUtils.toString(resp.getEntity());
			Registry.put("401_message", entity);
			
		}
						
	}
		
	// ------------------------------------------------------------------------------------------------------------------------------------

	public static void addHeadersToRequest(final Pair<String, String>[] headers, final HttpRequest request)
	{
		// A null array adds nothing, not even Accept-Encoding. Any non-null array, even an empty
		// one, adds the gzip header first.
		if (headers != null)
		{
			request.addHeader("Accept-Encoding", "gzip");
			for (final Pair<String, String> header : headers)
			{
				request.addHeader(header.first, header.second);
			}
		}
	}

	// ------------------------------------------------------------------------------------------------------------------------------------

	public static HttpHost buildHostFromUrl(final String url)
	{
		final Uri parsedUri = Uri.parse(url);
		final String scheme = parsedUri.getScheme();
		final String hostName = parsedUri.getHost();
		return newHost(scheme, hostName, (parsedUri.getPort() == -1) ? Protocol.portOf(scheme) : parsedUri.getPort() );
	}

	// ------------------------------------------------------------------------------------------------------------------------------------
	
	public static HttpHost newHost(final String protocol, final String host, final int port){
		// HttpHost takes its arguments as host, port, scheme, unlike this method's order.
		return new HttpHost(host, port, protocol);
	}
}
