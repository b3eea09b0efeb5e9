/*
 * Display contract that adds preview and content display, zoom, URL opening, touch and long-press
 * dispatch, a Bitmap preview, back-key handling and teardown to the scale gesture callbacks it
 * inherits.
 */
package br.com.galvidor.renderer.view.util;

import android.graphics.Bitmap;
import android.view.MotionEvent;

public interface ContentView extends ScaleDetector {

    public void showPreview();

    public void showContent();

    public void zoom(float percent, float focus);

    public void openDynamic(String url);

    public boolean dispatchTouchEvent(MotionEvent event);

    public boolean dispatchLongPress(MotionEvent event);

    public Bitmap preview();

    public boolean handleKeyback();

    public void tearDown();
}
