/*
 * Overlays annotation pins on an image sub-area. The constructor loads the page's annotations,
 * turns their stored bounds, kept relative to sub.rect(), into pixels and adds a NoteView for
 * each, filtered by the logged user's type read from shared preferences. A long press goes to the
 * pin under the finger, or else creates a new annotation at that point, and ADD_PIN does the same
 * at a fixed screen point. Each save converts pixel bounds to relative form, calls the manager,
 * then puts pixel bounds back for display. Action messages toggle pin visibility and are passed on
 * to children.
 */
package br.com.galvidor.renderer.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.RectF;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.Toast;

import br.com.galvidor.commons.device.ScreenInfo;
import br.com.galvidor.commons.log.LogU;
import br.com.galvidor.commons.math.BoundsUtils;
import br.com.galvidor.commons.math.Vector2D;
import br.com.galvidor.commons.view.util.LayoutParamsFactory;
import br.com.galvidor.renderer.integrator.Annotation;
import br.com.galvidor.renderer.integrator.AnnotationManager;
import br.com.galvidor.renderer.integrator.RendererSpec;
import br.com.galvidor.renderer.model.RichPage;
import br.com.galvidor.renderer.model.Sub;
import br.com.galvidor.renderer.view.util.ActionMessageHandler;
import br.com.galvidor.renderer.view.util.LongTouchable;

public class AnnotableImageView extends SubImageView implements LongTouchable, ActionMessageHandler {

	private final AnnotationManager mng;
	private boolean annotationSelected; //se o usuario clicou em uma anotacao
	/**
	 * True while the selection view is shown; together with annotationSelected it decides whether
	 * dispatchTouchEvent feeds touches to selectionView.
	 */
	private boolean showingSelectionView;	
	private final SelectionView selectionView;
	/**
	 * Codes compared with Message.what in dispatchActionMessage; as string hash codes they are the
	 * same for every instance.
	 */
	public static final int SHOW_PINS = "SHOW_PINS".hashCode();
	public static final int HIDE_PINS = "HIDE_PINS".hashCode();
	public static final int ADD_PIN = "ADD_PIN".hashCode();
	/**
	 * Annotation being moved after edit(); while set, the next confirmed selection updates its
	 * bounds instead of adding a new annotation, and it is cleared afterwards.
	 */
	private Annotation editingNote;
	private Sub sub;
	/**
	 * Static, so the shown or hidden state set by one view also applies to pins added later by any
	 * other instance.
	 */
	public static boolean showingPins = true;
	/**
	 * Turns a confirmed selection rectangle in pixels into a stored annotation: in a sub 200 px
	 * wide, a rectangle starting at x 50 is saved as one quarter of the width.
	 */
	private final SelectionView.SelectionListener selectionListener = new SelectionView.SelectionListener() {
		@Override
		public void onConfirmSelection(RectF rect) {
			hideSelection();
			LogU.d("Anotação", "SelectionView");
			Annotation ann;
			if (editingNote != null) {
				ann = editingNote;
			} else {
				ann = new Annotation( RendererSpec.get().loggedUser(getContext().getApplicationContext()) );
			}
			RectF viewSize = BoundsUtils.from(sub.rect());
			RectF size = BoundsUtils.percent(rect, viewSize);
			BoundsUtils.set(size, ann);
			ann.setViewBounds(size);
			if (editingNote != null) {
				mng.updateBounds(ann);
			} else {
				ann = mng.addAnnotation(ann);
			}
			// After the relative bounds are saved, pixel bounds are put back so the NoteView lands
			// where the selection was.
			BoundsUtils.set(rect, ann);
			// Only a new annotation opens its data view; an edited one is just re-added, since
			// edit() already removed its old view.
			addView(ann, editingNote != null ? false : true);
			editingNote = null;
		}
	};

	public AnnotableImageView(Context context, RichPageView pageView, RichPage page,
			Sub sub, RectF bounds) {
		super(context, pageView, page, sub, bounds);
		this.sub=sub;
		this.selectionView = new SelectionView(getContext());
		this.selectionView.setVisibility(View.INVISIBLE);
		// The selection view covers the whole sub area and stays hidden until showSelectionAt.
		addView(selectionView, LayoutParamsFactory.newAbsolute(BoundsUtils.match(sub.rect())));
		RectF viewSize = BoundsUtils.from(sub.rect());
		this.selectionView.setOnSelectionListener(this.selectionListener);
		// The manager is fetched by page id and reused for every later add, update and remove.
		this.mng = page.annotationManager().ofPage(page.sunflowerId());
		// Filters the visible annotations by the logged user's type
		SharedPreferences userPrefix = context.getSharedPreferences("_prefs", Context.MODE_PRIVATE);
		String type = userPrefix.getString("logged_user_type", "");
		// An empty type shows every annotation; otherwise only those the mapped Annotation.Type
		// accepts, with teacher and coordinator both mapping to TEACHER.
		if(!type.equals("")){
			Annotation.Type typeUser = null;
			
			if(type.equals("teacher") || type.equals("coordinator")){
				typeUser = Annotation.Type.TEACHER;
			}
			
			if(type.equals("author")){
				typeUser = Annotation.Type.AUTHOR;
			}
			
			if(type.equals("admin")){
				typeUser = Annotation.Type.ADMIN;
			}
			
			if(type.equals("student")){
				typeUser = Annotation.Type.STUDENT;
			}
			for(Annotation ann: mng.annotations()){
				if(typeUser.accept(ann)){
					// depercent turns the stored relative bounds back into pixels of sub.rect()
					// before the pin is placed.
					RectF newSize = BoundsUtils.depercent(BoundsUtils.from(ann), viewSize);
					BoundsUtils.set(newSize, ann);
					addView(ann, false);
				}
			}
		}else{
			for (Annotation ann : this.mng.annotations()) {
				RectF newSize = BoundsUtils.depercent(BoundsUtils.from(ann), viewSize);
				BoundsUtils.set(newSize, ann);
				addView(ann, false);
			}
		}
	}

	/**
	 * Places a NoteView at the annotation's pixel position, sized to its content; displayData
	 * opens its data by posting to the view's handler, and new pins start hidden while showingPins
	 * is false.
	 */
	protected void addView(Annotation ann, boolean displayData) {
		final NoteView view = new NoteView(this, ann);
		AbsoluteLayout.LayoutParams params = LayoutParamsFactory.newAbsolute(BoundsUtils.from(ann));
		params.width = AbsoluteLayout.LayoutParams.WRAP_CONTENT;
		params.height = AbsoluteLayout.LayoutParams.WRAP_CONTENT;
		addView(view, params);
		if (displayData) {
			this.getHandler().post(new Runnable() {
				@Override
				public void run() {
					view.showAnnData();
				}
			});
		}
		if(!showingPins){
			view.setVisibility(View.GONE);
		}
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Drops every child, pins and the selection view alike, once the view leaves the window.
		removeAllViews();
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Children see the event first; each ACTION_DOWN clears annotationSelected, so only
		// touches after a long press on a pin, while the selection view shows, also go to
		// selectionView and count as consumed.
		boolean status = super.dispatchTouchEvent(ev);
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			this.annotationSelected = false;
		}
		if (annotationSelected && showingSelectionView) {
			selectionView.onTouchEvent(ev);
			status = true;
		}
		LogU.d("Anotação", "antes dispatchTouchEvent: "+status);
		return status;
	}

	@Override
	public boolean onLongPress(MotionEvent e) {
		if (!dispatchLongClick(e)) {
			LogU.d("Anotação", "longPress fora de um pin");
			selectionListener.onConfirmSelection(selectionView.pinOnScreenBounds(new Vector2D(e)));
		} else {
			LogU.d("Anotação", "longPress em um pin");
			annotationSelected = true;
		}
		return true;
	}
	
    /**
     * Scans children from last to first, so the topmost one wins, and returns the first visible
     * LongTouchable whose bounds contain the touch, or null.
     */
    private LongTouchable viewHit(MotionEvent e) {
        LongTouchable child2 = null;
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = this.getChildAt(i);
            RectF viewBounds = BoundsUtils.from(child);
            if (child instanceof LongTouchable && child.getVisibility() == View.VISIBLE && viewBounds.contains(e.getX(), e.getY())) {
                child2 = (LongTouchable)child;
                break;
            }
        }
        return child2;
    }

    private boolean dispatchLongClick(MotionEvent e) {
    	LongTouchable view = viewHit(e);
    	boolean status = true;
    	if (view != null) {
            RectF viewBounds = BoundsUtils.from((View)view);
            // Shifts the event into the child's coordinates: a touch at (120, 80) on a child whose
            // top-left is (100, 50) reaches it as (20, 30).
            view.onLongPress(this.transform(e, - viewBounds.left, -viewBounds.top));
    	} else {
    		status = false;
    	}
    	return status;
    }

    private MotionEvent transform(MotionEvent e, float x, float y) {
    	// Works on a copy from obtain, so the caller's event keeps its own coordinates.
    	MotionEvent evt = MotionEvent.obtain(e);
    	evt.setLocation(e.getX() + x, e.getY() + y);
    	return evt;
    }
    
    private void showSelectionAt(Vector2D pin) {
    	this.showingSelectionView = true;
    	this.selectionView.setVisibility(View.VISIBLE);
    	this.selectionView.setPinPos(pin);
    }
    
    private void hideSelection() {
    	this.showingSelectionView = false;
    	this.selectionView.setVisibility(View.INVISIBLE);
    }
    
    /**
     * Starts moving a pin: the selection view is centred on the note, so bounds 100..140 by
     * 60..100 give a pin at (120, 80); it is flagged as already touched, and the old NoteView is
     * removed until the confirm callback re-adds it.
     */
    public void edit(NoteView noteView) {
    	this.editingNote = noteView.annotation();
    	RectF noteBounds = BoundsUtils.from(noteView);
    	Vector2D pinPos = new Vector2D();
    	pinPos.setX(noteBounds.left + (noteBounds.width() / 2));
    	pinPos.setY(noteBounds.top + (noteBounds.height() / 2));
    	this.showSelectionAt(pinPos);
    	this.selectionView.setAlreadyTouching(true);
    	this.removeView(noteView);
    }

	public AnnotationManager manager() {
		return this.mng;
	}

	/**
	 * Same round trip as the selection listener: the pixel view bounds are saved relative to
	 * sub.rect() through the manager, then the pixel bounds are restored for display.
	 */
	public void update(Annotation ann) {
		RectF rect = ann.getViewBounds();
	    RectF viewSize = BoundsUtils.from(sub.rect());
		RectF size = BoundsUtils.percent(rect, viewSize);
		BoundsUtils.set(size, ann);
		ann.setViewBounds(size);
		this.mng.update(ann);
		BoundsUtils.set(rect, ann);
	}

	/**
	 * Converts the bounds to relative form before removal, so the manager receives the annotation
	 * as stored, then drops the pin view.
	 */
	public void remove(NoteView noteView) {
		Annotation ann = noteView.annotation();
		RectF rect = ann.getViewBounds();
	    RectF viewSize = BoundsUtils.from(sub.rect());
		RectF size = BoundsUtils.percent(rect, viewSize);
		BoundsUtils.set(size, ann);
		ann.setViewBounds(size);
		this.mng.remove(ann);
		this.removeView(noteView);
	}

	@Override
	public boolean dispatchActionMessage(Message msg) {
		boolean status = true;
		if (msg.what == ADD_PIN) {
			if (ScreenInfo.isPortrait()){
				
				selectionListener.onConfirmSelection(selectionView.pinOnScreenBounds(new Vector2D(ScreenInfo.screenWidth() / 2, ScreenInfo.screenHeigth() / 2)));
			}else{
				selectionListener.onConfirmSelection(selectionView.pinOnScreenBounds(new Vector2D(ScreenInfo.screenWidth() / 2 / 2, ScreenInfo.screenHeigth() / 2)));
			}
			return status;
		} else if (msg.what == HIDE_PINS || msg.what == SHOW_PINS) {
			for (int i = 0; i < getChildCount(); i++) {
				showingPins = (msg.what == SHOW_PINS);
				View child = getChildAt(i);
				if (child instanceof NoteView) {
					child.setVisibility(showingPins ? VISIBLE : GONE);
				}
			}
		}
		int firstPosition;
		int lastPosition;
		int step;
		// The direction comes from the message bundle and defaults to left to right.
		if (msg.getData().getBoolean("left_to_right_dispatch_key", true)) {
			firstPosition = 0;
			lastPosition = getChildCount();
			step = 1;
		} else {
			firstPosition = getChildCount() - 1 ;
			lastPosition = 0;
			step = -1;
		}
		// Stops at the first child that handles the message
		for (int i = (firstPosition - step); i != lastPosition;) {
			i += step;
			View child = getChildAt(i);
			if (child instanceof ActionMessageHandler && ((ActionMessageHandler)child).dispatchActionMessage(msg)) {
				return status;
			}
		}
		return false;
	}
	
	/**
	 * Duplicates a pin as the logged user's own annotation, 25 px right of and 35 px above the
	 * source view, with the same privacy and body; it is saved in relative form, its pixel bounds
	 * are restored, and it is shown with its data open.
	 */
	public void addCopy(NoteView src){
		Annotation ann = new Annotation( RendererSpec.get().loggedUser(getContext().getApplicationContext()) );
		RectF bounds = BoundsUtils.from(src);
		Annotation annTmp = src.annotation();
		ann.setX(bounds.left+25);
		ann.setY(bounds.top - 35 );
		ann.setIsMy(true);
		ann.setPinPrivate(annTmp.isPrivate());
		ann.setBody(annTmp.body());
		ann.buildViewBounds();
		RectF rect = ann.getViewBounds();
		RectF viewSize = BoundsUtils.from(sub.rect());
		RectF size = BoundsUtils.percent(rect, viewSize);
		BoundsUtils.set(size, ann);
		ann.setViewBounds(size);
		ann = mng.addAnnotation(ann);
		BoundsUtils.set(rect, ann);
		this.addView(ann, true);
	}
	
	/**
	 * Like addCopy but at the source's exact position, with replication set to the edition parsed
	 * from editionId, so a non-numeric id throws before anything is saved. A toast confirms it,
	 * and no view is added here.
	 */
	public void addReply(NoteView src, String editionId){
		Annotation ann = new Annotation( RendererSpec.get().loggedUser(getContext().getApplicationContext()) );
		RectF bounds = BoundsUtils.from(src);
		Annotation annTmp = src.annotation();
		ann.setReplicateToEdition(Long.valueOf(editionId));
		ann.setX(bounds.left);
		ann.setY(bounds.top);
		ann.setIsMy(true);
		ann.setPinPrivate(annTmp.isPrivate());
		ann.setBody(annTmp.body());
		ann.buildViewBounds();
		RectF rect = ann.getViewBounds();
		RectF viewSize = BoundsUtils.from(sub.rect());
		RectF size = BoundsUtils.percent(rect, viewSize);
		BoundsUtils.set(size, ann);
		ann.setViewBounds(size);
		ann = mng.addAnnotation(ann);
		BoundsUtils.set(rect, ann);
		Toast.makeText(this.getContext(), "Replicação efetuada com sucesso", Toast.LENGTH_SHORT).show();
	}

}
