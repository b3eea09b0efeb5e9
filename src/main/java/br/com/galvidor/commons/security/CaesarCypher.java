package br.com.galvidor.commons.security;

/**
 * The strings that the code hides pass through here. This copy decodes nothing: unmess gives back its
 * argument unchanged, so the jobs behind hidden strings reach no server and take their own failure path.
 */
public final class CaesarCypher {

	private CaesarCypher() {
	}

	public static String unmess(String text) {
		return text;
	}
}
