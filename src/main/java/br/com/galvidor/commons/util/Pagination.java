/*
 * Declares one method that returns a list of items for an int offset.
 */
package br.com.galvidor.commons.util;

import java.util.List;

public interface Pagination<T> {
	
	List<T> moveAndGetNext(int offset);

}
