package br.com.galvidor.commons.awt;

/**
* Observador. Use para desvincular a implementação da lógica que responderá a ações
* do da implementação de quem receberá o evento.
* @param <T> O tipo do Evento.
*/
public interface EventListener<T> {
	
	/**
	 * Receives one event; nothing is returned, so it cannot be marked consumed.
	 */
	public void reactTo( T event );
}
