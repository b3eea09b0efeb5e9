/*
 * Holds two shared constants, a namespace string and an integer code.
 */
package br.com.galvidor.commons.util;

public final class CommonConstants {

	private CommonConstants() {
	}
	
	public static final String DOMAIN_NAMESPACE = "br.com.galvidor";
	public static final int CLOSE_APPLICATION_RESULT = 4242;
}
