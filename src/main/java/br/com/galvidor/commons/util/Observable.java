/*
 * Declares registering observers and passing an Event to them.
 */
package br.com.galvidor.commons.util;

public interface Observable {

	void addObserver(Observer observer);

	void notify(Event event);
}
