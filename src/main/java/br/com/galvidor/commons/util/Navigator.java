package br.com.galvidor.commons.util;

/**
 * 
 *
 * @param <T>
 */
public interface Navigator<T> {
	
	/**
	 * @return false when it cannot move to the previous one, otherwise true.
	 */
	boolean movePrevious();
	
	/**
	 * @return false when it cannot move to the next one, otherwise true.
	 */
	boolean moveNext();
	/**
	 * Implementations decide how moveTo treats an element outside the sequence.
	 */
	void moveTo(T to);
	T getNext();
	T getPrevious();
	T getCurrent();
	boolean hasNext();
	boolean hasPrevious();
}
