/*
 * Shows a scrolling Gallery of journals, built from a list passed in through the fragment
 * arguments. onCreate reads the list back and takes the host activity, which onCreateView then
 * needs for the HTML layouts and as the adapter's observer. In portrait the first journal is taken
 * out and shown in a large view above the gallery. A wrapper adapter sends download and stop
 * requests for that journal to the large view and all others to the gallery items. In landscape
 * every journal goes into the gallery, with larger item views. The adapter exists only after
 * onCreateView, so download and adapter() depend on it having run.
 */
package br.com.galvidor.shelves.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.LinearLayout;

import br.com.galvidor.commons.device.ScreenInfo;
import br.com.galvidor.commons.log.LogU;
import br.com.galvidor.commons.view.util.LayoutParamsFactory;
import br.com.galvidor.shelves.R;
import br.com.galvidor.shelves.activity.ScrollableNewsstandActivity;
import br.com.galvidor.shelves.content.Journal;
import br.com.galvidor.shelves.content.JournalAdapter;
import br.com.galvidor.shelves.integrator.JournalView;
import br.com.galvidor.shelves.integrator.JournalViewFactory;
import br.com.galvidor.shelves.view.HtmlMagazineView;
import br.com.galvidor.shelves.view.HtmlMagazineView.AuxMode;
import br.com.galvidor.shelves.view.HtmlMagazineView.DescriptionMode;

import java.util.ArrayList;
import java.util.List;

public class ScrollableLibraryFragment extends Fragment {
    
    private static final String LOG_TAG = "ScrollableLibraryFragment";

    private JournalViewFactory viewFactory;
    
    private JournalAdapterWrapper adapter;
    
    /**
     * Bundle key for the journal list: the constructor writes it and onCreate reads it back.
     */
    private static final String JOURNALS = "journals";
    /**
     * List restored from the arguments; onCreateView works on a copy, so removing the highlighted
     * journal there leaves this list whole and a rebuilt view starts from the same first journal.
     */
    private List<Journal> journals;
    private Gallery editions;
    /**
     * Assigned only in portrait: the first journal, or null when the list is empty.
     */
    private Journal highlightedItem;
    
    /**
     * Empty constructor for the framework to recreate the fragment; the list then comes from the
     * saved arguments.
     */
    public ScrollableLibraryFragment() { }
    
    public ScrollableLibraryFragment(List<Journal> journals) {
        // A null list becomes empty, so the Bundle always holds a list and onCreate reads an empty
        // one instead of null.
        if(journals == null) {
            LogU.w(LOG_TAG, "journals is null, using a empty list instead");
            journals = new ArrayList<Journal>();
        }
        
        Bundle args = new Bundle();
        // The cast requires the caller's list to be an ArrayList; another List implementation
        // throws ClassCastException here.
        args.putParcelableArrayList(JOURNALS, (ArrayList<? extends android.os.Parcelable>) journals);
        this.setArguments(args);
    }

    private ScrollableNewsstandActivity activity;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The host must be a ScrollableNewsstandActivity: it supplies the HTML layouts and is
        // registered as the adapter's observer.
        activity = (ScrollableNewsstandActivity) getActivity();
        journals = getArguments().getParcelableArrayList(JOURNALS);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout thisView = (LinearLayout) inflater.inflate(R.layout.scrollable_library, null);
        // Copy, so the remove below does not touch the field.
        List<Journal> journals = new ArrayList<Journal>(this.journals);
        
        if(ScreenInfo.isPortrait()) {
            // Portrait gallery items use the small description and 350 by 300 layout params.
            viewFactory = new MagazineViewFactory(DescriptionMode.SMALL, activity.magazineSmallHtmlLayout(), 350, 300);

            // With three journals, the first becomes highlighted and the gallery gets the
            // remaining two; with none, highlightedItem is null.
            highlightedItem = journals.size() > 0? journals.remove(0) : null;
            
            HtmlMagazineView view = new HtmlMagazineView(activity, activity.magazineHtmlLayout(), DescriptionMode.FULL, AuxMode.SUMARY);
            // The wrapper keeps the highlighted journal and its view so that downloads and stops
            // for it reach the large view, which the gallery does not contain.
            adapter = new JournalAdapterWrapper(highlightedItem, view, getActivity(), viewFactory);

            // With an empty list the large view is still added, just without a journal.
            if(highlightedItem != null) {
                view.setJournal(highlightedItem, activity);
            }
            ((FrameLayout) thisView.findViewById(R.id.content)).addView(view, LayoutParamsFactory.newMatchFrame());
        } else {
            // Landscape gallery items use the medium description, the full magazine layout and 700
            // by 500 layout params.
            viewFactory = new MagazineViewFactory(DescriptionMode.MEDIUM, activity.magazineHtmlLayout(), 700, 500);
            // No highlighted journal, so the wrapper's download always searches the gallery data.
            adapter = new JournalAdapterWrapper(getActivity(), viewFactory);
        }
        adapter.addObserver(activity);
        adapter.addAll(journals);

        editions = (Gallery) thisView.findViewById(R.id.editions);
        editions.setAdapter(adapter);
        
        return thisView;
    }

    /**
     * Null until onCreateView has run.
     */
    public JournalViewFactory viewFactory() {
        return viewFactory;
    }
    
    public JournalAdapter adapter() {
        return adapter;
    }
    
    /**
     * Delegates to the adapter, which exists only after onCreateView.
     */
    public void download(String journalId) {
        adapter.download(journalId);
    }
    
    /**
     * Builds gallery item views, each with the same description mode, HTML layout and size; every
     * newView call returns a new view bound to the host activity.
     */
    private class MagazineViewFactory implements JournalViewFactory {

        private final DescriptionMode mode;
        private final String magazineHtmlLayout;
        private final int width;
        private final int height;
        
        public MagazineViewFactory(DescriptionMode mode, String magazineHtmlLayout, int width, int height) {
            this.mode = mode;
            this.magazineHtmlLayout = magazineHtmlLayout;
            this.width = width;
            this.height = height;
        }

        @Override
        public JournalView newView(Context ctx) {
            HtmlMagazineView view = new HtmlMagazineView(activity, magazineHtmlLayout, mode, AuxMode.SUMARY);
            view.setLayoutParams(LayoutParamsFactory.newGallery(width, height));
            return view;
        }
    }
    
    /**
     * Adapter that also handles one journal kept outside its data, shown in a separate view.
     */
    private class JournalAdapterWrapper extends JournalAdapter {

        private static final String LOG_TAG = "JournalAdapterWrapper";
        
        private final Journal highlighted;
        /**
         * Null whenever highlighted is null.
         */
        private final JournalView highlightedView;
        
        public JournalAdapterWrapper(Journal highlighted, JournalView highlightedView, Context context, JournalViewFactory viewFactory) {
            super(context, viewFactory);
            this.highlighted = highlighted;
            this.highlightedView = highlightedView;
        }

        public JournalAdapterWrapper(Context context, JournalViewFactory viewFactory) {
            this(null, null, context, viewFactory);
        }
        
        @Override
        public void download(String journalId) {
            // Checked first: a product match on the highlighted journal starts only the large
            // view's download, and the gallery data is not searched.
            if(highlighted != null && highlighted.product().equals(journalId)) {
                highlightedView.downloadJournal(null);
            } else {
                // Every journal whose product matches starts a download; if one of them has no
                // view yet, the method logs and returns, so later matches are not started either.
                for(Journal j : data) {
                    if(j.product().equals(journalId)) {
                        // Item views are looked up by the journal's uid.
                        JournalView journalView = views().get(j.uid());
                        if(journalView == null) {
                            LogU.w(LOG_TAG, "Attempt to start a download for a JournalView that still doesn't exists");
                            return;
                        }
                        journalView.downloadJournal(null);
                    }
                }
            }
        }

        @Override
        public void stopDownloadingJournal(Journal journal) {
            // Identity comparison: only the same Journal instance goes to the large view; an equal
            // copy goes to the base adapter.
            if(journal == highlighted) {
                highlightedView.stopDownloadingJournal();
            } else {
                super.stopDownloadingJournal(journal);
            }
        }
        
    }


}
