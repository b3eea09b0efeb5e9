/*
 * Shows one page set either as a thumbnail preview or as a full page view, using three ViewState
 * objects as a state machine. showPreview, showContent and tearDown pick a state through execute,
 * which calls showView only when the state actually changes. Most PageView and ContentView calls
 * are forwarded to whichever state is current. The page state builds the page view lazily and,
 * when annotations are enabled, gives it a manager that stores changes in AnnotationStore and
 * reports them to the ReaderSpec listener. The query and page set must be set, through the
 * constructor or setPageSet, before any state is shown.
 */
package br.com.galvidor.reader.view;

import android.content.Context;
import android.graphics.RectF;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;

import br.com.galvidor.commons.device.ScreenInfo;
import br.com.galvidor.commons.image.Decoder;
import br.com.galvidor.commons.log.LogU;
import br.com.galvidor.commons.math.Vector2D;
import br.com.galvidor.commons.util.Command;
import br.com.galvidor.commons.util.CommandHook;
import br.com.galvidor.commons.util.Registry;
import br.com.galvidor.commons.view.ViewUtils;
import br.com.galvidor.commons.view.util.LayoutParamsFactory;
import br.com.galvidor.reader.application.ReaderSpec;
import br.com.galvidor.reader.content.EditionQuery;
import br.com.galvidor.reader.content.PageInfo;
import br.com.galvidor.reader.content.PageSet;
import br.com.galvidor.reader.content.grabber.SunflowerGrabber;
import br.com.galvidor.reader.integrator.AnnotationStore;
import br.com.galvidor.reader.integrator.PageAnnotation;
import br.com.galvidor.renderer.factory.DownloadObserverAdapter;
import br.com.galvidor.renderer.factory.PageFactory;
import br.com.galvidor.renderer.factory.Stretcher;
import br.com.galvidor.renderer.integrator.Annotation;
import br.com.galvidor.renderer.integrator.AnnotationManager;
import br.com.galvidor.renderer.integrator.AnnotationsManager;
import br.com.galvidor.renderer.integrator.RichElementIndexItem;
import br.com.galvidor.renderer.model.Page;
import br.com.galvidor.renderer.view.PageView;

import java.io.File;
import java.util.List;

public class PageContentView extends AbsoluteLayout implements PageView, ContentView {
    private final PreloadViewState preloadViewState = new PreloadViewState();
    private final PageViewState pageViewState = new PageViewState();
    private final CleanUpViewState cleanUpViewState = new CleanUpViewState();
    /**
     * Collects the commands registered through doOnClose. The same hook is passed to the page view
     * each time the page state is shown.
     */
    private final CommandHook closeHook = new CommandHook();

    private PageSet pageSet;
    /**
     * Null until the first showContent, showPreview or tearDown. Until then, zoom, highlightAreas,
     * the scale methods and the other forwards fail on it, while onTouchEvent logs and ignores the
     * touch.
     */
    private ViewState currentState;
    private EditionQuery query;
    
    /**
     * Leaves query and pageSet null, so setPageSet must run before any state is shown.
     */
    public PageContentView(Context context) {
        super(context);
    }
    
    public PageContentView(Context context, EditionQuery query, PageSet pageSet) {
        super(context);
        this.pageSet = pageSet;
        this.query = query;
    }

    /**
     * Drops the page view built for the previous page set. If the page state is current, it is
     * rebuilt at once for the new set; otherwise the next showContent builds it.
     */
    public void setPageSet(EditionQuery query, PageSet pageSet) {
        this.query = query;
        this.pageSet = pageSet;
        pageViewState.cleanUp();
        if (currentState == pageViewState) {
            pageViewState.showView();
        }
    }
    
    @Override
    public void showContent() {
        execute(pageViewState);
    }

    @Override
    public void showPreview() {
        execute(preloadViewState);
    }

    @Override
    public void tearDown() {
        execute(cleanUpViewState);
    }

    @Override
    public void zoom(float cX, float cY) {
        currentState.zoom(cX, cY);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = false;
        
        if (currentState == null) {
            LogU.w("ContentView", "Trying to dispatch a touch, but it's not in any state yet, just ignoring it.");
        }
        else {
            handled = currentState.dispatchTouchEvent(event);
        }
        
        return handled;
    }

    @Override
    public Page getPage() {
        throw new UnsupportedOperationException("doesn't need to return a page; see ViewState#showView");
    }
    
    @Override
    public String toString() {
        return "ContentView [pageSet=" + pageSet + ", currentState=" + currentState + "]";
    }
    
    ViewState currentState() {
        return currentState;
    }
    
    /**
     * Choosing the state that is already current does nothing, so a second showContent neither
     * re-adds nor recreates the page view. After tearDown, showContent builds a new one because
     * cleanup cleared it.
     */
    private void execute(ViewState newState) {
        if (currentState != newState) {
            currentState = newState;
            currentState.showView();
        }
    }
    
    @Override
    public void highlightAreas(Highlights areas) {
        currentState.highlightAreas(areas);
    }

    @Override
    public boolean scaleEnd(ScaleGestureDetector detector) {
        return currentState.scaleEnd(detector);
    }

    @Override
    public boolean scale(ScaleGestureDetector detector) {
        return currentState.scale(detector);
    }

    @Override
    public boolean scaleBegin(ScaleGestureDetector detector) {
        return currentState.scaleBegin(detector);
    }

    @Override
    public boolean dispatchLongPress(MotionEvent evt) {
        return currentState.dispatchLongPress(evt);
    }

    @Override
    public boolean dispatchActionMessage(Message msg) {
        return currentState.dispatchActionMessage(msg);
    }

    @Override
    public void openDynamic(RichElementIndexItem richElementItem) {
        currentState.openDynamic(richElementItem);
    }
    
    /**
     * Base state with no-op defaults: touches and gestures return false (not handled) and other
     * calls are ignored. Each state overrides only what it supports.
     */
    static abstract class ViewState {
        abstract void showView();
        
        public void openDynamic(RichElementIndexItem richElementItem) {
            LogU.w("PageContentView from [reader]", "RichElementItem");
        }

        public boolean dispatchTouchEvent(MotionEvent evt) {return false;}
        public void zoom(float cX, float cY) {}
        public void cleanUp() {}
        public boolean scaleEnd(ScaleGestureDetector detector) {return false;}
        public boolean scale(ScaleGestureDetector detector) {return false;}
        public boolean scaleBegin(ScaleGestureDetector detector) {return false;}
        public boolean dispatchLongPress(MotionEvent evt) {return false;}

        public void highlightAreas(Highlights areas) {}
        
        public boolean dispatchActionMessage(Message msg) {return false;}
    }
    
    /**
     * Holds the full page view between showings. The view survives a switch to preview and is
     * released only by cleanUp.
     */
    class PageViewState extends ViewState {
        private PageView pageView;
        
        @Override
        public void showView() {
            if (pageView == null) {
                // Created once per page set. Annotation support is passed only when ReaderSpec
                // enables it; otherwise the factory receives null.
                pageView = PageFactory.newPage(getContext(), pageSet.id(),
                            SunflowerGrabber.instance(), true, 
                            ReaderSpec.get().annotationEnabled() ?
                                    new AnnotationsManagerImpl() : null);
            }
            
            if (((View) pageView).getParent() == null) {
                addView((View) pageView, LayoutParamsFactory.newAbsolute(ScreenInfo.displaySize()));
            } else {
                // Still attached after a preview: put it back above the preview thumbnail.
                bringChildToFront((View) pageView);
            }
            
            // Runs on every showing, so the close hook is passed to the page view again each time.
            pageView.doOnClose(closeHook);
        }
        
        /**
         * This and the other forwards below need pageView to be non-null, which holds from
         * showView until cleanUp.
         */
        @Override
        public boolean dispatchActionMessage(Message msg) {
            return pageView.dispatchActionMessage(msg);
        }
        
        @Override
        public boolean dispatchTouchEvent(MotionEvent evt) {
            return pageView.dispatchTouchEvent(evt);
        }
        
        @Override
        public void zoom(float cX, float cY) {
            pageView.zoom(cX, cY);
        }
    
        @Override
        public boolean scaleBegin(ScaleGestureDetector detector) {
            return pageView.scaleBegin(detector);
        }
        
        @Override
        public boolean scale(ScaleGestureDetector detector) {
            return pageView.scale(detector);
        }
        
        @Override
        public boolean scaleEnd(ScaleGestureDetector detector) {
            return pageView.scaleEnd(detector);
        }
        
        /**
         * Detaches the view before tearing it down, then nulls the field so the next showView
         * creates a new one. Does nothing when no view was built.
         */
        @Override
        public void cleanUp() {
            if (pageView != null) {
                removeView((View) pageView);
                pageView.tearDown();
                pageView = null;
            }
        }
    
        @Override
        public void highlightAreas(Highlights areas) {
            pageView.highlightAreas(areas);
        }
        
        @Override
        public boolean dispatchLongPress(MotionEvent evt) {
            return pageView.dispatchLongPress(evt);
        }
        
        @Override
        public void openDynamic(RichElementIndexItem richElementItem) {
            pageView.openDynamic(richElementItem);
        }
            
    }
    
    /**
     * State reached through tearDown. It releases both the preview thumbnail and the page view.
     */
    class CleanUpViewState extends ViewState {
        @Override
        public void showView() {
            preloadViewState.cleanUp();
            pageViewState.cleanUp();
            
            //garante que outras views tb eliminem os seus filhos ao ser chamdo um tearDown
            removeAllViews();
        }
    }
    
    /**
     * Shows a thumbnail of the current page, sized to the page's own size, while the full content
     * is not shown.
     */
    class PreloadViewState extends ViewState {
        protected ImageView thumbView;

        @Override
        public void showView() {
            showLoadingView();
        }
        
        @Override
        public void cleanUp() {
            cleanLoadingView();
        }
        
        /** 
         * exibe a miniatura da página atual enquanto o conteúdo não é carregado.
         */
        protected void showLoadingView() {
            // A repeated preview replaces the earlier thumbnail instead of stacking a second one.
            if (thumbView != null) {
                cleanLoadingView();
            }
            
            thumbView = new ImageView(getContext());
            PageInfo page = pageSet.currentPage();
            if (page == null) {
                Log.e("Error", "pageSet.currentPage() retornou null, ignorando chamada a PageContentView#showLoadingView()");
            } else {
                // The thumbnail arrives asynchronously. The result is dropped if tearDown has made
                // the cleanup state current by then.
                SunflowerGrabber.instance().DownloadPageThumb(page, new DownloadObserverAdapter() {
                    @Override
                    public void downloadFinished(File file) {
                        if (currentState != cleanUpViewState) {
                            try {
                                thumbView.setImageBitmap(Decoder.decodeImage(file));
                            } catch (Exception e) {
                                LogU.w("PageContentView.thumbnail", e.getMessage());
                            }
                        }
                    }
                });
    
                Vector2D size = page.size();
                // The tablet flag, taken from the query's type, selects how Stretcher fits the
                // page size into the view rectangle.
                RectF viewRect = Stretcher.rectOf(size, query.type().equals("TABLET"));
                addView(thumbView, LayoutParamsFactory.newAbsolute(viewRect));
            }
        }
    
        protected View loadingView() {
            return thumbView;
        }
    
        /**
         * Does nothing when no thumbnail exists, so cleanUp can be called from any state.
         */
        private void cleanLoadingView() {
            if (thumbView != null) {
                ViewUtils.preventMemoryLeak(thumbView);
                removeView(thumbView);
                thumbView = null;
            }
        }
    }
    
    /**
     * Builds one annotation manager per page set id, using the outer query and page set as they
     * are at call time.
     */
    private class AnnotationsManagerImpl implements AnnotationsManager {
    
        @Override
        public AnnotationManager ofPage(long pageSetId) {
            // Stays empty when the page set lookup or its portrait page fails. The annotation is
            // then stored with an empty page thumbnail.
            String thumbUri = "";
            
            try {
                thumbUri = query.pageSetWithId(pageSetId).portraitPage().thumbUri();
            } catch (Exception e) {
                e.printStackTrace();
            }
            
            // The edition id comes from the page set currently shown, not from the page set looked
            // up by id.
            return new AnnotationManagerImpl(getContext(), pageSetId, pageSet.edition().id(), thumbUri);
        }
    
    }
    
    /**
     * Each operation opens the store, does its work and closes the store again. The add, update
     * and remove operations then notify ReaderSpec's annotation CRUD listener.
     */
    private static class AnnotationManagerImpl implements AnnotationManager {
    
        private final AnnotationStore store;
        private final long pageSetId;
        private final long editionId;
        private final String thumbUri;
    
        public AnnotationManagerImpl(Context context, long pageSetId, long editionId, String thumbUri) {
            store = new AnnotationStore(context);
            this.pageSetId = pageSetId;
            this.editionId = editionId;
            this.thumbUri = thumbUri;
        }
        
        @Override
        public List<? extends Annotation> annotations() {
            List<PageAnnotation> anns;
            
            // Reads through the object that open() returns, and closes the store before returning
            // the list.
            anns = store.open().annotations(pageSetId);
            
            store.close();
            
            return anns;
        }
    
    
        @Override
        public Annotation addAnnotation(Annotation ann) {
            // Wraps the incoming annotation and adds the context it lacks: the edition id, the
            // page thumbnail and, from Registry values, the edition thumbnail and the journal
            // title.
            PageAnnotation pAnn = new PageAnnotation(pageSetId, ann);
            
            pAnn.setReplicateToEdition(ann.replicateToEdition());
            pAnn.setEditionId(editionId);
            pAnn.setPageThumbUri(thumbUri);
            pAnn.setEditionThumbUri(Registry.getAsString("current_edition_thumb_uri"));
            pAnn.setJournalTitle(Registry.getAsString("current_title"));
            
            pAnn.setIsMy(true);//se eu criei é por que é minha
            
            store.open();
            store.add(pAnn);
            store.close();
            
            // The listener is told only after the row is written and the store is closed.
            ReaderSpec.get().annotationCRUDListener().add(pAnn);
    
            return pAnn;
        }
    
        @Override
        public void update(Annotation ann) {
            store.open();
            PageAnnotation annotation;
            
            // Handles three cases. An annotation of another type is merged into the stored record.
            // A PageAnnotation that is already stored keeps its stored fields and takes only the
            // new body and privacy flag. A PageAnnotation that is not stored is written as given.
            if (!(ann instanceof PageAnnotation)) {
                LogU.w("ContentView", "This annotations is not a instance of a PageAnnotation");
                
                annotation = store.find(ann.id());
                annotation.copy(ann);
            } else if (store.find(ann.id()) != null) {
                annotation = store.find(ann.id());
                annotation.setBody(ann.body());
                annotation.setPinPrivate(ann.isPrivate());
            } else {
                annotation = (PageAnnotation) ann;
            }
            
            store.update(annotation);
            store.close();
            
            // Passes false here, while updateBounds passes true to the same listener method.
            ReaderSpec.get().annotationCRUDListener().update(annotation, false);
        }
    
        @Override
        public void remove(Annotation annotation) {
            store.open();
            // Resolved before the removal, so the listener receives a PageAnnotation even when the
            // caller passed another Annotation type.
            PageAnnotation pAnn = annotation instanceof PageAnnotation ?
                    (PageAnnotation) annotation : store.find(annotation.id());
            store.remove(annotation);
            store.close();
            
            ReaderSpec.get().annotationCRUDListener().remove(pAnn);
        }
        
        @Override
        public void updateBounds(Annotation ann) {
            store.open();
            PageAnnotation annotation;
            
            // Uses the same merge as update for other Annotation types, but a PageAnnotation is
            // used as given without looking it up in the store.
            if (!(ann instanceof PageAnnotation)) {
                LogU.w("ContentView", "This annotations is not a instance of a PageAnnotation");
                
                annotation = store.find(ann.id());
                annotation.copy(ann);
            }else{
                annotation = (PageAnnotation) ann;
            }
            
            store.updateBounds(annotation);
            store.close();
            
            ReaderSpec.get().annotationCRUDListener().update(annotation, true);
        }
    
    }
    
    @Override
    public PageSet pageSet() {
        return pageSet;
    }

    @Override
    public void cancelFutureDisplayHook() {
        // Only the page state has a page view to forward to. In any other state the call does
        // nothing.
        if (currentState == pageViewState) {
            pageViewState.pageView.cancelFutureDisplayHook();
        }
    }

    /**
     * Commands are collected in closeHook, which PageViewState.showView passes to the page view's
     * doOnClose.
     */
    @Override
    public void doOnClose(Command cmd) {
        closeHook.doOnHook(cmd);
    }

    public void doOnError(Command cmd) {
    }

}
