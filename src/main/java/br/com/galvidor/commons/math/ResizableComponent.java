/*
 * Position and size setters that BoundsUtils.set fills from a rectangle.
 */
package br.com.galvidor.commons.math;

public interface ResizableComponent {

    void setX(float value);

    void setY(float value);

    void setW(float value);

    void setH(float value);

}
