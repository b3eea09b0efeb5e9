/*
 * Shows one publisher's catalog as a shelf-styled grid and loads it in the background. onCreate
 * looks up or registers this fragment's entries in the hosting activity's state map (a marker, the
 * loaded flag and the view factory) and builds a ShelfAdapter around a JournalAdapter.
 * onCreateView builds the layout around the inflated grid, starts the logo download and calls
 * load. LoadPublication fetches the publication on a shared single-thread executor; back on the
 * main thread it empties the grid, filters by the spec's period and search, adds the result, and
 * falls back to cached journals when nothing arrived. destroy empties and drops the adapter, so a
 * load that finishes later adds nothing.
 */
package br.com.galvidor.shelves.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.galvidor.commons.activity.LoadingActivity;
import br.com.galvidor.commons.concurrent.AsyncTask;
import br.com.galvidor.commons.device.ConnectivityInfo;
import br.com.galvidor.commons.io.NetworkException;
import br.com.galvidor.commons.log.LogU;
import br.com.galvidor.commons.net.ContentGrabber;
import br.com.galvidor.commons.util.ApplicationException;
import br.com.galvidor.commons.util.Event;
import br.com.galvidor.commons.util.Observable;
import br.com.galvidor.commons.util.Observer;
import br.com.galvidor.commons.view.util.LayoutParamsFactory;
import br.com.galvidor.reader.application.ReaderSpec;
import br.com.galvidor.shelves.R;
import br.com.galvidor.shelves.activity.AbstractNewsstandActivity;
import br.com.galvidor.shelves.application.Constants;
import br.com.galvidor.shelves.application.ShelfSpec;
import br.com.galvidor.shelves.content.Journal;
import br.com.galvidor.shelves.content.JournalAdapter;
import br.com.galvidor.shelves.content.Publication;
import br.com.galvidor.shelves.content.integrator.Publisher;
import br.com.galvidor.shelves.integrator.JournalViewFactory;

import java.io.IOException;
import java.io.InputStream;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

@SuppressLint("ValidFragment")
public class DownloadLibraryFragment extends Fragment {
	/**
	 * Prefix of the per-publisher marker key: key() turns publisher 7 into
	 * "downdownload_library_fragment_key7".
	 */
	public static final String KEY = "download_library_fragment_key";
	public static final String PUBLISHER_ID_KEY = "publisher_id_key";
	public static final String PUBLICATIONS_LOADED_KEY = "publications_loaded_key";
	
	public static final String TAG = "DownloadLibraryActivity";
	/**
	 * Static and single-threaded, so publication loads from every instance run one at a time in
	 * submission order. The logo downloads use animExecutor and do not queue behind them.
	 */
	public static final Executor PUBLICATION_LOADER = Executors.newSingleThreadExecutor();
	private static Executor animExecutor = Executors.newSingleThreadExecutor();
	
	public GridView libraryGridView;
	public LinearLayout thisView;
	public TextView categoryName;
	
	private JournalViewFactory viewFactory;
	public Observer libraryObserver;
	public ImageView rowLogo;
	public ShelfAdapter adapter;
	public MyLibraryAdapter myLibraryAdapter;

	/**
	 * Becomes true after the first publication is shown. It is passed negated to
	 * availablePublication and kept in the activity state, so a recreated fragment reads it back.
	 */
	public boolean loaded;
	/**
	 * Chooses the paged availablePublication call in LoadPublication; the task's page is 0 when it
	 * was built by load().
	 */
	protected boolean loadPublicationUsePagination = false;
	public boolean showDownloadEditionListMask = true;
	
	public GridView getLibraryGridView(){
		return this.libraryGridView;
	}
	
	public void setLibraryGridView(GridView view){
		this.libraryGridView = view;
	}
	
	public LinearLayout getThisView(){
		return this.thisView;
	}
	
	public void setThisView(LinearLayout linearLayout){
		this.thisView = linearLayout;
	}
	
	public JournalViewFactory getJournalViewFactory() {
		return this.viewFactory;
	}
	
	public Observer getLibraryObserver(){
		return this.libraryObserver;
	}
	
	public DownloadLibraryFragment() {
	}
	
	/**
	 * The publisher id goes into the arguments so it survives recreation; the view factory does
	 * not, which is why onCreate can rebuild it from the activity.
	 */
	public DownloadLibraryFragment(long publisherId, JournalViewFactory viewFactory) {
		this.viewFactory = viewFactory;
		Bundle args = new Bundle();
		args.putLong(DownloadLibraryFragment.PUBLISHER_ID_KEY, publisherId);
		setArguments(args);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		LogU.d("Activity", "Inicializando DownloadLibraryFragment");		
		if (getActivity() != null) {
			
			// Entries are namespaced by publisher id, so fragments for different publishers in one
			// activity keep separate loaded flags and factories.
			Map<String, Object> state = ((AbstractNewsstandActivity) getActivity()).activityState();
			// The marker shows that an earlier instance for this publisher registered its entries,
			// so they are restored; otherwise the current values are written for later instances.
			// The Boolean cast relies on the flag being stored next to the marker, as both
			// branches and saveState do.
			if (state.containsKey(key())) {
				loaded = (Boolean)state.get(key(PUBLICATIONS_LOADED_KEY));
				viewFactory=(JournalViewFactory)state.get(key("journal_view_factory_key"));
				
			}else{
				state.put(key(), true);
				state.put(key(PUBLICATIONS_LOADED_KEY), loaded);
				state.put(key("journal_view_factory_key"), viewFactory);
				
			}

			// Null after recreation through the no-argument constructor or when the stored factory
			// was null. The activity then builds one for this publisher, and it is saved back.
			if(viewFactory == null){
				viewFactory = ((AbstractNewsstandActivity)getActivity()).viewFactory(getArguments().getLong(PUBLISHER_ID_KEY));
				state.put(key("journal_view_factory_key"), viewFactory);
			}
			
			// The adapter is built once here; onCreateView builds it again when destroy cleared it
			// or no activity was attached at this point.
			if(adapter == null){
				adapter = new ShelfAdapter(new JournalAdapter(getActivity(),viewFactory), getNumberOfColumns());
				myLibraryAdapter = new MyLibraryAdapter(((AbstractNewsstandActivity)getActivity()),viewFactory, getArguments().getLong(PUBLISHER_ID_KEY));
			}

			// setAdapterObserver may have run before the adapter existed, so the stored observer
			// is attached now.
			if(libraryObserver != null)
				adapter.addObserver(libraryObserver);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		thisView = new LinearLayout(getActivity());
		thisView.setBackgroundResource(ShelfSpec.get().getShelfBackgroundResource());
		thisView.setBackgroundColor(Color.parseColor("#3c3b37"));
		thisView.setOrientation(LinearLayout.VERTICAL);
		rowLogo = new ImageView(getActivity());
		categoryName = new TextView(getActivity());
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.setMargins(0, 20, 0, 10);
        rowLogo.setLayoutParams(lp );
        
        LinearLayout.LayoutParams tvParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        tvParams.setMargins(0, 0, 0, 20);
        categoryName.setLayoutParams(tvParams);
        categoryName.setTextSize(25);
        categoryName.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
        categoryName.setTextColor(Color.parseColor("#996633"));
        categoryName.setText(CategorySelectPopup.categoryName);
        // Inflated with no parent, so the grid's layout params come from LayoutParamsFactory when
        // it is added.
        libraryGridView = (GridView)inflater.inflate(R.layout.shelf, null);
        thisView.addView(libraryGridView, LayoutParamsFactory.newWrapLinear(LinearLayout.VERTICAL));
        libraryGridView.setBackgroundColor(Color.TRANSPARENT);
        // Covers a view recreated after destroy nulled the adapter, or an onCreate that ran
        // without an activity.
        if(adapter == null && getActivity() != null){
        	adapter = new ShelfAdapter(new JournalAdapter(getActivity(),viewFactory), getNumberOfColumns());
        	if(libraryObserver != null)
        		adapter.addObserver(libraryObserver);
        }
        libraryGridView.setAdapter(adapter);
		// makeShelf runs before load, so the column count is set before any journal arrives.
		this.makeShelf();
		this.load();
		
        return thisView;
	}
	
	public int getNumberOfColumns(){
		return ShelfSpec.get().getNumberColumns();
	}
	
	/**
	 * The logo is fetched only when the spec names a non-empty one; the column count is changed
	 * only when it differs from the grid's current value.
	 */
	public void makeShelf(){
		if(ShelfSpec.get().shelfLogo != null && !ShelfSpec.get().shelfLogo.equals("")){
			new DownloadImageTask(rowLogo).executeOnExecutor(animExecutor);
        }
		
        
		int columns = getNumberOfColumns();
		if(libraryGridView.getNumColumns() != columns)
			libraryGridView.setNumColumns(columns);
	}
	
	public void finishedLoad(){}

	/**
	 * Loads without a page; the mask flag decides whether LoadingActivity is opened during the
	 * fetch.
	 */
	public void load() {
		new LoadPublication(publisherId(), showDownloadEditionListMask).executeOnExecutor(PUBLICATION_LOADER);
	}

	public void refreshGrid(){
		if(libraryGridView!=null){}
	}


	public void resetJournals() {
		if(adapter != null){
			adapter.clear();
		}
			
		refreshGrid();
	}

	public void addJournal(List<Journal> journals) {
		if(journals != null && adapter != null){
			adapter.addAll(journals);
			
			refreshGrid();
		}
		
	}
	
	/**
	 * Starts from the user's own journals and appends cached catalog journals, except when the
	 * spec limits an offline shelf to user content and the device is disconnected.
	 */
	public void loadInitContent(){
		if(adapter != null){
			List<Journal> conteudos = Publisher.newInstance(publisherId()).allMyJournals();
	        
	        if (!ShelfSpec.get().showOnlyUserContentInShelfIfOffline() || ConnectivityInfo.isConnected()) {
	        	LogU.d("DownloadLibraryFragment", "Conteúdo inicial = conteúdo em cache");
	        	conteudos.addAll(jounalsInCache(this.publisherId()));
	        }
	        
	        if (conteudos != null) {
				this.addJournal(conteudos);
			}
	        
		}
	}

	public void loadPublication(int page) {
		new LoadPublication(publisherId(), page, showDownloadEditionListMask).executeOnExecutor(PUBLICATION_LOADER);
	}
	

	/**
	 * Any exception while reading the cached publication gives an empty list, so callers get a
	 * non-null list to add.
	 */
	public List<Journal> jounalsInCache(long publisherId) {
		
		List<Journal> journals;
		try {
			journals = Publisher.newInstance(publisherId).fastAvailablePublication().allJournals();
		} catch (Exception e) {
			journals = new ArrayList<Journal>();
		}
		LogU.d("DownloadLibraryFragment", "conteúdos: " +journals.size());
		return journals;
	}


	public long publisherId() {
		return getArguments().getLong(PUBLISHER_ID_KEY);
	}

	/**
	 * Null when the fragment was destroyed or no shelf adapter exists, so callers that dereference
	 * it must run while the view is alive.
	 */
	public JournalAdapter adapter() {
		return adapter != null && adapter.adapter != null ? adapter.adapter : null;
	}

	public void saveState(Map<String, Object> activityState) {
		activityState.put(key(), true);
		activityState.put(key(PUBLICATIONS_LOADED_KEY), loaded);
		activityState.put(key("journal_view_factory_key"), viewFactory);
		
		// This key carries no publisher id, so each fragment saving into the same map overwrites
		// the previous value.
		activityState.put(my(PUBLISHER_ID_KEY), this.publisherId());
	}
	
	private String key(){
		return my(DownloadLibraryFragment.key(this.publisherId()));
	}
	
	private String my(String key){
		return "down" + key;
	}
	
	/**
	 * With publisher 7, key(PUBLICATIONS_LOADED_KEY) gives "downpublications_loaded_key7".
	 */
	public String key(String key){
		return my(key) + this.publisherId();
	}

	private static String key(long publisherId){
		return KEY  + publisherId;
	}
	
	/**
	 * Fetches the publication off the main thread and shows it on the main thread; page stays 0
	 * unless the paging constructor set it.
	 */
	private class LoadPublication extends AsyncTask<Void, Void, Publication> {
		private final long publisherId;
		
		private final boolean showMask;
		private int page;

		LoadPublication(long publisherId, boolean showMask) {
			this.publisherId = publisherId;
			this.showMask = showMask;
		}
		
		LoadPublication(long publisherId, int page, boolean showMask) {
			this.publisherId = publisherId;
			this.page = page;
			this.showMask = showMask;
		}
		
		
		@Override
		protected void onPreExecute() {
			if(showMask)
				LoadingActivity.openFor(getActivity(), getString(R.string.loading_biblioteca), true);
		}

		@Override
		protected Publication doInBackground(Void... params) {
			// Stays null when offline or when the publisher call fails with an application or
			// network error; onPostExecute treats null as nothing loaded and turns to the cache.
			Publication p = null;
			if (ConnectivityInfo.isOffline()) {return p;}
			
			try{
				if(loadPublicationUsePagination)
					p = Publisher.newInstance(this.publisherId).availablePublication(!loaded, page);
				else
					p = Publisher.newInstance(this.publisherId).availablePublication(loaded?false:true);
				
				
			}catch(ApplicationException | NetworkException exception){
				//esta tratando a exceção no onPostExecute
			}
			
			
			return p;
		}
		
		@Override
		protected void onPostExecute(Publication publication) {
			// A detached fragment has no activity state or grid to update, so only the mask is
			// closed and finishedLoad is reported.
			if (getActivity() == null) {
				LoadingActivity.closeFrom(getActivity());
				finishedLoad();
				return;
			}
			
			if(adapter != null){
				
				// The grid is emptied first, so journals from a previous load or from
				// loadInitContent are replaced, not duplicated.
				resetJournals();
				
				if(publication != null){
					
					// A copy, so the filters below remove entries without touching the
					// publication's own list.
					List<Journal> newjournals = new ArrayList<Journal>(publication.allJournals());
					
					if(ShelfSpec.get().period != null){
						Iterator<Journal> journals = newjournals.iterator();
						while(journals.hasNext()){
							Journal j = journals.next();
							if(!j.containsCategory(ShelfSpec.get().period)) {
								journals.remove();
							}
						}
					}
					
					// Titles are decomposed with NFD, stripped of non-ASCII characters, then
					// lowercased: "Edição Única" becomes "edicao unica". The search term is
					// compared as stored, so it matches only when it is already lowercase ASCII.
					if(ShelfSpec.get().search != null){ //filtro de busca
						
						Iterator<Journal> journals =  newjournals.iterator();
						while(journals.hasNext()){
							Journal j = journals.next();
							String jTitle = Normalizer.normalize(j.title(),Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]","");
							if(!jTitle.toLowerCase().contains(ShelfSpec.get().search)) {
								journals.remove();
							}
						}
					}
					
					
					// The catalog's popup, if it has one, shows before its journals.
					adapter().addAll(new Publication.Builder(publication.id()).popup(publication.popup()).setJournals(newjournals).build());
					refreshGrid();
					// Stored in the activity state, so a recreated fragment for this publisher
					// passes the updated flag to availablePublication.
					loaded = true;
					((AbstractNewsstandActivity) getActivity()).activityState().put(key(PUBLICATIONS_LOADED_KEY), loaded);
				}
			}
			
			// A null or empty result while connected shows cached journals; while offline, only a
			// null result does. These adds go through addJournal, which does nothing once destroy
			// has cleared the adapter.
			if((publication == null || publication.allJournals().size() == 0) && ConnectivityInfo.isConnected()){
				addJournal(jounalsInCache(this.publisherId));
			}else if(publication == null && ConnectivityInfo.isOffline()){

				addJournal(jounalsInCache(this.publisherId));
				((AbstractNewsstandActivity) getActivity()).activityState().put(key(PUBLICATIONS_LOADED_KEY), loaded);
				
			}
			
			// Called on every path that reaches here, also when no mask was opened.
			LoadingActivity.closeFrom(getActivity());
			
			finishedLoad();
		}

	}
	
	/**
	 * Wraps a JournalAdapter for the grid, forwarding counts, items and views, and gives each cell
	 * a shelf background chosen by its column.
	 */
	public static class ShelfAdapter extends BaseAdapter implements Observable, Observer{
		private final JournalAdapter adapter;
		private int numColumns;
		private final List<Observer> observers = new ArrayList<Observer>();
		
		public ShelfAdapter(JournalAdapter adapter, int numColumns){
			this.adapter = adapter;
			this.numColumns  = numColumns;
			// The grid shows this adapter: a change of the journals' adapter (an edition bought or
			// refunded) redraws it.
			adapter.registerDataSetObserver(new DataSetObserver() {
				@Override
				public void onChanged() {
					notifyDataSetChanged();
				}
			});
		}
		
		public void addObserver(Observer o) {
			adapter.addObserver(o);
		}

		public void addAll(List<Journal> journals) {
			adapter.addAll(journals);
			this.notifyDataSetChanged();
		}

		public void clearObservers() {
			adapter.clearObservers();
		}

		public void clear() {
			adapter.clear();
		}
		
		@Override
		public int getCount() {
			return adapter.getCount();
		}

		@Override
		public Object getItem(int position) {
			return adapter.getItem(position);
		}

		@Override
		public long getItemId(int position) {
			return adapter.getItemId(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = adapter.getView(position, convertView, parent);
			
			// Column of the item in its row. With 3 columns, positions 0 and 3 get the left piece,
			// 2 and 5 the right, 1 and 4 the center. With 1 column every item matches numColumns -
			// 1 first and gets the right piece; numColumns must not be 0.
			int posAtGrid = position % this.numColumns;
			
			if(posAtGrid == (numColumns -1)) 
				view.setBackgroundResource(ShelfSpec.get().getShelfRight());
			else if(posAtGrid == 0)
				view.setBackgroundResource(ShelfSpec.get().getShelfLeft());
			else
				view.setBackgroundResource(ShelfSpec.get().getShelfCenter());
			
			return view;
		}

		@Override
		public void reactTo(Event event) {
			Log.e("list6", event+" e ");
		}
		
		@Override
		public void notify(Event event) {
			notifyObservers(event);
		}
		
		private void notifyObservers(Event event){
			for(Observer o : observers)
				o.reactTo(event);
		}
	}
	
	/**
	 * Journal adapter bound to one publisher, used for removals the user makes from the library.
	 */
	class MyLibraryAdapter extends JournalAdapter {
		private final Publisher publisher;
         
		
		public MyLibraryAdapter(Context context, JournalViewFactory factory, long publisherid) {
			super(context, factory);
			publisher = Publisher.newInstance(publisherid);
			
			
		}

		@Override
		public Journal getItem(int id) {
			// An index past the end gives null instead of an exception.
			return id >= data.size() ? null : data.get(id);
		}
 
		@Override
		public int getCount() {
			return data.size() == 0 ? 0 : data.size();
		}

		/**
		 * Removes the journal from the publisher's store, then from this adapter's list, then
		 * sends a JOURNAL_REMOVED event carrying the journal under "journal_key" to the adapter's
		 * observers.
		 */
		public void journalRemovedByUser(Journal key) {
			publisher.remove(key);
			remove(key);
			Event e = new Event("event_name", Constants.JOURNAL_REMOVED_EVENT_NAME);
			e.put("journal_key", key);
			notify(e);
		}

	}
	
	/**
	 * Kept in a field so onCreate and onCreateView attach it to an adapter built later.
	 */
	public void setAdapterObserver(Observer o) {
		libraryObserver = o;
		if(adapter!=null)
			adapter.addObserver(o);
	}

	/**
	 * myLibraryAdapter exists only after onCreate ran with an attached activity.
	 */
	public void journalRemovedByUser(Journal key) {
		myLibraryAdapter.journalRemovedByUser(key);
	}
	@Override
	public void onDestroyView() {
		this.destroy();
		super.onDestroyView();
	}

	/**
	 * Empties and notifies the grid, then drops the references. A load finishing later finds
	 * adapter null and adds nothing. The next onCreate or onCreateView builds a new adapter.
	 */
	public void destroy() {
		
		if(adapter != null){
			adapter.clear();
			adapter.clearObservers();
			adapter.notifyDataSetChanged();
		}
		resetJournals();
		adapter = null;
		libraryGridView = null;
	}

	/**
	 * Works only while adapter() is non-null, that is between building the shelf adapter and
	 * destroy.
	 */
	public void stopLoadingJournals() {
		adapter().stopLoadingJournals();
	}
	
	/**
	 * Downloads the spec's shelf logo with the reader's request headers and shows it in the row
	 * logo view; the urls argument is not read.
	 */
	private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        private ImageView rowLogo;
        private Bitmap bmp;
        private InputStream stream;

        public DownloadImageTask(ImageView rowLogo) {
            this.rowLogo = rowLogo;
        }

        protected Bitmap doInBackground(String... urls) {
            try {
                ContentGrabber contentGabber = new ContentGrabber();
                // The stream is closed in finally whether decoding succeeded or not. A network
                // failure returns null, and an interruption returns bmp, which is null unless
                // decoding finished.
                stream = contentGabber.grab(ShelfSpec.get().shelfLogo, ReaderSpec.get().headerToRequestSunflower());
                bmp = BitmapFactory.decodeStream(stream);
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (NetworkException e) {
                return null;
            } finally {
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return bmp;
        }

        protected void onPostExecute(Bitmap result) {
        	// A null result leaves the current logo in place.
        	if(result != null)
        		rowLogo.setImageBitmap(result);
        }
    }
	
}
