/*
 * Array checks that accept null: null counts as empty and has no index.
 */
package br.com.galvidor.commons.util;

public final class ArrayUtils {

	private ArrayUtils() {
	}

	public static boolean isEmpty(Object[] array) {
		return array == null || array.length == 0;
	}

	public static boolean hasElementAtIndex(Object[] array, int index) {
		return array != null && index >= 0 && index < array.length;
	}

	/**
	 * Returns the varargs array itself.
	 */
	public static <T> T[] wrapAsArray(T... items) {
		return items;
	}
}
