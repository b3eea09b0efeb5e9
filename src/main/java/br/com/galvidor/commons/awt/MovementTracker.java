package br.com.galvidor.commons.awt;

import android.view.MotionEvent;

import br.com.galvidor.commons.device.ScreenInfo;
import br.com.galvidor.commons.math.Vector2D;

/**
 * Entidade responsável por Rastrear o movimento. A ideia é usar a classe quando o evento de tocar for para validar a intenção do toque, qual direção o usuário irá
 * querer ir.
 */
public class MovementTracker
{

    /** Default do Resistance, ideialmente é melhor levar em consideração a dpi da tela */
    public static final int MOVE_RESISTANCE_DEFAULT = 40;

	public enum Direction{
        INDETERMINATED,
        HORIZONTAL,
        VERTICAL,
        SCROLL,
        NONE
    }

	/**
	 * NORTH means negative y, which on an Android screen is upward.
	 */
	public enum CardinalDirection{
        INDETERMINATED, NORTH, SOUTH, WEAST, EAST;

        public static boolean isHorizontal( CardinalDirection c ){
            return c == WEAST || c == EAST;
        }

        public static boolean isVertical( CardinalDirection c ){
            return c == NORTH || c == SOUTH;
        }
    }
	
	private Direction moveDirection = Direction.INDETERMINATED;
    private CardinalDirection cardinalDirection = CardinalDirection.INDETERMINATED;
	
	private long firstEventTimestamp;
	private Vector2D firstEvent;
	private Vector2D lastEvent;
	private Vector2D downTouchLocation;
	private float lastXOffset;
	private float lastYOffset;
	private boolean already;
	private boolean firstEventFromMove;
	private int moveResistance = MOVE_RESISTANCE_DEFAULT;
	private long tick;
	private float speedX;

	public MovementTracker(){
		lastXOffset = 0;
		lastYOffset = 0;
	}

    /**
     * Avalia o evento de toque para extrair a direção dele.
     * @param evt O evento para avaliar.
     * @return Se a direção do movimento foi detectada neste evento.
     */
	public boolean track( final MotionEvent evt ){
		// tick is the previous call's time, the base for speedX.
		if ( tick == 0L ) {
			tick = System.currentTimeMillis();			
		}
    	try {
    		Vector2D currEvent = new Vector2D( evt );  
    		
    		if ( evt.getAction() == MotionEvent.ACTION_DOWN ) {
    			onDown( evt );
    			this.firstEventFromMove = false;
    		}  
    		if ( evt.getAction() == MotionEvent.ACTION_MOVE ) {
    			// A Move with no origin, before any Down or after an Up, becomes the origin and
    			// returns false.
    			if ( this.firstEvent == null ) {
    				onDown( evt );
                    this.firstEventFromMove = true;
    				return false;
    			}
    			// Direction locks once per gesture, at the first Move past moveResistance (via
    			// ScreenInfo.pixels) from Down. With a 40 px threshold, (30, -35) has length about
    			// 46.1: VERTICAL, NORTH. Only this returns true.
    			if ( currEvent.minus( downTouchLocation ).getSize() > ScreenInfo.pixels( moveResistance() ) && !already ) {
                    already = true;
                    Vector2D dist =  currEvent.minus( downTouchLocation );
    				boolean horizontal= Math.abs( dist.x ) > Math.abs( dist.y );
    				moveDirection = horizontal? Direction.HORIZONTAL : Direction.VERTICAL;
    				cardinalDirection = horizontal? 
    						dist.x < 0? CardinalDirection.WEAST : CardinalDirection. EAST :
    							dist.y < 0? CardinalDirection.NORTH : CardinalDirection.SOUTH;
    				// Returning here skips the offset update, so speedX uses the previous offsets.
    				lastEvent = currEvent;
    				return true;
    			} else if ( already ) {
                    Vector2D dist =  currEvent.minus( lastEvent );
    				boolean horizontal= moveDirection == Direction.HORIZONTAL;
    				cardinalDirection = horizontal? 
    						dist.x < 0? CardinalDirection.WEAST : CardinalDirection. EAST :
    							dist.y < 0? CardinalDirection.NORTH : CardinalDirection.SOUTH;
    			}
    		} 
    		// Offsets are previous minus current: x going from 100 to 110 stores -10.
    		if ( this.lastEvent != null ) {
                Vector2D offset = lastEvent.minus( currEvent );
    			lastXOffset = offset.getX();
    			lastYOffset = offset.getY();
    		}
    		this.lastEvent = currEvent;
    		// Only firstEvent is cleared on Up; downTouchLocation and lastEvent keep their values.
    		if ( MotionEventInfo.isUp( evt ) ) {
    			this.firstEvent = null;
    		}
    	} finally {
    		// Runs on every call, early returns too: offset -12 over 4 ms gives speedX -3. Calls
    		// in the same millisecond keep the previous speedX.
    		long now = System.currentTimeMillis();
    		long dif = now - tick;
    		if ( dif > 0 ) {
    			speedX  = (Math.abs( lastXOffset) / (dif));
    			if ( lastXOffset < 0 ) {
    				speedX = -speedX;    					
    			}
    		}
    		tick = now;
    	}
	    return false;
	}
	
	private void onDown( final MotionEvent evt ) {
		reset();
		this.firstEvent = new Vector2D( evt );
		this.downTouchLocation = new Vector2D( firstEvent );
	}
	
	/**
	 * Reseta o Rastreamento.
	 */
	public void reset(){
		already = false;
        firstEventFromMove = false;
		firstEventTimestamp = System.currentTimeMillis();
		this.firstEvent = null;
		this.lastEvent = null;
		lastXOffset = 0;
		lastYOffset = 0;
		moveDirection = Direction.INDETERMINATED;
        cardinalDirection = CardinalDirection.INDETERMINATED;
	}

    public boolean firstEventFromMove(){
        return firstEventFromMove;
    }
	
	/**
	 * @return A Direção.
	 */
	public Direction direction(){
		return moveDirection;
	}
	
	/**
	 * @return Se o toque está se movendo para a esquerda.
	 */
	public boolean isLeftMove(){
		return lastXOffset > 0;
	}
	
	/**
	 * @return A Direção Cardinal.
	 */
	public CardinalDirection cardinalDirection(){
		return cardinalDirection;
	}
	
	/**
	 * @return A Direção Horizontal Desde que a Intenção (Down) foi tocado.
	 */
	public CardinalDirection horizontalDirectionSinceDown(){
		// Uses the total offset since Down; zero gives EAST.
		return totalXOffset() < 0? CardinalDirection.WEAST : CardinalDirection.EAST;
	}
	
	/**
	 * @return A Direção Cardinal Desde que a Intenção da Direção foi Detectada.
	 */
	public CardinalDirection cardinalDirectionSinceDown(){
		// distance() is down minus last, so signs are opposite to offsetFromDown; any direction
		// other than HORIZONTAL is treated as vertical.
		boolean horizontal= moveDirection == Direction.HORIZONTAL;
		Vector2D dir = distance();
		return horizontal? 
	   			dir.x < 0? CardinalDirection.WEAST : CardinalDirection. EAST :
	   				dir.y < 0? CardinalDirection.NORTH : CardinalDirection.SOUTH;
	}
	
	/**
	 * Reseta a Distância
	 */
	public void resetDistance(){
		// distanceFromDown and the totals measure from downTouchLocation, so it moves too.
		this.firstEvent = this.lastEvent;
		this.downTouchLocation = this.lastEvent;
	}

    /**
     * @return A distância {@code Scalar} desde que a intenção {@code Down} foi iniciada.
     */
	public double distanceFromDown(){
		return offsetFromDown().getSize();
	}

    /**
     * @return O deslocamento {@code Vector2D} desde que a intenção {@code Down} foi iniciada.
     */
	private Vector2D offsetFromDown(){
		// Needs lastEvent set; after a Move-started origin it stays null until the next event.
		return lastEvent.minus(downTouchLocation);
	}
	
	/**
	 * @return Um Vector2D com as direções de x e y do último movimento.
	 */
	public Vector2D lastOffset(){
		return new Vector2D( xOffset(), yOffset() );
	}
	
	/**
	 * @return O Total do Offset para X.
	 */
	public float totalXOffset(){
		return offsetFromDown().x;
	}
	
	/**
	 * @return O Total do Offset para Y.
	 */
	public float totalYOffset(){
		return offsetFromDown().y;
	}
	
	/**
	 * @return O último offset em X detectado.
	 */
	public float xOffset(){
		return lastXOffset;
	}

    /** @return A velocidade atual do último offset {@code xOffset} */
	public float speedX(){
		return speedX; 
	}
	
	/**
	 * @return O Último Offset em Y detectado.
	 */
	public float yOffset(){
		return lastYOffset;
	}
	
	/**
	 * @return A Última Direção Detectada.
	 */
	public Vector2D lastDirection(){
		return distance().normalize();
	}
	
	/**
	 * @return A Localização Detectada ao tocar a tela pela primeira vez.
	 */
	public Vector2D downTouchLocation(){
		return downTouchLocation;
	}
	
	/**
	 * @return O primeiro evento rastreado.
	 */
	public Vector2D firstEvent(){
		return firstEvent;
	}
	
	private Vector2D distance(){
		return downTouchLocation.minus( lastEvent );
	}

    /**
     * Pega a quantidade de tempo desde {@code Down}
     * @return O Tempo em milisegundos.
     */
	public double timeSinceDown(){
		return System.currentTimeMillis() - firstEventTimestamp;
	}

    /**
     * Atualiza a resistência de movimento.
     * @param moveResistance A resistência de movimento. (Em DPI)
     */
	public void setMoveResistance( int moveResistance ){
		this.moveResistance = moveResistance;
	}

    /**
     * @return A resistência para movimento. (Em DPI)
     */
	public int moveResistance(){
		return moveResistance;		
	}

}
