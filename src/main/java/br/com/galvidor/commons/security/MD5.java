/*
 * Hashes a string's UTF-8 bytes with MD5 into lower-case hex, wrapping both checked exceptions in
 * UnhandledException.
 */
package br.com.galvidor.commons.security;

import br.com.galvidor.commons.util.UnhandledException;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class MD5 {

	private MD5() {
	}

	/**
	 * The MD5 of the text's UTF-8 bytes, as 32 lower-case hex digits.
	 */
	public static String hash(String text) {
		try {
			final byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			final StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// The mask turns the signed byte into 0..255, so -1 becomes 255 and prints "ff".
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new UnhandledException(e);
		} catch (UnsupportedEncodingException e) {
			throw new UnhandledException(e);
		}
	}
}
