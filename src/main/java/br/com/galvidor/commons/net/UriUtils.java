/*
 * Extracts the path of an Android Uri as a string or as a path-only Uri, optionally with a query.
 * segmentAsStringFrom rebuilds the path from getPathSegments, so the result starts with "/" and
 * has no trailing slash, or is empty when there are no segments. segmentFrom and the LinkedHashMap
 * variant build on it through Uri.Builder. The one-argument segmentWithQueryAsStringFrom
 * re-encodes the segments itself and keeps the original encoded query.
 */
package br.com.galvidor.commons.net;

import android.net.Uri;

import br.com.galvidor.commons.collection.CollectionUtils;
import br.com.galvidor.commons.util.StringUtils;
import br.com.galvidor.commons.util.Validate;

import java.util.LinkedHashMap;
import java.util.List;

public final class UriUtils {

	private UriUtils(){
	}

	// ------------------------------------------------------------------------------------------------------------------------------------

	public static String segmentAsStringFrom(final Uri uri) {
		Validate.notNull(uri,"uri cannot be null");

		final List<String> segments = uri.getPathSegments();
		final String s;

		if (CollectionUtils.isEmpty(segments)) {
			s = "";
		} else {
			final StringBuilder queryBuilder = new StringBuilder("/");
			for (final String segment : segments) {
				queryBuilder.append(segment);
				queryBuilder.append("/");
			}
			// Removes the trailing slash left by the loop: segments ["a","b"] first give "/a/b/",
			// then "/a/b".
			final int lastCharIndex = queryBuilder.length() - 1;
			queryBuilder.deleteCharAt(lastCharIndex);
			s = queryBuilder.toString();
		}

		return s;
	}

	// ------------------------------------------------------------------------------------------------------------------------------------

	public static Uri segmentFrom(final Uri uri) {
		Validate.notNull(uri,"uri cannot be null");
		// Uri.Builder.path keeps "/" characters and encodes other characters as needed.
		return new Uri.Builder().path(segmentAsStringFrom(uri)).build();
	}

	// ------------------------------------------------------------------------------------------------------------------------------------

	public static String segmentWithQueryAsStringFrom(final Uri uri, final LinkedHashMap<String, String> params) {
		Validate.notNull(uri,"uri cannot be null");
		Validate.notNull(params,"parameters cannot be null");

		final Uri.Builder builder = new Uri.Builder();
		builder.path(segmentAsStringFrom(uri));
		// LinkedHashMap iteration follows insertion order, so parameters appear in the order they
		// were put; Uri.Builder encodes each key and value.
		for (final String key : params.keySet()) {
			builder.appendQueryParameter(key, params.get(key));
		}
		return builder.build().toString();
	}

	// ------------------------------------------------------------------------------------------------------------------------------------

	public static String segmentWithQueryAsStringFrom(final Uri uri) {
		Validate.notNull(uri,"uri cannot be null");

		final StringBuilder builder = new StringBuilder();
		for (final String segment : uri.getPathSegments()) {
			// getPathSegments returns decoded segments, so each one is encoded again here. A Uri
			// with no path yields an empty string before the query.
			builder.append("/").append(Uri.encode(segment));
		}
		final String query = uri.getEncodedQuery();
		if (StringUtils.isNotEmpty(query)) {
			builder.append("?").append(query);
		}
		return builder.toString();
	}

}
