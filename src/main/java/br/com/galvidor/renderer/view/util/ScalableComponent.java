/*
 * Contract for components told a float scale factor; Scaller calls it after resizing each child's
 * layout params.
 */
package br.com.galvidor.renderer.view.util;

public interface ScalableComponent {

    void resize(float scale);
}
