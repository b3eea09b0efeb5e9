/*
 * Declares a single no-argument action with no result.
 */
package br.com.galvidor.commons.util;

public interface Command {
	
	void execute();
}
