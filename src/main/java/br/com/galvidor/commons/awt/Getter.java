package br.com.galvidor.commons.awt;

/**
 * Um Pegador de Valores. Utilitário para pegar valores sem referenciar um objeto ou variável que contenha
 * o valor.
 */
public interface Getter<T> {

	/**
	 * Yields the value on demand, so callers need no reference to its holder.
	 */
	public T get();	

}
