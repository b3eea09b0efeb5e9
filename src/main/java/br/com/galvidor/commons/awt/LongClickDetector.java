package br.com.galvidor.commons.awt;

import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Usada em componentes customizados para usar o evento de onLongClick.
 */
public class LongClickDetector {
	
	private final MovementTracker tracker = new MovementTracker();
	
	private final long recognizeOnTime;
	
	private static final int LONG_CLICK = 1;
	
	private GestureDetector.SimpleOnGestureListener listener;

    /**
     * Cria o {@link LongClickDetector} com o listener.
     * @param listener O listener.
     */
	public LongClickDetector( GestureDetector.SimpleOnGestureListener listener ){
		// Default wait is 400 ms before a held Down counts as a long press.
		this(listener,400L);
	}

    /**
     * Cria um {@link LongClickDetector} com o listener {@code listener} e com o tempo para considerar o clique {@code recognizeOnTime}.
     * @param listener O listener
     * @param recognizeOnTime O tempo para esperar para considerar o clique.
     */
	public LongClickDetector( GestureDetector.SimpleOnGestureListener listener, final long recognizeOnTime ){
		this.listener = listener;
		this.recognizeOnTime = recognizeOnTime;
	}
	
	/**
	 * Bound to the Looper of the thread that creates the detector.
	 */
	private Handler longClickDetector = new Handler(){
		@Override
		public void handleMessage( Message msg ) {
            if ( msg.what == LONG_CLICK ) {
                notifyLongPress( (MotionEvent) msg.obj );
            }
		}
	};

    /**
     * Faz o detector avaliar um evento de toque.
     * @param evt O evento para avaliar.
     */
	public void track( final MotionEvent evt ){
		
		// Down starts the tracker's origin; a copy of this Down event is later passed to onLongPress,
		// since the framework reuses the event once it is dispatched.
		if ( MotionEventInfo.isDown( evt ) ) {
			tracker.track( evt );
			
			Message msg = new Message();
			msg.what = LONG_CLICK;
			msg.obj = MotionEvent.obtain( evt );
			
			longClickDetector.sendMessageDelayed( msg, recognizeOnTime );
		} else if ( tracker.track( evt ) || MotionEventInfo.isUp( evt ) || MotionEventInfo.isCancel( evt ) ) {
			cancelLongPress();
		} 

	}

    /**
     * Cancela o evento de long press caso seja agendado.
     */
    public void cancelLongPress(){
		longClickDetector.removeMessages( LONG_CLICK );
	}

    private void notifyLongPress( MotionEvent downEvent ){
        listener.onLongPress( downEvent );
    }

}
