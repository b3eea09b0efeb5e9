package br.com.galvidor.commons.net;

import android.util.Pair;

import br.com.galvidor.commons.io.NetworkException;
import br.com.galvidor.commons.util.Event;
import br.com.galvidor.commons.util.Observable;
import br.com.galvidor.commons.util.Observer;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HeaderIterator;
import org.apache.http.client.methods.HttpGet;

/**
 * Fetches content by HTTP GET. A failed request, or an answer other than 200 or 206, becomes a
 * {@link NetworkException}.
 */
public class ContentGrabber {

	public InputStream grab(final String url) throws InterruptedException {
		return grabContent(url, 0).contentStream();
	}

	public InputStream grab(final String url, final Pair<String, String>... headers) throws InterruptedException {
		return grabContent(url, 0, headers).contentStream();
	}

	/**
	 * The request is aborted when the notifier sends any event.
	 */
	public InputStream grab(final String url, final Observable cancelNotifier) throws InterruptedException {
		final HttpGet get = new HttpGet(url);
		cancelNotifier.addObserver(new Observer() {

			@Override
			public void reactTo(Event event) {
				get.abort();
			}
		});
		return execute(url, get).contentStream();
	}

	/**
	 * With startPos above 0 the content is asked from the byte after startPos on, where the caller goes on
	 * writing a resumed download.
	 */
	public GrabbedContent grabContent(final String url, final long startPos, final Pair<String, String>... headers)
			throws InterruptedException {
		final HttpGet get = new HttpGet(url);
		HttpClientHelper.addHeadersToRequest(headers, get);
		if (startPos > 0) {
			get.addHeader("Range", "bytes=" + (startPos + 1) + "-");
		}
		return execute(url, get);
	}

	private GrabbedContent execute(final String url, final HttpGet get) throws InterruptedException {
		final InputStream[] content = new InputStream[1];
		final HeaderIterator[] headers = new HeaderIterator[1];
		try {
			HttpClientHelper.executeRequestAndDoNotCloseEntity(HttpClientHelper.buildHostFromUrl(url), get,
					new HttpClientHelper.HeaderAndEntityResponseHandler() {

						@Override
						public void handleResponse(InputStream inputStream) {
							content[0] = inputStream;
						}

						@Override
						public void handleHeader(HeaderIterator headerIt) {
							headers[0] = headerIt;
						}
					});
		} catch (IOException e) {
			throw new NetworkException(e);
		}
		if (content[0] == null) {
			// Any other status leaves its entity unread: aborting gives the connection back to the pool.
			get.abort();
			throw new NetworkException("No content from " + url);
		}
		final GrabbedContent grabbed = new GrabbedContent(content[0], headers[0]);
		grabbed.setHttpGet(get);
		return grabbed;
	}
}
