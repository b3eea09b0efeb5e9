package br.com.galvidor.commons.awt;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Uma lógica para detectar cliques simples. Usada em componentes customizados para usar o evento onClick.
 */
public class ClickDetector {
	
	private GestureDetector.SimpleOnGestureListener listener;
	
	private boolean onlyDownTracked = false;

    /**
     * Inicia uma lógica para detectar cliques simples, usando o listener informado.
     * @param listener O listener que recebe os eventos.
     */
	public ClickDetector( GestureDetector.SimpleOnGestureListener listener ){
		this.listener = listener;
	}

    /**
     * Faz o detector avaliar um evento de toque.
     * @param evt O evento para avaliar.
     */
	public void track( final MotionEvent evt ) {
		 // A click fires only when Up directly follows Down; onDown fires on every Down.
		 if ( MotionEventInfo.isDown( evt ) ) {
			listener.onDown( evt );
			onlyDownTracked = true;
		 } else if ( MotionEventInfo.isUp( evt ) ) {
			 if ( onlyDownTracked ) {
				 listener.onSingleTapConfirmed( evt );
			 }
		 } else {
			 // Any other action, even one Move or a Cancel, drops the pending click.
			 onlyDownTracked = false;
		 }
	}
}
