/*
 * Contract for moving to a position given as a long time, plus a string key.
 */
package br.com.galvidor.renderer.view.util;

public interface Paginator {

    String KEY = "paginator_key";

    void moveTo(long timePosition);

}
