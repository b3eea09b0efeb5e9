/*
 * Mutable pair of floats used as a point, an offset or a size. The arithmetic methods return new
 * vectors, while the setters and the public fields change this one. Equality goes by
 * Float.compare, and hashCode matches that.
 */
package br.com.galvidor.commons.math;

import android.view.MotionEvent;

import br.com.galvidor.commons.util.StringUtils;

/**
 * A mutable 2-D vector of floats; as a size, x is the width and y the height.
 */
public class Vector2D {

	public float x;
	public float y;

	public Vector2D() {
	}

	public Vector2D(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public Vector2D(Vector2D other) {
		this(other.x, other.y);
	}

	public Vector2D(MotionEvent event) {
		this(event.getX(), event.getY());
	}

	/**
	 * Parses "x,y".
	 */
	public static Vector2D from(String xy) {
		// "3, 4" gives (3.0, 4.0) after trimming; "1,2,3" ignores the third part; a single part
		// throws ArrayIndexOutOfBoundsException.
		final String[] parts = xy.split("[,]");
		return new Vector2D(Float.parseFloat(StringUtils.trim(parts[0])), Float.parseFloat(StringUtils.trim(parts[1])));
	}

	public float getX() {
		return x;
	}

	public float getY() {
		return y;
	}

	public void setX(float x) {
		this.x = x;
	}

	public void setY(float y) {
		this.y = y;
	}

	public void set(Vector2D other) {
		set(other.x, other.y);
	}

	public void set(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public float width() {
		return x;
	}

	public float height() {
		return y;
	}

	public Vector2D plus(Vector2D other) {
		return new Vector2D(x + other.x, y + other.y);
	}

	public Vector2D minus(Vector2D other) {
		return new Vector2D(x - other.x, y - other.y);
	}

	public Vector2D multiply(float factor) {
		return new Vector2D(x * factor, y * factor);
	}

	/**
	 * Dividing by 0 follows float rules and gives infinities or NaN.
	 */
	public Vector2D div(float divisor) {
		return new Vector2D(x / divisor, y / divisor);
	}

	/**
	 * The unit vector of the same direction; the zero vector stays zero.
	 */
	public Vector2D normalize() {
		final float size = getSize();
		// (3, 4) has size 5 and becomes (0.6, 0.8).
		return size == 0 ? new Vector2D() : div(size);
	}

	public float getSize() {
		return (float) Math.sqrt(getSizeSqr());
	}

	public float getSizeSqr() {
		return x * x + y * y;
	}

	public boolean isZero() {
		return x == 0 && y == 0;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof Vector2D)) {
			return false;
		}
		final Vector2D other = (Vector2D) o;
		// Float.compare makes NaN equal to itself and 0.0 differ from -0.0, unlike the == in
		// isZero.
		return Float.compare(x, other.x) == 0 && Float.compare(y, other.y) == 0;
	}

	@Override
	public int hashCode() {
		return 31 * Float.floatToIntBits(x) + Float.floatToIntBits(y);
	}

	@Override
	public String toString() {
		// The "x,y" form can be read back by from, e.g. "1.5,2.0".
		return x + "," + y;
	}
}
