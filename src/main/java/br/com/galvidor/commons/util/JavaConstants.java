/*
 * Holds the key of the standard line.separator system property, not the separator itself.
 */
package br.com.galvidor.commons.util;

public final class JavaConstants {
	
	public static final String LINE_SEPARATOR = "line.separator";
	
	private JavaConstants() {}

}
