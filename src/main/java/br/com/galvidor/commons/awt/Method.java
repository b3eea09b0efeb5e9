package br.com.galvidor.commons.awt;

/**
 * O Tipo Function da linguagem Java.
 * @param <Result> O tipo de Resultado.
 * @param <Arguments> O Tipo dos Argumentos.
 */
public interface Method<Result,Arguments> {
	
	/**
	 * One argument object; group several inputs into one Arguments type.
	 */
	Result on( Arguments args );	

}
