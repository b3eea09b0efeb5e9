/*
 * A function from an argument to a value that may block and be interrupted; Memoizer implements it
 * and caches its results.
 */
package br.com.galvidor.commons.concurrent;

public interface Computable<A, V> {

    V compute(A arg) throws InterruptedException;
}
