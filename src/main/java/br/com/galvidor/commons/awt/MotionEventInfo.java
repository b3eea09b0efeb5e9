package br.com.galvidor.commons.awt;

import android.view.MotionEvent;

/**
 * Classe Utilitária com algumas checagens de MotionEvent para melhorar legibilidade.
 */
public class MotionEventInfo {

    /**
     * Verifica se é o primeiro toque. Caso seja {@code true} então significa que a detecção de movimento começou.
     * @param evt O evento de toque.
     * @return O resultado da checagem.
     */
    public static boolean isDown( MotionEvent evt ) {
        // These checks compare getAction() unmasked, so the pointer index bits must match too.
        return MotionEvent.ACTION_DOWN == evt.getAction();
    }

    /**
     * Verifica se é o término do toque. Caso seja {@code true} então significa que a detecção de movimento terminou.
     * @param evt O evento de toque.
     * @return O resultado da checagem.
     */
    public static boolean isUp( MotionEvent evt ) {
        return MotionEvent.ACTION_UP == evt.getAction();
    }

    /**
     * Verifica se é o término do toque com o MaskedUp.
     * @param evt O evento de toque.
     * @return O resultado da checagem.
     */
    public static boolean isMaskedUp( MotionEvent evt ) {
        // The masked form ignores the pointer index bits that isUp compares.
        return MotionEvent.ACTION_UP == evt.getActionMasked();
    }

    /**
     * Verifica se é o término do toque pois o touch foi cancelado. Caso seja {@code true} então significa que a detecção de movimento terminou.
     * @param evt O evento de toque.
     * @return O resultado da checagem.
     */
    public static boolean isCancel( MotionEvent evt ){
        return evt.getAction() == MotionEvent.ACTION_CANCEL;
    }

    /**
     * Verifica se é o movimento.
     * @param evt O evento de toque.
     * @return O resultado da checagem.
     */
    public static boolean isMove( MotionEvent evt ){
        return evt.getAction() == MotionEvent.ACTION_MOVE;
    }

    /**
     * Verifica se é o primeiro ponteiro tocou a tela.
     * @param evt O evento de toque.
     * @return O resultado da checagem.
     */
    public static boolean isPointer1Down( MotionEvent evt ){
        // Exact match on the raw action; the same action for another pointer index returns false.
        return evt.getAction() == 5;
    }

    /**
     * Verifica se é o primeiro ponteiro deixou de tocar a tela.
     * @param evt O evento de toque.
     * @return O resultado da checagem.
     */
    public static boolean isPointer1Up( MotionEvent evt ){
        return evt.getAction() == 6;
    }

    /**
     * Verifica se é o segundo ponteiro tocou a tela.
     * @param evt O evento de toque.
     * @return O resultado da checagem.
     */
    public static boolean isPointer2Down( MotionEvent evt ){
        // As with isPointer1Down, the pointer index is part of the compared value.
        return evt.getAction() == 261;
    }

    /**
     * Verifica se é o segundo ponteiro deixou de tocar a tela.
     * @param evt O evento de toque.
     * @return O resultado da checagem.
     */
    public static boolean isPointer2Up( MotionEvent evt ){
        return evt.getAction() == 262;
    }
}
