/*
 * Pairs a response body stream with the content length read once from its headers at construction.
 * The package-private constructor scans the header iterator for Content-Length and falls back to
 * UNAVAILABLE_LENGTH when there is none. An HttpGet can be attached later through the setter, and
 * it is the only mutable state.
 */
package br.com.galvidor.commons.net;

import br.com.galvidor.commons.util.Validate;

import java.io.InputStream;

import org.apache.http.Header;
import org.apache.http.HeaderIterator;
import org.apache.http.client.methods.HttpGet;

public class GrabbedContent {
	
	private static final String CONTENT_LENGTH = "Content-Length";
	/**
	 * Sentinel returned by contentLengthInBytes when no Content-Length header was found.
	 */
	public static final int UNAVAILABLE_LENGTH = -1;
	
	private final InputStream	contentStream;
	private final int contentLengthInBytes;

	/**
	 * Not set by the constructor, so it stays null until setHttpGet is called.
	 */
	private HttpGet httpGet; 
	
	// -------------------------------------------------------------------------------------------------------------------------------------
	
	GrabbedContent(final InputStream contentStream, final HeaderIterator headerIt) {
		// A null stream or iterator fails here, before any header is read. Extraction then
		// advances the iterator, so the caller cannot replay it afterwards.
		Validate.notNull(contentStream, "contentStream cannot be null");
		Validate.notNull(headerIt, "headerIt cannot be null");
		
		int contentLengthInBytes = extractContentLengthInfo(headerIt);
		
		this.contentStream = contentStream;
		this.contentLengthInBytes = contentLengthInBytes;
	}
	
	// -------------------------------------------------------------------------------------------------------------------------------------
	
	public InputStream contentStream() {
		
		return contentStream;
	}

	// -------------------------------------------------------------------------------------------------------------------------------------
	
	public int contentLengthInBytes() {
		
		return contentLengthInBytes;
	}
	
	// -------------------------------------------------------------------------------------------------------------------------------------

	@Override
	public String toString() {

		return "GrabbedContent [contentStream=" + contentStream + ", contentSizeInBytes=" + contentLengthInBytes + "]";
	}

	// -------------------------------------------------------------------------------------------------------------------------------------
	
	private static int extractContentLengthInfo(final HeaderIterator hIt) {
		// Header names are compared case-insensitively, and the first match wins. A non-numeric
		// value throws NumberFormatException out of the constructor, and so does any value above
		// Integer.MAX_VALUE. For example, "content-length: 5120" yields 5120.
		int i = UNAVAILABLE_LENGTH;
		if (hIt != null) {
			
			Header h;
			while (hIt.hasNext()) {
				h = hIt.nextHeader();

				if (CONTENT_LENGTH.equalsIgnoreCase(h.getName())) {
					i = Integer.parseInt(h.getValue());
					break;
				}
			}
		}
		return i;
	}
	
	// -------------------------------------------------------------------------------------------------------------------------------------

	public HttpGet getHttpGet() {
		return httpGet;
	}

	public void setHttpGet(HttpGet httpGet) {
		this.httpGet = httpGet;
	}
	
	// -------------------------------------------------------------------------------------------------------------------------------------
}
