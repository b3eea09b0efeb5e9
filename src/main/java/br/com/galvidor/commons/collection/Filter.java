/*
 * Predicate used by CollectionUtils.filter to keep only the elements it accepts.
 */
package br.com.galvidor.commons.collection;

public interface Filter<T> {

    boolean accept(T t);
}
