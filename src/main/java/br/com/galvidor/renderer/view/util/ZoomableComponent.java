/*
 * Pairs a zoom by percent and focus with the three ScaleGestureDetector callbacks, the same
 * signatures ContentView declares.
 */
package br.com.galvidor.renderer.view.util;

import android.view.ScaleGestureDetector;

public interface ZoomableComponent {

    void zoom(float percent, float focus);

    boolean scaleEnd(ScaleGestureDetector detector);

    boolean scaleBegin(ScaleGestureDetector detector);

    boolean scale(ScaleGestureDetector scaleGestureDetector);
}
