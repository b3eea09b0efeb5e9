/*
 * Position and size that BoundsUtils reads to build a rectangle.
 */
package br.com.galvidor.commons.math;

public interface MeasurableComponent {

    float x();

    float y();

    float w();

    float h();
}
