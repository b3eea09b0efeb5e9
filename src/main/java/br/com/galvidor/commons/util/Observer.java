package br.com.galvidor.commons.util;

/**
 * Observer pattern indeed
 *
 */
public interface Observer {

	/**
	 * The event may be Event.NULL_EVENT, so check hasKey rather than calling get on it.
	 */
	void reactTo(Event event);

}
