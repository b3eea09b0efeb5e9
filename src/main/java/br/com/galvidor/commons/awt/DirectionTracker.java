/*
 * Tracks one touch gesture: a Down clears the state, and each track call moves the newest point
 * into lastEvent and the one before it into currEvent. Each Move sets the direction from the step
 * between those two points. The getters read that pair or the first point, so they need at least
 * one track call.
 */
package br.com.galvidor.commons.awt;

import android.view.MotionEvent;

import br.com.galvidor.commons.math.Vector2D;

/**
 * Um rastreador de direção básico
 */
public class DirectionTracker {

    private MovementTracker.CardinalDirection direction = MovementTracker.CardinalDirection.INDETERMINATED;

    private long firstEventTimestamp;
    private Vector2D firstEvent;
    private Vector2D lastEvent;
    private Vector2D currEvent;

    public void track( MotionEvent evt ) {
        Vector2D currEvent = new Vector2D( evt );

        if ( MotionEventInfo.isDown( evt ) ) {
            reset();
            firstEvent = new Vector2D( evt );
        }

        if ( this.firstEvent == null ) {
            this.firstEvent = new Vector2D( currEvent );
        }
        if ( this.lastEvent == null ) {
            this.lastEvent = new Vector2D( this.firstEvent );
        }
        if ( evt.getAction() == MotionEvent.ACTION_MOVE ) {
            Vector2D dist =  currEvent.minus( lastEvent );

            boolean horizontal= Math.abs( dist.x ) > Math.abs( dist.y );

            // The larger axis of the last step picks the direction, and equal sizes count as
            // vertical. Example: (10,10) to (4,12) gives dx -6 and dy 2, so WEAST.
            direction = horizontal?
                            dist.x < 0? MovementTracker.CardinalDirection.WEAST : MovementTracker.CardinalDirection. EAST :
                            dist.y < 0? MovementTracker.CardinalDirection.NORTH : MovementTracker.CardinalDirection.SOUTH;
        }

        // The field currEvent ends up holding the previous point, which isLeftMove and
        // getLastDirection compare against.
        this.currEvent = this.lastEvent;
        this.lastEvent = currEvent;
    }

    public void reset() {
        firstEventTimestamp = System.currentTimeMillis();
        firstEvent = null;
        lastEvent  = null;
        currEvent = null;
        direction = MovementTracker.CardinalDirection.INDETERMINATED;
    }

    public boolean isLeftMove() {
        return lastEvent.x < currEvent.x;
    }

    public MovementTracker.CardinalDirection direction() {
        return direction;
    }

    public Vector2D getDistanceFromDown() {
        return lastEvent.minus( firstEvent );
    }

    public Vector2D getLastDirection() {
        return lastEvent.minus( currEvent ).normalize();
    }

    /**
     * Counts from the last reset, which a Down triggers.
     */
    public long getTimeSinceDown() {
        return System.currentTimeMillis()-firstEventTimestamp;
    }
}
