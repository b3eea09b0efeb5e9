/*
 * Encrypts or decrypts a whole byte array with AES under "AES/ECB/PKCS5Padding". It builds a new
 * Cipher on each call and wraps any GeneralSecurityException, such as a wrong key or bad padding
 * on decrypt, in UnhandledException.
 */
package br.com.galvidor.commons.security;

import br.com.galvidor.commons.util.UnhandledException;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

public final class AesCipher {

	private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

	private AesCipher() {
	}

	public static byte[] encrypt(SecretKey key, byte[] data) {
		return doFinal(Cipher.ENCRYPT_MODE, key, data);
	}

	public static byte[] decrypt(SecretKey key, byte[] data) {
		return doFinal(Cipher.DECRYPT_MODE, key, data);
	}

	private static byte[] doFinal(int mode, SecretKey key, byte[] data) {
		try {
			final Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(mode, key);
			// Padding makes the ciphertext a multiple of 16 bytes: 20 bytes encrypt to 32.
			return cipher.doFinal(data);
		} catch (GeneralSecurityException e) {
			throw new UnhandledException(e);
		}
	}
}
