/*
 * Stream helpers: a close that ignores null and rethrows IOException unchecked, and reading a
 * whole stream as UTF-8 lines.
 */
package br.com.galvidor.commons.io;

import br.com.galvidor.commons.util.UnhandledException;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public final class IoUtils {

	private IoUtils() {
	}

	public static void close(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
				throw new UnhandledException(e);
			}
		}
	}

	public static String asString(InputStream in) throws IOException {
		final StringBuilder sb = new StringBuilder();
		try {
			final BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				// Every line gets "\n", so "a\r\nb" becomes "a\nb\n" and an empty stream gives "".
				sb.append(line).append("\n");
			}
		} finally {
			// The stream is closed whether or not reading succeeded.
			close(in);
		}
		return sb.toString();
	}
}
