/*
 * Receives the begin, ongoing and end callbacks of an Android ScaleGestureDetector pinch, each
 * returning a boolean.
 */
package br.com.galvidor.renderer.view.util;

import android.view.ScaleGestureDetector;

public interface ScaleDetector {

    public boolean scaleEnd(ScaleGestureDetector detector);

    public boolean scaleBegin(ScaleGestureDetector detector);

    public boolean scale(ScaleGestureDetector scaleGestureDetector);
}
