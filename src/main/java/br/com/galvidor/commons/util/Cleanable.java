/*
 * Declares one no-argument, no-result callback named tearDown.
 */
package br.com.galvidor.commons.util;

public interface Cleanable {
	
	void tearDown();

}
