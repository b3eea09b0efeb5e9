/*
 * Holds a scale and a translation, plus an original translation built as a new Vector2D from the
 * given one, so it is a different object from translation() until setOriginalTranslation replaces
 * it.
 */
package br.com.galvidor.renderer.util;

import br.com.galvidor.commons.math.Vector2D;

public class Matrix {
	private final float scale;
	private final Vector2D translation;
	private Vector2D originalTranslation;
	
	public Matrix(float scale, Vector2D translation) {
		this.scale = scale;
		this.translation = translation;
		this.originalTranslation = new Vector2D(translation);
	}
	
	public float scale() {
		return scale;
	}
	
	public Vector2D translation() {
		return this.translation;
	}
	
	public void setOriginalTranslation(Vector2D orgTranslation) {
		this.originalTranslation = orgTranslation;
	}
	
	public Vector2D originalTranslation() {
		return this.originalTranslation;
	}

}
