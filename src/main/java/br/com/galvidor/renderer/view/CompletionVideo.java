/*
 * Single-method callback: implementers define complete(), taking and returning nothing.
 */
package br.com.galvidor.renderer.view;

public interface CompletionVideo {

    void complete();

}
