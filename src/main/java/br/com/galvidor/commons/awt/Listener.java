package br.com.galvidor.commons.awt;

/**
 * Filtro. Use para filtrar um Objeto, deixando a lógica decidir se quer pegar ou não um dado objeto.
 * @param <T> O Tipo do Objeto.
 */
public interface Listener<T>
{
	/**
	 * Realiza a ação.
	 * @param object O Tipo de Objeto esperado.
	 * @return Se o objeto foi consumido ou não.
	 */
	public boolean on(T object);
}
