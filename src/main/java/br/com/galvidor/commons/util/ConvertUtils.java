package br.com.galvidor.commons.util;

/**
 * Utils for common conversions.
 *
 */
public final class ConvertUtils {

	private ConvertUtils() {
	}

	/**
	 * Converts a {@code String} to {@code long}.
	 * 
	 * @param string
	 * @return
	 * @throws NumberFormatException
	 */ 
	public static long asLong(String string) {
		// Throws NumberFormatException for null, empty or non-numeric text, and for values outside
		// the long range.
		return Long.valueOf(string);
	}


}
