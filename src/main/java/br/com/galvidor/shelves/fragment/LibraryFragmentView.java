/*
 * Builds the categorized library screen as a LinearLayout: a shelf grid of journals, an
 * annotations grid that takes its place, a category list, a menu, paging controls and a help
 * button. setViewFactory must run first, since it creates the adapters that the setters and
 * showAnnotations fill. setPublication and setMyPublications reload the shelf adapter from a list
 * of journals, with and without paging controls, while showAnnotations swaps in the annotations
 * grid. Paging moves in steps of eight items and reports the page number to the listener from
 * setPageSelectionListener.
 */
package br.com.galvidor.shelves.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.galvidor.commons.awt.EventListener;
import br.com.galvidor.commons.log.LogU;
import br.com.galvidor.commons.util.Event;
import br.com.galvidor.commons.util.Observer;
import br.com.galvidor.reader.activity.HelpActivity;
import br.com.galvidor.reader.integrator.PageAnnotation;
import br.com.galvidor.shelves.R;
import br.com.galvidor.shelves.activity.AbstractCategorizedNewstandActivity;
import br.com.galvidor.shelves.application.Constants;
import br.com.galvidor.shelves.application.ShelfSpec;
import br.com.galvidor.shelves.content.AnnotationAdapter;
import br.com.galvidor.shelves.content.Journal;
import br.com.galvidor.shelves.content.JournalAdapter;
import br.com.galvidor.shelves.content.Publication;
import br.com.galvidor.shelves.content.integrator.Category;
import br.com.galvidor.shelves.content.integrator.Publisher;
import br.com.galvidor.shelves.integrator.JournalView;
import br.com.galvidor.shelves.integrator.JournalViewFactory;
import br.com.galvidor.shelves.view.LinearCategoryView;
import br.com.galvidor.shelves.view.MenuView;

import java.util.ArrayList;
import java.util.List;

public class LibraryFragmentView extends LinearLayout {

    public static final String TAG = "LibraryFragment";

    private static final String PUBLISHER_ID_KEY = "publisher_id_key";
    /**
     * Feeds the shelf grid; created by setViewFactory and used by adapter(), addAdapterObserver
     * and stopLoadingJournals.
     */
    private JournalAdapter libraryAdapter;
    private int total;
    /**
     * Offset of the first item on the current page, moved together with currentPage: page 1 is
     * offset 0, page 3 is offset 16.
     */
    private int currentIndex = 0;
    private int currentPage = 1;
    private final View next;
    private final TextView current;
    private final View previous;
    private LinearCategoryView categoryView;
    private MenuView menuView;
    private GridView libraryGridView;
    private GridView annotationsView;
    private EventListener<Integer> pageSelectListener;
    private AnnotationAdapter annotationAdapter;
    /**
     * Created in setViewFactory and used only to handle journals the user removes.
     */
    private MyLibraryAdapter myAdapter;

    /**
     * Puts a shelf background behind each grid cell the base adapter builds.
     */
    public class ShelfAdapter extends JournalAdapter {
        public ShelfAdapter(final Context context, JournalViewFactory journalViewFactory) {
            super(context, journalViewFactory);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final View view = super.getView(position, convertView, parent);
            // The screen size class is taken from the configuration by masking screenLayout.
            int size = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
            boolean large = size == Configuration.SCREENLAYOUT_SIZE_LARGE;

            if (large) {
                view.setBackgroundResource(R.drawable.shelf_3);
            } else {
                // On large screens every cell gets shelf_3; elsewhere backgrounds alternate, so
                // position 4 gets shelf_1 and position 5 gets shelf_2.
                view.setBackgroundResource((position % 2) == 0 ? R.drawable.shelf_1 : R.drawable.shelf_2);
            }

            return view;
        }
    }

    public LibraryFragmentView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Inflating with attachToRoot true makes the layout's views children of this view, which
        // is what lets the findViewById calls below find them.
        LayoutInflater.from(context).inflate(R.layout.categorized_library_fragment, this, true);
        menuView = (MenuView) this.findViewById(R.id.menu);
        categoryView = (LinearCategoryView) this.findViewById(R.id.categories);
        libraryGridView = (GridView) this.findViewById(R.id.library);
        annotationsView = (GridView) this.findViewById(R.id.annotations);

        next = findViewById(R.id.next);
        current = (TextView) findViewById(R.id.current);
        previous = findViewById(R.id.previous);

        next.setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        nextPage();
                    }
                }
        );

        previous.setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        previousPage();
                    }
                }
        );

        findViewById(R.id.help).setOnClickListener(
                new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        final Intent i = new Intent(getContext(), HelpActivity.class);
                        // A view's context need not be an Activity, and starting an activity from
                        // such a context requires FLAG_ACTIVITY_NEW_TASK.
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        i.putExtra("config_xml_url", "https://config.example/richReader/getAdsXml?publicationId=1&device=ANDROID&version=1.0");
                        i.putExtra("advertise_id", "advertisement_content_about");
                        getContext().startActivity(i);
                    }

                }
        );

    }

    /**
     * Moves forward eight items and one page, for example from page 1 at offset 0 to page 2 at
     * offset 8, then reports the new page.
     */
    private void nextPage() {
        currentIndex += 8;
        currentPage++;

        notifySelection();
    }

    private void previousPage() {
        // On the first page, at offset 0, the click does nothing and no page event fires.
        if (currentIndex != 0 && currentPage != 1) {
            currentIndex -= 8;
            currentPage--;

            notifySelection();
        }
    }

    private void notifySelection() {
        // The listener receives the page number, from 1. It must be set through
        // setPageSelectionListener before the paging buttons are used.
        pageSelectListener.reactTo(currentPage);
        current.setText(String.valueOf(currentPage));
    }

    /**
     * Stores the total and refreshes the label; the page stays the same and the listener is not
     * called.
     */
    public void setTotalItems(int size) {
        this.total = size;

        current.setText(String.valueOf(currentPage));
    }

    public void setPageSelectionListener(EventListener<Integer> pageSelection) {
        this.pageSelectListener = pageSelection;
    }

    /**
     * Returns to the first page without calling the page listener.
     */
    public void reset() {
        currentIndex = 0;
        currentPage = 1;
        current.setText("1");
    }

    public void setOnItemClickListener(Observer observer) {
        categoryView.setOnItemClickListener(observer);
    }

    /**
     * Creates all three adapters: the shelf adapter attached to the grid, the removal adapter
     * bound to the publisher id from ShelfSpec, and the annotations adapter built from params.
     */
    public void setViewFactory(JournalViewFactory journalViewFactory, AbstractCategorizedNewstandActivity activity, Pair<String, String> ...params) {
        libraryGridView.setAdapter(libraryAdapter = new ShelfAdapter(activity, journalViewFactory));
        myAdapter = new MyLibraryAdapter(activity, journalViewFactory, ShelfSpec.get().publisherId());
        annotationsView.setAdapter(annotationAdapter = new AnnotationAdapter(activity, params));
    }
    
    public void addAdapterObserver(Observer observer) {
        libraryAdapter.addObserver(observer);
    }
    
    public void setPublication(Publication publication) {
        // Switches back from annotations: shelf grid shown, annotations hidden, paging controls
        // shown.
        libraryGridView.setVisibility(View.VISIBLE);
        annotationsView.setVisibility(View.GONE);
       
        next.setVisibility(View.VISIBLE);
        current.setVisibility(View.VISIBLE);
        previous.setVisibility(View.VISIBLE);
       
        libraryGridView.invalidate();
        // The adapter is cleared before adding, so the grid shows only this publication's
        // journals; a null list leaves an empty shelf and logs a warning.
        libraryAdapter.clear();

        List<Journal> allJournals = publication.allJournals();

        if (allJournals == null) {
            LogU.w(TAG, "allJournals() of publication returned null, showing nothing");
            allJournals = new ArrayList<Journal>();
        }
        libraryAdapter.addAll(allJournals);

        libraryAdapter.notifyDataSetChanged();
    }

    /**
     * Works like setPublication, but hides the paging controls and takes its journals from
     * Publisher.newInstance().allMyJournals() rather than from publication.
     */
    public void setMyPublications(Publication publication) {
        libraryGridView.setVisibility(View.VISIBLE);
        annotationsView.setVisibility(View.GONE);
       
        next.setVisibility(View.GONE);
        current.setVisibility(View.GONE);
        previous.setVisibility(View.GONE);
       
        libraryGridView.invalidate();
        libraryAdapter.clear();

        List<Journal> allJournals = Publisher.newInstance().allMyJournals();

        if (allJournals == null) {
            LogU.w(TAG, "allJournals() of publication returned null, showing nothing");
            allJournals = new ArrayList<Journal>();
        }
        libraryAdapter.addAll(allJournals);

        libraryAdapter.notifyDataSetChanged();
    }

    public void setRoot(Category category) {
        categoryView.setRoot(category);
    }

    public JournalAdapter adapter() {
        return libraryAdapter;
    }

    public MenuView getMenuView() {
        return menuView;
    }

    public LinearLayout getSideBar() {
        // Looked up on each call rather than kept in a field.
        return (LinearLayout) this.findViewById(R.id.side_bar);
    }

    public void stopLoadingJournals() {
        adapter().stopLoadingJournals();
    }

    /**
     * Hides the shelf grid and replaces the annotation list with anns; the paging controls keep
     * whatever visibility they had.
     */
    public void showAnnotations(List<PageAnnotation> anns) {
        libraryGridView.setVisibility(View.GONE);
        annotationsView.setVisibility(View.VISIBLE);
        annotationsView.invalidate();
        annotationAdapter.clear();
        annotationAdapter.addAll(anns);
        annotationAdapter.notifyDataSetChanged();
    }

    public void journalRemovedByUser(Journal journal) {
        myAdapter.journalRemovedByUser(journal);
    }

    /**
     * Expanding and collapsing are handled by the annotations adapter.
     */
    public void expand() {
        annotationAdapter.expand();
    }

    public void collapse() {
        annotationAdapter.collapse();

    }

    /**
     * Shelf adapter that removes a journal from the publisher's store and from its own list, then
     * tells its observers.
     */
    class MyLibraryAdapter extends JournalAdapter {

        private final Publisher publisher;
        private final Context context;

        public MyLibraryAdapter(Context context, JournalViewFactory factory, long publisherId) {
            super(context, factory);
            this.context = context;
            this.publisher = Publisher.newInstance(publisherId);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            JournalView jV = (JournalView)super.getView(position, convertView, parent);
           return (View) jV;
        }
        
        @Override
        public Journal getItem(int position) {
            Log.v("DEBUGX", "getItem");
            Journal journal_return = null;
            // A position past the end returns null instead of throwing: with five journals,
            // position 5 gives null.
            if (position >= data.size()){
                journal_return = null;
            } else {
                journal_return = data.get(position);
                Log.v("DEBUGX", position + " id");
            }
           return journal_return;
        }
        
        @Override
        public int getCount() {
            // The count is always data.size(); an empty list gives 0 by either branch.
            int count = 0;
            
            if ( data.size() == 0){
                count = 0;
            } else {
                Log.v("GETCOUNT", "colunas " + data.size());
                count = data.size();
            }
            return count;
        }

        /**
         * The journal leaves the publisher first, then this adapter, and only then is the event
         * sent, so observers see a list without it; the event carries the journal under
         * "journal_key".
         */
        public void journalRemovedByUser(Journal journal) {
            publisher.remove(journal);
            remove(journal);
            Event e = new Event("event_name", Constants.JOURNAL_REMOVED_EVENT_NAME);
            e.put("journal_key", journal);
            notify(e);
        }
    }

    /**
     * Callback that receives a page position.
     */
    public interface SelectionListener {
        void pageSelected(int position);
    }

}
