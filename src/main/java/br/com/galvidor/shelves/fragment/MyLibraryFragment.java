/*
 * Shows the journals a publisher reports for the user's library in a GridView, each cover with a
 * delete button. The fragment retains its instance, and on each onCreateView it rebuilds the
 * adapter for the current activity, picks one or two columns and starts LoadPublication, which
 * appends the fetched journals to the adapter. A delete button sends a removal request to the
 * activity as an event; journalRemovedByUser then removes the journal from the publisher and the
 * grid and notifies the observers.
 */
package br.com.galvidor.shelves.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import br.com.galvidor.commons.concurrent.AsyncTask;
import br.com.galvidor.commons.device.ScreenInfo;
import br.com.galvidor.commons.io.NetworkException;
import br.com.galvidor.commons.util.ApplicationException;
import br.com.galvidor.commons.util.Event;
import br.com.galvidor.commons.util.Observer;
import br.com.galvidor.shelves.R;
import br.com.galvidor.shelves.activity.AbstractDefaultNewsstandActivity;
import br.com.galvidor.shelves.application.Constants;
import br.com.galvidor.shelves.application.ShelfSpec;
import br.com.galvidor.shelves.content.Journal;
import br.com.galvidor.shelves.content.JournalAdapter;
import br.com.galvidor.shelves.content.integrator.Publisher;
import br.com.galvidor.shelves.integrator.JournalView;
import br.com.galvidor.shelves.integrator.JournalViewFactory;
import br.com.galvidor.shelves.view.DefaultCoverView;

import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * A fragment that lists the journals of the user's library in a grid.
 *
 */
@SuppressLint("ValidFragment")
public class MyLibraryFragment extends Fragment {
    public static final String KEY = "my_library_fragment_key";
    public static final String TAG = "MyLibraryActivity";

    private static final String PUBLISHER_ID_KEY = "publisher_id_key";

    /**
     * Static and single-threaded, so loads from all instances run one at a time.
     */
    private static final Executor PUBLICATION_LOADER = Executors.newSingleThreadExecutor();

    private MyLibraryAdapter adapter;

    private GridView view;
    /**
     * Set in onCreateView and read by getCount for padding; it is either 1 or 2.
     */
    private int numColumns;

    /**
     * Constructor used on recreate the fragment.
     */
    public MyLibraryFragment() {}

    /**
     * The id is kept in the arguments bundle, which survives recreation through the no-argument
     * constructor.
     */
    public MyLibraryFragment(long publisherId) {
        Bundle args = new Bundle();
        args.putLong(PUBLISHER_ID_KEY, publisherId);
        setArguments(args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The host must be an AbstractDefaultNewsstandActivity, which supplies the view factory
        // for this publisher.
        adapter = new MyLibraryAdapter(getActivity(), (((AbstractDefaultNewsstandActivity) getActivity()).viewFactory(publisherId())),publisherId());
    }

    public long publisherId() {
        // Without arguments the id falls back to 0.
        return getArguments() == null ? 0 : getArguments().getLong(PUBLISHER_ID_KEY);
    }

    // Creating Views
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A retained instance is not recreated on configuration change, so the adapter is rebuilt
        // here for the current activity.
        setRetainInstance(true);
        // Observers of the previous adapter are dropped before that adapter is replaced.
        if (adapter != null) adapter.clearObservers();
        adapter = new MyLibraryAdapter(getActivity(), (((AbstractDefaultNewsstandActivity) getActivity()).viewFactory(publisherId())),publisherId());
        view = (GridView) inflater.inflate(R.layout.shelf, null);
        view.setAdapter(adapter);
        view.setBackgroundResource(ShelfSpec.get().getShelfBackgroundResource());

        if (ScreenInfo.isPortrait()) {}
        // the item count is padded to a multiple of the column count; large portrait screens show a single column
        numColumns = ScreenInfo.isLarge() && ScreenInfo.isPortrait() ? 1 : 2;
        if (ScreenInfo.isLarge() && ScreenInfo.isPortrait()) view.setNumColumns(1);

        // A new load runs with each view creation and fills the adapter that was just set.
        new LoadPublication(publisherId()).executeOnExecutor(PUBLICATION_LOADER);

        return view;
    }

    public void journalRemovedByUser(Journal journal) {
        adapter.journalRemovedByUser(journal);
    }

    @Override
    public void onDestroy() {
        destroy();
        super.onDestroy();
    }

    /**
     * Called from onDestroy, so the adapter must still exist at that point; observers are cleared
     * and the list refreshed before the references are dropped.
     */
    public void destroy() {
        adapter.clearObservers();
        adapter.notifyDataSetChanged();
        adapter = null;
        view = null;
    }

    private class LoadPublication extends AsyncTask<Void, Void, List<Journal>> {
        private final long publisherId;

        public LoadPublication(long publisherId) {
            this.publisherId = publisherId;
        }

        @Override
        protected List<Journal> doInBackground(Void... params) {
            try {
                return Publisher.newInstance(publisherId).allMyJournals();
            } catch (ApplicationException e) {
            } catch (NetworkException e) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(List<Journal> result) {
            // Results are discarded once the fragment is detached, or when the load failed.
            if (getActivity() != null && result != null) adapter.addAll(result);
        }
    }

    class MyLibraryAdapter extends JournalAdapter {
        private final Context context;
        private final Publisher publisher;

        public MyLibraryAdapter(Context context, JournalViewFactory factory, long publisherId) {
            super(context, factory);
            this.context = context;
            this.publisher = Publisher.newInstance(publisherId);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final JournalView view = (JournalView) super.getView(position, convertView, parent);
            DefaultCoverView cover = view.cover();
            // Only covers that hold a journal get the delete button.
            if (cover.journal() != null) {

                cover.setSelectedThumbnailLayer(new BitmapDrawable());

                cover.buyViewWillBeHandledByProgrammer();
                cover.buyView().setText("Deletar");
                cover.buyView().setBackgroundResource(R.drawable.dpbutton);

                cover.buyView().setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The click only asks the context, which must implement Observer, to
                        // handle the removal; journalRemovedByUser does the removal itself.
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
            // Padding positions beyond the data return null.
            if (id >= data.size()) return null;
            return data.get(id);
        }

        @Override
        public int getCount() {
            // Returning early when there is no data also avoids taking a remainder by numColumns
            // before onCreateView has set it.
            if (data.size() == 0) return 0;
            // With 2 columns, 5 journals leave a remainder of 1, so 1 cell is missing and the
            // count becomes 6. With 4 journals, 2 are missing, which equals numColumns, so there
            // is no padding and the count stays 4.
            int columnsMissing = numColumns - (data.size() % numColumns);
            return data.size() + (columnsMissing == numColumns ? 0 : columnsMissing);
        }

        /**
         * Removes the journal from the publisher's store, then from the grid, and then tells
         * observers with a JOURNAL_REMOVED event.
         */
        public void journalRemovedByUser(Journal removed) {
            publisher.remove(removed);
            super.remove(removed);
            Event event = new Event("event_name", Constants.JOURNAL_REMOVED_EVENT_NAME);
            event.put("journal_key", removed);
            notify(event);
        }
    }
}
