package br.com.galvidor.commons.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;

import br.com.galvidor.commons.awt.DirectionTracker;
import br.com.galvidor.commons.awt.MotionEventInfo;
import br.com.galvidor.commons.awt.MovementTracker;
import br.com.galvidor.commons.awt.MovementTracker.CardinalDirection;
import br.com.galvidor.commons.awt.MovementTracker.Direction;
import br.com.galvidor.commons.log.LogU;
import br.com.galvidor.commons.math.BoundsUtils;
import br.com.galvidor.commons.math.Vector2D;
import br.com.galvidor.commons.util.Cleanable;
import br.com.galvidor.commons.view.util.LayoutParamsFactory;

import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Un ScrollView parcialmente renderizado con soporte de múltiples vistas. El listado de vistas debe
 * normalizarse utilizando el metodo {@link #setAdapter(GalleryAdapter)}
 * 
 */
public class ViewGallery extends FrameLayout {
	
	/**
	 * Estados de una secuencia de desplazamiento automatico del gallery.
	 */
	private class ScrollAnimation implements Runnable {
		
		/**
		 * El gallery comenzo a deslizarse
		 */
		static final int SCROLL_BEGAN = 6;
		/**
		 * El gallery termino satisfactoriamente de deslizarse
		 */
		static final int SCROLL_ENDS = 7;
		/**
		 * Ocurrio una interrupcion durante el desplazamiento
		 */
		static final int SCROLL_INTERRUPTED = 8;
		/**
		 * Mensaje de traslacion del gallery
		 */
		static final int TRANSLATE = 2;
		/**
		 * Desaceleracion para detener el deslizamiento
		 */
		private static final int SCROLL_DESACELERACION_FACTOR = 18;
		/**
		 * Velocidad maxima permitida
		 */
		private static final int MAX_SPEED = 200;
		/**
		 * Vector de direccion del deslizamiento
		 */
		private final Vector2D direction;
		/**
		 * Velocidad inicial
		 */
		private final float initialSpeed;
		/**
		 * Velocidad decreciente
		 */
		private float actualSpeed;

		/**
		 * Metodo para simular el deslizamiento del gallery
		 * 
		 * @param initialVelocity
		 *            Velocidad inicial del gallery
		 * @param direction
		 *            Un vector unitario
		 */
		public ScrollAnimation(float initialVelocity, Vector2D direction) {
			this.direction = direction;

			// Both speeds start from the capped value. An input of 360 becomes 200 and loses about
			// 11.1 per step.
			actualSpeed = Math.min(MAX_SPEED, initialVelocity);
			initialSpeed = Math.min(MAX_SPEED, initialVelocity);
		}

		@Override
		public void run() {
			animHandler.sendEmptyMessage(SCROLL_BEGAN);
			try {
				// The loss is a fixed share of the starting speed, so a positive speed stops after
				// about 18 iterations of 14 ms whatever its size.
				float speedLossPerIteration = initialSpeed / SCROLL_DESACELERACION_FACTOR;

				while (actualSpeed > 0.0f && !direction.isZero()) {
					Vector2D actualVelocity = direction.multiply(actualSpeed);

					// Sign is inverted here. A leftward drag gets direction -1 from onTouchEvent,
					// so x becomes +speed and scrollBy keeps the content moving with the finger.
					animHandler.sendMessage(buildTranslateMessage(-actualVelocity.getX(),
							-actualVelocity.getY()));
					actualSpeed -= speedLossPerIteration;

					Thread.sleep(14L);
				}
			} catch (InterruptedException e) {
				// Restores the flag cleared by Thread.sleep, so the check below reports
				// SCROLL_INTERRUPTED. Only SCROLL_ENDS makes the handler call centralize.
				Thread.currentThread().interrupt();
			}

			boolean wasInterrupted = Thread.currentThread().isInterrupted();
			animHandler.sendEmptyMessage(wasInterrupted ? SCROLL_INTERRUPTED : SCROLL_ENDS);
		}
	}

	/**
	 * Estados de una secuencia de animacion del ViewGallery.
	 */
	private class TranslaterAnimation implements Runnable {

		/**
		 * Cuando la vista se va a mover
		 */
		static final int TRANSLATION_BEGAN = 4;
		/**
		 * Cuando ya completo satisfactoriamente la translacion
		 */
		static final int TRANSLATION_ENDS = 5;
		/**
		 * La translacion fue interrumpida
		 */
		static final int TRANSLATION_INTERRUPTED = 50;
		/**
		 * Velocidad predeterminada para las translaciones
		 */
		private static final int DEFAULT_SPEED = 18;

		private float speedX;
		private float speedY;

		private float distanceX;
		private float distanceY;
		
		private final int mode;

		public TranslaterAnimation(int mode, Vector2D initialTranslation, Vector2D finalTranslation) {
			distanceX = finalTranslation.getX() - initialTranslation.getX();
			distanceY = finalTranslation.getY() - initialTranslation.getY();
			this.mode = mode;

			// Speed has the opposite sign to the distance, so adding it shrinks the distance. For
			// a distance of 40 the steps are -18, -18, -4.
			speedX = (distanceX == 0) ? 0 : (distanceX > 0) ? (-DEFAULT_SPEED) : (DEFAULT_SPEED);
			speedY = (distanceY == 0) ? 0 : (distanceY > 0) ? (-DEFAULT_SPEED) : (DEFAULT_SPEED);
		}

		@Override
		public void run() {
			animHandler.sendEmptyMessage(TRANSLATION_BEGAN);
			boolean interrupted = false;

			do {
				// The last step is clamped to the remaining distance so it lands exactly on zero.
				// Without this the distance passes zero and the != 0 test below never ends the
				// loop.
				if (Math.abs(distanceX) < Math.abs(speedX)) {
					speedX = -distanceX;
				}

				if (Math.abs(distanceY) < Math.abs(speedY)) {
					speedY = -distanceY;
				}

				if (distanceY == 0) {
					speedY = 0;
				}

				if (distanceX == 0) {
					speedX = 0;
				}

				distanceX += speedX;
				distanceY += speedY;

				Message translateMessage = buildTranslateMessage(speedX, speedY);
				// Replaces what with mode. The handler only scrolls for ScrollAnimation.TRANSLATE,
				// which is what centralize passes.
				translateMessage.what = mode;
				animHandler.sendMessage(translateMessage);

				try {
					Thread.sleep(6L);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					interrupted = true;
				}
			} while ((distanceX != 0 || distanceY != 0) && !interrupted);

			animHandler.sendEmptyMessage(interrupted ? TRANSLATION_INTERRUPTED : TRANSLATION_ENDS);
		}

	}

	/**
	 * Un adaptador para el {@link ViewGallery}
	 * 
	 * @param <T>
	 *            Tipo de los datos del adaptador
	 */
	public static abstract class GalleryAdapter<T> extends BaseAdapter {

		public abstract int height();

		public abstract int width();

		public void addAll(List<T> data) {
		}
	}

	/**
	 * Direcciones
	 * 
	 */
	private static enum MDirection {
		VERTICAL {

			@Override
			public void scroll(ViewGallery instance, float x, float y) {
				instance.scrollBy(0, (int) (capMovement(0, y, instance).y));
			}
		},
		HORIZONTAL {
			@Override
			public void scroll(ViewGallery instance, float x, float y) {
				Vector2D move = capMovement(x, 0, instance);
				instance.scrollBy((int) move.x, 0);
			}
		};

		/**
		 * Limitar el vector de dezplazamiento cuando se aproximen a los limites
		 * 
		 * @param x
		 *            Vector de desplazamiento eje X
		 * @param y
		 *            Vector de desplazamiento eje Y
		 * @param instance
		 *            Instancia del gallery
		 * @return Vector de desplazamiento limitado
		 */
		Vector2D capMovement(float x, float y, ViewGallery instance) {
			Vector2D move = new Vector2D(x, y);
			RectF contentBounds = instance.currentBounds();

			// Generar resistencia al limite
			if (move.getX() < 0 && contentBounds.left > 0) {
				// Resistance applies once the content edge is already inside the view. Movement is
				// divided by overshoot/15, so at left = 60 the divisor is 4 and a move of -20
				// becomes -5.
				move.x = move.x / normalize(contentBounds.left / 15.0f);
			}

			if (move.getX() > 0 && contentBounds.right < instance.getWidth()) {
				move.x = move.x / normalize(Math.abs(contentBounds.right - instance.getWidth())
						/ 15.0f);
			}

			if (move.getY() < 0 && contentBounds.top > 0) {
				move.y = move.y / normalize(contentBounds.top / 15.0f);
			}

			if (move.getY() > 0 && contentBounds.bottom < instance.getHeight()) {
				move.y = move.y / normalize(Math.abs(contentBounds.bottom - instance.getHeight())
						/ 15.0f);
			}

			return move;
		}

		private float normalize(float f) {
			// Keeps the divisor at 1 or more, so resistance never amplifies a move and never
			// divides by a tiny value.
			return (f < 1) ? 1 : f;
		}

		public abstract void scroll(ViewGallery instance, float x, float y);
	}

	/**
	 * Registra los estados de la animacion segun el ViewGallery
	 * 
	 */
	private static class AnimationHandler extends Handler {

		private final ViewGallery instance;

		public AnimationHandler(ViewGallery instance) {
			this.instance = instance;
		}

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == ScrollAnimation.TRANSLATE) {
				float x = 0f;
				float y = 0f;

				if (msg != null && msg.getData() != null) {
					if (msg.getData().containsKey("x")) {
						x = msg.getData().getFloat("x");
					}

					if (msg.getData().containsKey("y")) {
						y = msg.getData().getFloat("y");
					}
				}

				// currentDirection is assigned only in onTouchEvent once the tracker reports
				// movement.
				instance.currentDirection.scroll(instance, x, y);
			}

			if (msg.what == ScrollAnimation.SCROLL_ENDS) {
				instance.centralize();
			}

			if (msg.what == TranslaterAnimation.TRANSLATION_ENDS) {
			}
		}
	}

	/**
	 * Direccion actual del gallery
	 */
	private MDirection currentDirection;
	/**
	 * El adaptador de las vistas del gallery
	 */
	private GalleryAdapter<?> adapter;
	/**
	 * Observador registrado en el adaptador actual
	 */
	private DataSetObserver adapterObserver;
	/**
	 * Ejecutor para las animaciones del gallery
	 */
	private final Executor animExecutor = Executors.newSingleThreadExecutor();
	/**
	 * El fragmento contenedor de las vistas
	 */
	private ViewContainer child;
	/**
	 * La posicion previa de la primera vista renderizada del gallery
	 */
	private volatile int currentFirstPosition = Integer.MIN_VALUE;
	/**
	 * Manejador de los mensajes de animacion
	 */
	private final Handler animHandler = new AnimationHandler(this);
	/**
	 * Vista con foco
	 */
	private View focusedView;
	/**
	 * Flag para indicar que este item asume todos los eventos del gallery
	 */
	private boolean handleEvents;
	/**
	 * Flag para indicar que este item asumira el control de todos los eventos
	 * del gallery
	 */
	private boolean assumeEvents;
	/**
	 * Indica que el evento se esta procesando en dispatchTouchEvent
	 */
	private volatile boolean dispatchPhase = false;
	/**
	 * Rastreador de cambios
	 */
	private DirectionTracker dirTracker = new DirectionTracker();
	private MovementTracker moveTracker = new MovementTracker();
	/**
	 * Vistas existentes
	 */
	private final SparseArray<View> views = new SparseArray<View>();

	/**
	 * Constructor sobrecargado
	 * 
	 * @param context
	 * @param attrs
	 */
	public ViewGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Redimensionar
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		currentFirstPosition = Integer.MIN_VALUE;
		createVisibleViews();
	}

	/**
	 * Crear vistas visibles
	 */
	private void createVisibleViews() {
		if (adapter != null && getWidth() != 0 && child != null) {
			// Ajustar la altura del contenedor si aun no tiene altura
			if (child.getHeight() == 0) {
				// Before layout, height() can read getHeight() as 0; this fixes the container once
				// a real height exists.
				child.getLayoutParams().height = height();
				child.setLayoutParams(child.getLayoutParams());
				child.invalidate();
			}

			int scrollPosition = 0;
			// Absolute value maps an overscroll past the left edge to a small positive offset.
			scrollPosition = Math.abs(getScrollX());

			// adapter.width() must be non-zero. With scrollX 950, item width 300 and view width
			// 720, views [3, 7) are built, capped at getCount().
			int firstPosition = scrollPosition / adapter.width();
			// Rebuilding only when the first index changes keeps per-pixel scrolls from recreating
			// views.
			if (firstPosition != currentFirstPosition) {
				currentFirstPosition = firstPosition;

				int lastPosition = (firstPosition + getWidth() / adapter.width());

				// Renderizar dos vistas adicionales por anticipado
				lastPosition = Math.min(lastPosition + 2, adapter.getCount());

				// Eliminando todas las vistas no visibles del adaptador
				destroyChilds(firstPosition, lastPosition);

				createViews(firstPosition, lastPosition);

				// Resetear vistas visibles
				child.invalidate();
				child.requestLayout();

				invalidate();
				requestLayout();
				postInvalidate();   // Fuerza la actualizacion
			}
		}
	}

	/**
	 * Crear todas las vistas entre dos extremos
	 * 
	 * @param firstPosition
	 *            Primera vista a ser renderizada
	 * @param endingPosition
	 *            Posicion siguiente a la ultima vista a ser renderizada
	 */
	private void createViews(int firstPosition, int endingPosition) {
		for (int i = firstPosition; i < endingPosition; i++) {

			View v = viewAt(i);
			// A view that is already attached keeps its current params and position.
			if (v.getParent() == null) { // Solo manipular vistas nuevas
				AbsoluteLayout.LayoutParams params = params(v.getLayoutParams());
				// Each item sits at width * position inside the absolute container.
				params.x = adapter.width() * i;
				// FILL_PARENT is resolved to the gallery height for the absolute layout.
				if (params.height == LayoutParams.FILL_PARENT) {
					params.height = getHeight();
				}

				v.setLayoutParams(params);
				v.setMinimumHeight(params.height);
				v.setMinimumWidth(params.width);

				child.addView(v);
			}
		}
	}

	/**
	 * Destruir las vistas visibles del gallery
	 */
	public void destroy() {
		if (child == null) {
			LogU.w("ViewGallery", "destroy() was called and child is already null, this may be a duplicated call");
			return;
		}
		
		// MIN_VALUE forces the next createVisibleViews to rebuild every view.
		currentFirstPosition = Integer.MIN_VALUE;

		// ensure that there won't be previous views shown
		for (int i = views.size() - 1; i >= 0; i--) {
			destroyChild(views.keyAt(i));
		}

		views.clear();

		ViewUtils.destroy(child);
		removeView(child);
		removeAllViews();

		// Callers must create a new ViewContainer before touch or layout code uses child again.
		child = null;
	}

	/**
	 * Destruir hijos no visibles
	 * 
	 * @param firstPosition
	 *            Primera vista visible
	 * @param endingPosition
	 *            Posicion siguiente a la ultima vista visible
	 */
	private void destroyChilds(int firstPosition, int endingPosition) {
		int i = 0;
		for (i = 0; i < firstPosition; i++) {
			destroyChild(i);
		}

		for (i = endingPosition; i < adapter.getCount(); i++) {
			destroyChild(i);
		}
	}

	/**
	 * Destruye un hijo desde su adaptador visual
	 */
	private void destroyChild(int position) {
		View viewRef = views.get(position);
		if (viewRef != null) {
			child.removeView(viewRef);
			// Cleanable views tear themselves down. Others are detached through ViewUtils.
			if (viewRef instanceof Cleanable) {
				((Cleanable) viewRef).tearDown();
			} else {
				ViewUtils.destroy(viewRef);
			}

			// Dropped from the cache so viewAt builds a fresh view next time.
			views.remove(position);
		}
	}

	/**
	 * Instancia un hijo desde su adaptador
	 */
	private View viewAt(int position) {
		View viewRef = views.get(position);

		if (viewRef == null) {
			viewRef = newView(position);
		}

		views.put(position, viewRef);
		return viewRef;
	}

	/**
	 * Crea una vista desde el adaptador
	 * 
	 * @param i
	 *            Posicion de la vista a crear
	 * @return La vista creada desde el adaptador
	 */
	private View newView(int i) {
		View view;
		try {
			// Null convertView means views are never recycled.
			view = adapter.getView(i, null, child);
		} catch (Throwable e) {
			// Vista vacia si el adaptador falla
			view = new AbsoluteLayout(getContext());
		}
		return view;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);

		createVisibleViews();
	}

	/**
	 * Recibe el adaptador actual
	 * 
	 * @return Adaptador actual
	 */
	public GalleryAdapter<?> adapter() {
		return adapter;
	}

	/**
	 * Establece el adaptador del gallery
	 * 
	 * @param adapter
	 *            El adaptador a establecer
	 */
	public void setAdapter(GalleryAdapter<?> adapter) {
		if (this.adapter != null && adapterObserver != null) {
			this.adapter.unregisterDataSetObserver(adapterObserver);
			adapterObserver = null;
		}
		this.adapter = adapter;
		
		// The adapter is assigned first. destroy only touches child and just logs when none exists
		// yet.
		destroy();
		if (adapter != null) {
			adapterObserver = new DataSetObserver() {
				@Override
				public void onChanged() {
					// resets the layout
					destroy();

					child = new ViewContainer(getContext());
					addView(child,
							LayoutParamsFactory.newFrame(ViewGallery.this.adapter.getCount()
									* ViewGallery.this.adapter.width(), height()));

					currentFirstPosition = Integer.MIN_VALUE;
					createVisibleViews();
				}
			};
			this.adapter.registerDataSetObserver(adapterObserver);

			child = new ViewContainer(getContext());
			// Content width is count * item width, e.g. 10 items of 300 give 3000 px.
			addView(child, LayoutParamsFactory.newFrame(adapter.getCount() * adapter.width(),
					height()));

			createVisibleViews();
		}
	}

	/**
	 * Calcular el tamaño de la altura de las vistas hijas
	 * 
	 * @return Altura calculada desde los limites de altura
	 */
	public int height() {
		int adapterHeight = adapter.height();
		int parentHeight = adapterHeight == LayoutParams.FILL_PARENT ? getHeight()
				: adapterHeight;
		return parentHeight;
	}

	/**
	 * Para generar y extraer las propiedades de lugar de las vistas
	 * 
	 * @param layoutParams
	 *            Con las propiedades de la vista
	 * 
	 * @return Las propiedades del contexto de la vista
	 */
	private AbsoluteLayout.LayoutParams params(ViewGroup.LayoutParams layoutParams) {
		if (layoutParams == null) {
			layoutParams = LayoutParamsFactory.newAbsolute(0, 0, adapter.width(), adapter.height());
		} else {
			layoutParams = LayoutParamsFactory.newAbsolute(0, 0, layoutParams.width,
					layoutParams.height);
		}

		return (AbsoluteLayout.LayoutParams) layoutParams;
	}

	/**
	 * Despacha el evento al contenedor de vistas si esta dentro de sus limites
	 */
	private boolean dispatchEvent(MotionEvent motionEvent) {
		boolean consumed = false;

		if (child != null) {
			if (BoundsUtils.from(child).contains(motionEvent.getX(), motionEvent.getY())) {

				// Touches reach the container only while it holds focus or nothing does. Another
				// focused view gets CANCEL instead.
				if (focusedView == child || focusedView == null) {
					MotionEvent childEvent = MotionEvent.obtain(motionEvent);
					// Child coordinates are in content space, so the scroll offset is added.
					childEvent.offsetLocation(getScrollX(), getScrollY());
					consumed = child.dispatchTouchEvent(childEvent);
					childEvent.recycle();

					if (consumed) {
						focusedView = child;
					}
				} else {
					MotionEvent childEvent = MotionEvent.obtain(motionEvent);
					childEvent.setAction(MotionEvent.ACTION_CANCEL);

					focusedView.dispatchTouchEvent(childEvent);
					childEvent.recycle();

					focusedView = null;
				}
			} else if (focusedView != null) {
				// Inviar cancel si el evento viene de afuera ... para
				// resetear estados
				MotionEvent childEvent = MotionEvent.obtain(motionEvent);
				childEvent.setAction(MotionEvent.ACTION_CANCEL);

				focusedView.dispatchTouchEvent(childEvent);
				childEvent.recycle();

				focusedView = null;
			}
		}

		return consumed;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		boolean consumed = true;

		if (child == null) {
			return false;
		}

		// Tells onTouchEvent it is called from here, so it does not dispatch again.
		dispatchPhase = true;

		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			onDown(event);
			dispatchPhase = false;
		} else if (MotionEventInfo.isCancel(event)) {
			// El padre igualmente manejara el mensaje cancel
			dispatchEvent(MotionEvent.obtain(event));
			onTouchEvent(MotionEvent.obtain(event));
		} else {
			// An UP with no scroll goes to the child so clicks work. During a scroll the child
			// gets CANCEL, so no click or long press fires.
			if (MotionEventInfo.isUp(event)) {
				if (!handleEvents) {
					consumed = dispatchEvent(MotionEvent.obtain(event));
					dispatchPhase = false;
					return consumed;
				} else {
					// Despachando directamente al view hijo, evitar eventos de click/longPress
					MotionEvent eventCopy = MotionEvent.obtain(event);
					eventCopy.setAction(MotionEvent.ACTION_CANCEL);
					child.dispatchTouchEvent(eventCopy);
				}
			}

			// The first non-DOWN event is offered to the child. If the child refuses, the gallery
			// takes every later event of the gesture.
			if (!assumeEvents) {
				// Enviando por primera vez al view hijo, verificar si lo consume
				MotionEvent eventCopy = MotionEvent.obtain(event);
				eventCopy.offsetLocation(getScrollX(), getScrollY());
				boolean dispatchTouchEvent = child.dispatchTouchEvent(eventCopy);
				eventCopy.recycle();

				if (dispatchTouchEvent) {
					// Hijo consumido el evento
					dispatchPhase = false;
				} else {
					// Cancelando el evento en el view hijo
					MotionEvent childEvent = MotionEvent.obtain(event);
					childEvent.setAction(MotionEvent.ACTION_CANCEL);
					child.dispatchTouchEvent(childEvent);

					assumeEvents = true;
					handleEvents = true;

					consumed = onTouchEvent(MotionEvent.obtain(event));
					dispatchPhase = false;
				}
			} else if (!handleEvents) {
				// Deshechar
				dispatchPhase = false;
				consumed = false;
			} else {
				consumed = onTouchEvent(MotionEvent.obtain(event));
				dispatchPhase = false;
			}
		}
		return consumed;
	}

	private void onDown(MotionEvent event) {
		// Enviando cancel... para limpiar cualquier gesture
		if (focusedView != null) {
			MotionEvent childEvent = MotionEvent.obtain(event);
			childEvent.setAction(MotionEvent.ACTION_CANCEL);

			focusedView.dispatchTouchEvent(childEvent);
			childEvent.recycle();
		}

		// Resetear estados de los punteros
		focusedView = null;
		moveTracker.reset();

		assumeEvents = false;
		handleEvents = false;

		MotionEvent eventCopy = MotionEvent.obtain(event);
		eventCopy.offsetLocation(getScrollX(), getScrollY());
		child.dispatchTouchEvent(eventCopy);
		eventCopy.recycle();
		
		onTouchEvent(MotionEvent.obtain(event));
	}

	/**
	 * Posicion actual de la vista
	 * 
	 * @return Rectangulo con la posicion de la vista
	 */
	public RectF currentBounds() {
		RectF bounds = BoundsUtils.from(child);
		bounds.offset(-getScrollX(), -getScrollY());
		return bounds;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean isScrolling = true;

		// When the framework calls this directly, DOWN is handled here and other events go to the
		// normal dispatch.
		if (!dispatchPhase) {
			if (MotionEventInfo.isDown(event)) {
				onDown(event);
			} else {
				super.dispatchTouchEvent(event);
			}
		}

		if (!handleEvents) {
			isScrolling = false;
		} else {
			// Proceso pasivo para determinar la direccion del gesture
			dirTracker.track(event);

			// Calculos para visualizar el desplazamiento y verificar el
			// desplazamiento
			if (MotionEventInfo.isDown(event)) {
				moveTracker.track(event);
			}else if (moveTracker.track(event)) {
				// Desplazado de forma satisfactoria
				currentDirection = moveTracker.direction() == Direction.HORIZONTAL ? MDirection.HORIZONTAL
						: MDirection.VERTICAL;

				CardinalDirection dir = moveTracker.cardinalDirection();

				// Reevaluar si el contenido aun puede desplazarse en esa direccion
				if (moveTracker.direction() == Direction.HORIZONTAL) {
					// The gallery keeps the gesture only if the content can still scroll that way.
					// EAST needs scrollX > 0; WEAST needs content past the right edge.
					if (dir == CardinalDirection.EAST) {
						// hacia la izquierda
						handleEvents = getScrollX() > 0;
					}
					if (dir == CardinalDirection.WEAST) {
						// hacia la derecha
						handleEvents = child.getWidth() - getScrollX() > getWidth();
					}
				}

				if (moveTracker.direction() == Direction.VERTICAL) {
					if (dir == CardinalDirection.NORTH) {
						// Hacia abajo
						handleEvents = child.getHeight() - getScrollY() > getHeight();
					}
					if (dir == CardinalDirection.SOUTH) {
						// Hacia arriba
						handleEvents = getScrollY() > 0;
					}
				}

				if (handleEvents) {
					// Enviando cancel a los view hijos antes de manejar todos lo eventos
					MotionEvent eventCancel = MotionEvent.obtain(event);
					eventCancel.setAction(MotionEvent.ACTION_CANCEL);
					child.dispatchTouchEvent(eventCancel);
				}

				isScrolling = handleEvents;
			} else if (moveTracker.direction() == Direction.INDETERMINATED) {
				// Con direccion indeterminada no se consume el mensaje UP
				isScrolling = MotionEventInfo.isUp(event) == false;
			} else {
				// Manejar el movimiento y liberar los eventos

				if (MotionEventInfo.isMove(event)) {
					currentDirection.scroll(this, moveTracker.xOffset(), moveTracker.yOffset());
				}

				if (MotionEventInfo.isUp(event)) {

					// Mandar mensaje de centralizacion
					double lapsedTime = moveTracker.timeSinceDown();

					// A touch held over 500 ms is not a fling; the content just recentres.
					if (lapsedTime > 500) {
						centralize();
					} else {
						// Calcular la velocidad inicial
						float deltaX = moveTracker.downTouchLocation().x - event.getX();

						// Pixels per millisecond divided by 0.05, i.e. times 20. A 150 px drag in
						// 100 ms gives 1.5 and then 30, under ScrollAnimation.MAX_SPEED. The fling
						// carries only x movement.
						float velocity = (float) (deltaX / lapsedTime);
						velocity = velocity / 0.05f;

						float actualSpeed = Math.abs(velocity);

						// Establecer la direccion de acuerdo a la velocidad
						float direction = deltaX > 0 ? -1 : 1;
						Vector2D vDirection;
						vDirection = new Vector2D(direction, 0.0f);

						ScrollAnimation animation = new ScrollAnimation(actualSpeed, vDirection);
						animExecutor.execute(animation);
					}
				}
			}
		}

		return isScrolling;
	}

	/**
	 * Centraliza la vista automaticamente
	 */
	private void centralize() {
		// New location
		RectF bounds = currentBounds();
		Vector2D topLeftBounds = new Vector2D(bounds.left, bounds.top);

		Vector2D destination = new Vector2D(0f, 0f);
		Vector2D screenLeft = new Vector2D(0f, 0f);
		Vector2D screenRight = new Vector2D(getWidth(), getHeight());
		Vector2D viewLeft = new Vector2D(bounds.left, bounds.top);
		Vector2D viewRight = new Vector2D(bounds.right, bounds.bottom);
		destination.set(topLeftBounds);

		// Each flag is true when a gap opens between a view edge and the content edge. A gap on
		// one side snaps that edge back. Gaps on both sides leave the axis unchanged.
		boolean iLeft = screenLeft.x < viewLeft.x;
		boolean iRight = screenRight.x > viewRight.x;
		boolean iTop = screenLeft.y < viewLeft.y;
		boolean iBottom = screenRight.y > viewRight.y;

		if (iLeft && !iRight) {
			destination.setX(0);
		}

		// Aligns the right edges. With left -2800, right 200 and width 720, the distance is 520,
		// so x becomes -2280.
		if (iRight && !iLeft) {
			Vector2D distance = screenRight.minus(viewRight);
			destination.setX(topLeftBounds.plus(distance).x);
		}

		if (iTop && !iBottom) {
			destination.setY(0);
		}

		if (iBottom && !iTop) {
			Vector2D distance = screenRight.minus(viewRight);
			destination.setY(topLeftBounds.plus(distance).y);
		}

		// When nothing moves, TRANSLATION_ENDS is posted at once instead of queueing an animation.
		if (!destination.equals(topLeftBounds)) {
			animExecutor.execute(new TranslaterAnimation(ScrollAnimation.TRANSLATE,
					topLeftBounds, destination));
		} else {
			animHandler.sendEmptyMessage(TranslaterAnimation.TRANSLATION_ENDS);
		}
	}

	/**
	 * Prepara un mensaje a despachar hacia AnimationHandler
	 * 
	 * @param x
	 *            Eje X transalacion
	 * @param y
	 *            Eje Y traslacion
	 * @return Mensaje a ser despachado
	 */
	private Message buildTranslateMessage(float x, float y) {
		Message msg = new Message();
		msg.what = ScrollAnimation.TRANSLATE;
		// getData creates the Bundle when absent. The handler reads the same "x" and "y" keys.
		msg.getData().putFloat("x", x);
		msg.getData().putFloat("y", y);
		return msg;
	}

}
