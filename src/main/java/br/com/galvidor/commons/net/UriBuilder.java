/*
 * Assembles a URL string from a scheme prefix, host, optional port, path segments and query
 * parameters. It is built either through chained setters or by parsing an existing URL in the
 * string constructor. Each setter validates its input and returns this; paths and parameters
 * accumulate in insertion order and are never removed. build concatenates the prefix, host,
 * ":port" when set, the slash-prefixed segments, and "?" followed by the parameters joined with
 * "&". Nothing is URL-encoded on the way.
 */
package br.com.galvidor.commons.net;

import android.net.Uri;

import br.com.galvidor.commons.collection.CollectionUtils;
import br.com.galvidor.commons.util.StringUtils;
import br.com.galvidor.commons.util.Validate;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class UriBuilder
{
	public static final String HTTP	= "http://";
	public static final String HTTPS	= "https://";
	private static final int UNSPECIFIED = -1;
	private static final String PARAMETER_SEPARATOR = "&";

	// ------------------------------------------------------------------------------------------------------------------------------------

	private String protocol = HTTP;
	private String host;
	/**
	 * -1 means build writes no port.
	 */
	private int	 port = UNSPECIFIED;
	private List<String> paths = new ArrayList<String>();
	private List<String> parameters = new ArrayList<String>();

	// ------------------------------------------------------------------------------------------------------------------------------------

	public UriBuilder() {}

	// ------------------------------------------------------------------------------------------------------------------------------------

	public UriBuilder(final String url) {
		final Uri uri = Uri.parse(url);
		// Protocol.of throws IllegalArgumentException for any scheme other than http or https.
		protocol(Protocol.of(uri.getScheme()));
		host(uri.getHost());
		
		final Integer port = (uri.getPort() > 0) ? uri.getPort()
				: Protocol.portOf(uri.getScheme());
		if (port > 0){
			port(port);
		}
		
		final String path = uri.getPath();
		if (StringUtils.isNotEmpty(path)){
			// getPath returns decoded text, and build does not re-encode it. Empty pieces from
			// leading, trailing or doubled slashes are skipped, so "/a//b/" yields segments "a"
			// and "b".
			final String[] segments = path.split("/");

			for (final String s : segments) {
				if (StringUtils.isNotEmpty(s)) {
					addPath(s);
				}
			}
		}

		// The encoded query is used, so parameter values keep their percent-encoding when rebuilt.
		final String query = uri.getEncodedQuery();
		appendQuery(query);
	}

	// ------------------------------------------------------------------------------------------------------------------------------------

	public UriBuilder protocol(final Protocol protocol) {
		Validate.notNull(protocol, "protocol cannot be empty");

		this.protocol = protocol.nameTwoPointsAndSlashes();
		return this;
	}

	// ------------------------------------------------------------------------------------------------------------------------------------

	public UriBuilder host(final String host) {
		Validate.notEmpty(host, "host cannot be empty");

		this.host = host;
		return this;
	}

	// ------------------------------------------------------------------------------------------------------------------------------------

	public UriBuilder port(final int port) {
		Validate.isTrue(port > 0, "port must be > 0");

		this.port = port; 
		return this;
	}

	// ------------------------------------------------------------------------------------------------------------------------------------

	public UriBuilder addPath(final String path) {
		Validate.notEmpty(path, "path cannot be empty");

		// Each segment is stored with its leading slash so that build only has to concatenate.
		paths.add("/" + path);
		return this;
	}

	// ------------------------------------------------------------------------------------------------------------------------------------

	public UriBuilder addParameter(final String parameter, final String value) {
		Validate.notEmpty(parameter, "parameter cannot be empty");
		Validate.notEmpty(value, "value cannot be empty");

		// Neither name nor value is encoded; "a b" is written as is.
		parameters.add(new StringBuilder(parameter).append("=").append(value).toString());
		return this;
	}

	// ------------------------------------------------------------------------------------------------------------------------------------

	public UriBuilder addQuery(final String query) {
		Validate.notEmpty(query, "query cannot be empty");
		appendQuery(query);
		return this;
	}

	// ------------------------------------------------------------------------------------------------------------------------------------

	public String build() {
		final StringBuilder uriBuilder = new StringBuilder(protocol).append(host);
		if (port != UNSPECIFIED){
			uriBuilder.append(":").append(port);
		}

		String pathElement;
		String parameter;
		Iterator<String> iterator;

		iterator = paths.iterator();
		while (iterator.hasNext()) {
			pathElement = iterator.next();
			uriBuilder.append(pathElement);
		}

		if (CollectionUtils.isNotEmpty(parameters)){
			uriBuilder.append("?");
		}
		
		// For example, parameters "a=1" and "b=2" append "a=1&b=2&", which the step below trims to
		// "a=1&b=2".
		iterator = parameters.iterator();
		while (iterator.hasNext()) {
			parameter = iterator.next();
			uriBuilder.append(parameter).append(PARAMETER_SEPARATOR);
		}

		if (!parameters.isEmpty()) {
			// o ultimo caracter do parammetro e o & deve ser removido pois eh um lixo
			uriBuilder.deleteCharAt(uriBuilder.lastIndexOf(PARAMETER_SEPARATOR));
		}

		return uriBuilder.toString();
	}

	// ------------------------------------------------------------------------------------------------------------------------------------

	private void appendQuery(final String query) {
		if (StringUtils.isNotEmpty(query)) {
			final String[] segment = query.split(PARAMETER_SEPARATOR);
			for (final String s : segment) {
				if (StringUtils.isNotEmpty(s)) {
					// The split limit of 2 keeps any further "=" inside the value: "k=a=b" gives
					// name "k" and value "a=b". A piece without "=", such as "flag", gives length
					// 1 and is dropped. "k=" has an empty value and is kept verbatim instead of
					// going through addParameter. "=v" fails addParameter's empty-name check.
					final String[] pieces = s.split("=", 2);

					if (pieces != null && pieces.length == 2) {
						if (StringUtils.isNotEmpty(pieces[1])) {
							addParameter(pieces[0], pieces[1]);
						} else {
							Validate.notEmpty(pieces[0], "parameter cannot be empty");
							parameters.add(s);
						}
					}
				}
			}
		}
	}

}
