/*
 * Shows the journals saved in the downloaded-journal store as a grid of library views that offer
 * deletion. onCreate takes the hosting activity, which must be a ScrollableNewsstandActivity, and
 * creates the store. onCreateView inflates the grid and calls reload, which reads every stored
 * journal, registers the activity as observer and attaches a fresh adapter.
 */
package br.com.galvidor.shelves.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import br.com.galvidor.shelves.R;
import br.com.galvidor.shelves.activity.ScrollableNewsstandActivity;
import br.com.galvidor.shelves.content.JournalAdapter;
import br.com.galvidor.shelves.dao.JournalStore;
import br.com.galvidor.shelves.integrator.JournalView;
import br.com.galvidor.shelves.integrator.JournalViewFactory;
import br.com.galvidor.shelves.view.HtmlMagazineView;

public class GridLibraryFragment extends Fragment {
	public static final String TAG = "GirdLibraryActivity";
	
	private ScrollableNewsstandActivity activity;
	private JournalAdapter libraryAdapter;
	private GridView view;

	private JournalStore downloadedStore;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.activity = (ScrollableNewsstandActivity)getActivity();
		this.downloadedStore = new JournalStore(activity.getApplicationContext());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.view = (GridView)inflater.inflate(R.layout.grid_library_fragment, null);
		
		this.reload();
		
		return this.view;
	}
	
	public void reload(){
		// Each reload builds a new adapter, so the previous one's items and observers are dropped
		// rather than merged. It needs view, so it can run only after onCreateView.
		libraryAdapter = new JournalAdapter(activity, new MagazineViewFactory());
		// The store is opened for this read and closed once the adapter is filled.
		libraryAdapter.addAll(downloadedStore.open().journals(""));
		libraryAdapter.addObserver(activity);
		downloadedStore.close();
		
		view.setAdapter(libraryAdapter);
	}

	private class MagazineViewFactory implements JournalViewFactory {
		@Override
		public JournalView newView(Context ctx) {
			// Library description mode with the delete auxiliary action, laid out by the
			// activity's own library layout.
			return new HtmlMagazineView(activity, activity.magazineMyLibraryHtmlLayout(), HtmlMagazineView.DescriptionMode.LIBRARY, HtmlMagazineView.AuxMode.DELETE);
		}
	}
	public JournalAdapter adapter() {
		return libraryAdapter;
	}

	
}
