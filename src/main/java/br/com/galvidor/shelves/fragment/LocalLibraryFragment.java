/*
 * Shows the journals a publisher reports as being in the user's library as a shelf of table rows,
 * filtered by the period category and search text held in ShelfSpec. onCreate either reads back or
 * records the loaded flag and view factory in the hosting activity's state map, under keys built
 * from the publisher id, and then creates the adapter. onCreateView builds the empty scrolling
 * frame and starts a load. LoadPublication fetches the journals on a background executor, filters
 * them, fills the adapter and calls makeShelf to lay out the covers. The delete buttons send
 * removal requests to the activity as events, and journalRemovedByUser carries them out.
 */
package br.com.galvidor.shelves.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import br.com.galvidor.commons.activity.LoadingActivity;
import br.com.galvidor.commons.concurrent.AsyncTask;
import br.com.galvidor.commons.io.NetworkException;
import br.com.galvidor.commons.net.ContentGrabber;
import br.com.galvidor.commons.util.ApplicationException;
import br.com.galvidor.commons.util.Event;
import br.com.galvidor.commons.util.Observer;
import br.com.galvidor.reader.application.ReaderSpec;
import br.com.galvidor.shelves.R;
import br.com.galvidor.shelves.activity.AbstractDefaultNewsstandActivity;
import br.com.galvidor.shelves.activity.AbstractNewsstandActivity;
import br.com.galvidor.shelves.application.Constants;
import br.com.galvidor.shelves.application.ShelfSpec;
import br.com.galvidor.shelves.content.Journal;
import br.com.galvidor.shelves.content.JournalAdapter;
import br.com.galvidor.shelves.content.integrator.Publisher;
import br.com.galvidor.shelves.integrator.JournalView;
import br.com.galvidor.shelves.integrator.JournalViewFactory;
import br.com.galvidor.shelves.view.DefaultCoverView;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.text.Normalizer;
import java.text.Normalizer.Form;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * A fragment that lists the journals of the user's library on a shelf.
 *
 */
@SuppressLint("ValidFragment")
public class LocalLibraryFragment extends Fragment {
    public static final String KEY = "download_library_fragment_key";
    public static final String TAG = "DownloadLibraryActivity";
    /**
     * Names for state-map entries; key(String) adds the "down" prefix and the publisher id to each
     * of them.
     */
    private static final String PUBLICATIONS_LOADED_KEY = "publications_loaded_key";
    private static final String PUBLISHER_ID_KEY = "publisher_id_key";

    /**
     * Static and single-threaded, so loads started by any instance of this fragment run one after
     * another, never at the same time.
     */
    private static final Executor PUBLICATION_LOADER = Executors.newSingleThreadExecutor();
    /**
     * Runs the shelf-logo downloads one task at a time across all instances.
     */
    private static Executor animExecutor = Executors.newSingleThreadExecutor();

    private MyLibraryAdapter adapter;
    private TextView categoryName;

    /**
     * The container given to onCreateView. makeShelf takes its context to build every view, so
     * makeShelf needs onCreateView to have run first.
     */
    private ViewGroup libraryView;
    /**
     * Holds the shelf. destroy sets it to null, and a load that finishes after that then ends
     * without building anything.
     */
    private ScrollView view;
    private LinearLayout thisView;
    private JournalViewFactory viewFactory;
    /**
     * Becomes true once a load has filled the adapter. It is mirrored into the activity state map
     * so that a later instance can read it back.
     */
    private boolean loaded;

    /**
     * Constructor used on recreate the fragment.
     */
    public LocalLibraryFragment() {}

    public void setAdapter(MyLibraryAdapter adapter) {
        this.adapter = adapter;
    }

    /**
     * The publisher id goes into the arguments bundle, so publisherId() can still read it after
     * the system recreates the fragment through the no-argument constructor. The view factory
     * lives only in the field; after recreation it comes back from the state map or from the
     * activity.
     */
    public LocalLibraryFragment(long publisherId, JournalViewFactory viewFactory) {
        this.viewFactory = viewFactory;
        Bundle args = new Bundle();
        args.putLong(PUBLISHER_ID_KEY, publisherId);
        setArguments(args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getActivity() != null) {
            Map<String, Object> state = ((AbstractNewsstandActivity) getActivity()).activityState();
            // The presence of key() means an earlier instance for this publisher already recorded
            // its state, so the flag and factory are read back; otherwise the current values are
            // written. Example for publisher id 7: key() is "downdownload_library_fragment_key7"
            // and the flag is stored under "downpublications_loaded_key7".
            if (state.containsKey(key())) {
                // The unboxing requires a Boolean under this key whenever key() is present; the
                // else branch and saveState always write the two entries together.
                loaded = (Boolean) state.get(key(PUBLICATIONS_LOADED_KEY));
                viewFactory = (JournalViewFactory) state.get(key("journal_view_factory_key"));
            } else {
                state.put(key(), true);
                state.put(key(PUBLICATIONS_LOADED_KEY), loaded);
                state.put(key("journal_view_factory_key"), viewFactory);
            }
            // Neither the constructor nor the state map supplied a factory, so the activity builds
            // one for this publisher, and it is stored for later instances.
            if (viewFactory == null) {
                viewFactory = ((AbstractDefaultNewsstandActivity) getActivity()).viewFactory(getArguments().getLong(PUBLISHER_ID_KEY));
                state.put(key("journal_view_factory_key"), viewFactory);
            }
            adapter = new MyLibraryAdapter(getActivity(), viewFactory, getArguments().getLong(PUBLISHER_ID_KEY));
            // setAdapterObserver can only attach to an adapter that already exists, so an observer
            // set earlier is attached here.
            if (libraryObserver != null) adapter.addObserver(libraryObserver);
        }
    }

    // Creating Views
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        libraryView=container;
        thisView = new LinearLayout(getActivity());
        thisView.setBackgroundResource(ShelfSpec.get().getShelfBackgroundResource());
        // Setting a color replaces the shelf resource set just above as the layout's background.
        thisView.setBackgroundColor(Color.parseColor("#3c3b37"));
        thisView.setOrientation(LinearLayout.VERTICAL);


        view = new ScrollView(libraryView.getContext());

        categoryName = new TextView(getActivity());
        LinearLayout.LayoutParams par = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        par.setMargins(0, 20, 0, 20);
        categoryName.setLayoutParams(par);
        categoryName.setTextSize(25);
        categoryName.setGravity(Gravity.CENTER);

        categoryName.setTextColor(Color.parseColor("#996633"));
        categoryName.setText(CategorySelectPopup.categoryName);

        // destroy clears the adapter in onDestroyView, so a view rebuilt later, or one created
        // while onCreate had no activity, needs a new adapter here.
        if (adapter == null && getActivity() != null) {
            adapter = new MyLibraryAdapter(getActivity(), viewFactory, publisherId());
            if (libraryObserver != null) adapter.addObserver(libraryObserver);
        }
        // Every new view starts a fresh load; its result builds the shelf into view when it
        // arrives.
        load();

        LinearLayout.LayoutParams par2 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        view.setLayoutParams(par2);
        thisView.addView(view);
        return thisView;
    }

    public int getNumberOfColumns() {
        return ShelfSpec.get().getNumberColumns();
    }

    ScrollView contentScroll;
    TableRow rowLogo;
    Button btn;

    /**
     * Places the adapter's items into a TableLayout inside a new ScrollView, which becomes the
     * only child of view. It must run on the UI thread after the adapter is filled, and only once
     * per view, because a ScrollView accepts a single child.
     */
    public void makeShelf() {
        contentScroll = new ScrollView(libraryView.getContext());

        // The logo download starts only when ShelfSpec holds a non-empty logo address.
        if((ShelfSpec.get().shelfLogo!=null)){
            if(!ShelfSpec.get().shelfLogo.equals(""))
                new DownloadImageTask().executeOnExecutor(animExecutor);
        }

        LinearLayout.LayoutParams par2 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        contentScroll.setLayoutParams(par2);

        TableLayout tlayout = new TableLayout(libraryView.getContext());
        TableLayout.LayoutParams paramsU = new TableLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        tlayout.setLayoutParams(paramsU);
        tlayout.setBackgroundColor(Color.TRANSPARENT);

        contentScroll.addView(tlayout);
        view.addView(contentScroll);

        // The first table row is reserved for the logo, above the journal rows.
        rowLogo = new TableRow(libraryView.getContext());
        rowLogo.setBackgroundColor(Color.TRANSPARENT);
        rowLogo.setGravity(Gravity.CENTER_HORIZONTAL);

        tlayout.addView(rowLogo);
        int columns= getNumberOfColumns();
        // The row count is the item count divided by the column count, rounded up. For example, 5
        // journals in 2 columns give ceil(2.5) = 3 rows, and the last row holds one cover.
        for(int i = 0; i<Math.ceil((double)adapter.getCount()/columns); i++){

            TableRow row = new TableRow(libraryView.getContext());
            row.setBackgroundColor(Color.TRANSPARENT);
            row.setGravity(Gravity.CENTER_HORIZONTAL);

            TableRow.LayoutParams params = new TableRow.LayoutParams();
            // Each cover gets an equal share of the row width, 0.5 of it with 2 columns.
            params.weight=1.0f/(float)columns;

            for(int j = 0; j<columns; j++){
                int index = j+(i*columns);
                // Leaves out the empty cells of a short last row. With 5 items and 2 columns,
                // index 5 in the third row is past the last index, 4.
                if(index<=adapter.getCount()-1){
                    // With no convertView to reuse, the adapter builds a new cover view for every
                    // cell.
                    View mag = adapter.getView(index, null, null);
                    row.addView(mag, params);
                    row.setBackgroundResource(ShelfSpec.get().getShelfSeparatorResource());
                }
            }

            tlayout.addView(row, new TableLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }

        TableRow row = new TableRow(libraryView.getContext());
        row.setBackgroundColor(Color.TRANSPARENT);
        row.setGravity(Gravity.CENTER_HORIZONTAL);

        btn = new Button(libraryView.getContext());

        // The click advances the page number in ShelfSpec and then calls showDefaultLibrary on the
        // hosting activity through reflection. getDeclaredMethod finds only methods declared on
        // that class itself, and a context of another type makes the cast throw; any such failure
        // is only printed.
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    ShelfSpec.get().setPageNumber(ShelfSpec.get().getPageNumber()+1);
                    Class<?> act = Class.forName("br.com.galvidor.shelves.activity.AbstractDefaultNewsstandActivity");
                    Object actObject = act.cast(libraryView.getContext());
                    Method method = act.getDeclaredMethod("showDefaultLibrary");

                    method.invoke(actObject);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Each call queues a new LoadPublication on the shared executor.
     */
    public void load() {
        new LoadPublication(publisherId()).executeOnExecutor(PUBLICATION_LOADER);
    }

    /**
     * Reads the id from the arguments, so the arguments must have been set by the publisher-id
     * constructor or restored by the system.
     */
    public long publisherId() {
        return getArguments().getLong(PUBLISHER_ID_KEY);
    }

    public JournalAdapter adapter() {
        return adapter;
    }

    /**
     * Writes the same entries that onCreate reads back, and also the publisher id under a key that
     * has no id suffix.
     */
    public void saveState(Map<String, Object> activityState) {
        activityState.put(key(), true);
        activityState.put(key(PUBLICATIONS_LOADED_KEY), loaded);
        activityState.put(key("journal_view_factory_key"), viewFactory);
        activityState.put(my(PUBLISHER_ID_KEY), publisherId());
    }

    /**
     * Marker key for this publisher's saved state: "down" + KEY + id.
     */
    private String key() {
        return my(key(publisherId()));
    }

    private String my(String key) {
        return "down" + key;
    }

    /**
     * Per-publisher key for a named entry: "down" + name + id.
     */
    private String key(String key) {
        return my(key) + publisherId();
    }

    private static String key(long pubId) {
        return LocalLibraryFragment.KEY + pubId;
    }

    private Observer libraryObserver;

    /**
     * Attaches the observer at once if the adapter exists; otherwise onCreate or onCreateView
     * attaches it when the adapter is made.
     */
    public void setAdapterObserver(Observer libraryObserver) {
        this.libraryObserver = libraryObserver;
        if (adapter != null) adapter.addObserver(libraryObserver);
    }

    /**
     * Needs a live adapter, so it works only between adapter creation and destroy.
     */
    public void journalRemovedByUser(Journal journal) {
        adapter.journalRemovedByUser(journal);
    }

    @Override
    public void onDestroyView() {
        destroy();
        super.onDestroyView();
    }

    /**
     * Observers are detached and the list refreshed before the adapter is dropped. Clearing view
     * and contentScroll makes a load still running stop at the null check in onPostExecute.
     */
    public void destroy() {
        if (adapter != null) {
            adapter.clearObservers();
            adapter.notifyDataSetChanged();
        }
        adapter = null;
        view = null;
        contentScroll = null;
    }

    /**
     * Fetches the publisher's library off the UI thread while a loading screen is shown, then
     * filters the result and shows it as a shelf.
     */
    private class LoadPublication extends AsyncTask<Void, Void, List<Journal>> {
        private final long publisherId;

        public LoadPublication(long publisherId) {
            this.publisherId = publisherId;
        }

        @Override
        protected void onPreExecute() {
            LoadingActivity.openFor(getActivity());
        }

        @Override
        protected List<Journal> doInBackground(Void... params) {
            try {
                // Application and network failures are swallowed and give null, which
                // onPostExecute treats as nothing to show.
                return Publisher.newInstance(publisherId).allMyJournals();
            } catch (ApplicationException e) {
            } catch (NetworkException e) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(List<Journal> result) {
            // A shelf already built for this view only needs the loading screen closed; building
            // it again would add a second child to view.
            if(contentScroll!=null)
                LoadingActivity.closeFrom(getActivity());
            else if(LocalLibraryFragment.this.getActivity()!=null){
                LoadingActivity.closeFrom(getActivity());
                // The view was torn down during the load, so there is nothing to fill.
                if (adapter == null || view == null) return;

                Log.v("DEBUG", "size "+adapter.getCount());
                if (result != null){
                    List<Journal> journals = new ArrayList<Journal>(result);

                    // matches journal with category
                    if (ShelfSpec.get().period!=null) {
                        // Journals outside the selected period category are dropped; when no
                        // period is set, all of them are kept.
                        Iterator<Journal> it = journals.iterator();
                        while (it.hasNext()) {
                            if (!it.next().containsCategory(ShelfSpec.get().period))
                                it.remove();

                        }
                    }

                    if (ShelfSpec.get().search!=null) {
                        Iterator<Journal> it = journals.iterator();
                        while (it.hasNext()) {
                            // Titles are compared without accents: NFD separates letters from
                            // their marks, and the non-ASCII marks are stripped, so "Café" becomes
                            // "cafe" after lowercasing. The search text is used unchanged, so only
                            // a lowercase term without accents can match.
                            String compareTitle = Normalizer.normalize(it.next().title(), Form.NFD);
                            compareTitle = compareTitle.replaceAll("[^\\p{ASCII}]", "");
                            if (!compareTitle.toLowerCase().contains(ShelfSpec.get().search))
                                it.remove();
                        }
                    }

                    Log.v("DEBUG", result.size()+" size "+adapter.getCount());

                    // Appends the filtered journals to whatever the adapter already holds.
                    adapter.addAll(journals);

                    Log.v("DEBUG", result.size()+" size "+adapter.getCount());

                    // The flag is set before makeShelf and is then copied into the activity state,
                    // so a later instance sees that the load happened.
                    loaded = true;
                    makeShelf();
                    ((AbstractNewsstandActivity) getActivity()).activityState().put(key(PUBLICATIONS_LOADED_KEY), loaded);
                }
            }

        }
    }

    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {

        private InputStream stream;
        private Bitmap bmp;

        protected void onPreExecute() {
            Log.v("DEBUG", "iumahar");
        }

        protected Bitmap doInBackground(String... urls) {
            try {
                // Fetches the logo address with the reader's request header; the finally block
                // closes the stream whether or not decoding succeeded.
                this.stream = new ContentGrabber().grab(ShelfSpec.get().shelfLogo, ReaderSpec.get().headerToRequestSunflower());
                this.bmp = BitmapFactory.decodeStream(this.stream);
            } catch (InterruptedException e) {
                e.printStackTrace();
            } finally {
                if (this.stream != null) {
                    try {
                        this.stream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return null;
        }

        protected void onPostExecute(Bitmap result) {
            Button logo = new Button(libraryView.getContext());
        }
    }

    /**
     * Adapter that turns each cover's buy button into a delete button and removes journals from
     * both the publisher's store and its own list.
     */
    class MyLibraryAdapter extends JournalAdapter {
        private final Context context;
        private final Publisher publisher;

        public MyLibraryAdapter(Context context, JournalViewFactory factory, long publisherId) {
            super(context, factory);
            this.context = context;
            publisher = Publisher.newInstance(publisherId);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // The base adapter builds the view; the cast requires the view factory to produce
            // JournalView objects that are also Views.
            final JournalView view = (JournalView) super.getView(position, convertView, parent);
            DefaultCoverView cover = view.cover();
            // Only covers that hold a journal get the delete button.
            if (cover.journal() != null) {
                cover.setSelectedThumbnailLayer(new BitmapDrawable());
                cover.buyViewWillBeHandledByProgrammer();
                cover.buyView().setVisibility(View.VISIBLE);
                cover.buyView().setText(R.string.bt_deletar);
                cover.buyView().setBackgroundResource(ShelfSpec.get().delBtnBg());
                cover.buyView().setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Nothing is removed here. The click sends an ask_remove_journal event to
                        // the context, which must implement Observer, and removal happens only
                        // through journalRemovedByUser.
                        Event event = new Event("event_name", "ask_remove_journal");
                        event.put("journal_key", view.journal());
                        ((Observer) context).reactTo(event);
                    }
                });
            }
            return (View) view;
        }

        @Override
        public Journal getItem(int id) {
            Log.v("DEBUGX", "getItem");
            // Positions past the loaded data return null instead of throwing.
            if (id >= data.size()) return null;
            Journal j = data.get(id);
            Log.v("DEBUGX", id+" id");
            return j;
        }

        @Override
        public int getCount() {

            if (data.size() == 0) return 0;
            Log.v("GETCOUNT", "colunas "+data.size());
            return data.size();
        }

        public void journalRemovedByUser(Journal removed) {
            // The journal is removed from the publisher first, then from the list shown, and then
            // observers receive a JOURNAL_REMOVED event that carries it.
            publisher.remove(removed);
            super.remove(removed);
            Event event = new Event("event_name", Constants.JOURNAL_REMOVED_EVENT_NAME);
            event.put("journal_key", removed);
            notify(event);
        }
    }
}
