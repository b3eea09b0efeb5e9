/*
 * Contract for the area that shows a page set. It switches between a preview and the full content
 * and is torn down when done. It also exposes entry points for touch, long-press, pinch-scale and
 * handler messages, plus highlighting and opening rich elements.
 */
package br.com.galvidor.reader.view;

import android.os.Message;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import br.com.galvidor.reader.content.PageSet;
import br.com.galvidor.renderer.integrator.RichElementIndexItem;
import br.com.galvidor.renderer.view.PageView;

public interface ContentView {

    void showContent();

    void showPreview();

    void tearDown();

    void zoom(float cX, float cY);
    
    boolean dispatchTouchEvent(MotionEvent evt);
    
    boolean scale(ScaleGestureDetector detector);

    boolean scaleBegin(ScaleGestureDetector detector);

    boolean scaleEnd(ScaleGestureDetector detector);

    void highlightAreas(PageView.Highlights areas);

    PageSet pageSet();

    boolean dispatchLongPress(MotionEvent evt);
    
    boolean dispatchActionMessage(Message msg);

    void openDynamic(RichElementIndexItem richElementItem);

}
