/*
 * Drives a categorized shelf screen. onCreate wires the top bar, sidebar, menu and library
 * fragment to a LibraryLoader kept in activityState, so the loader and the current view mode
 * survive re-creation. Each show method stores a view mode (annotations, library, favorites or
 * local library) under SHOWING_KEY, and onCreate replays it at its end. Events arriving through
 * reactTo open the removal dialog, reload the local library or save a downloaded journal, and the
 * dialog actions read the journal held in journalAboutToBeRemoved. Subclasses supply the
 * categories, view factory, login activity, sharing text, spec and favorites publication.
 */
package br.com.galvidor.shelves.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.galvidor.commons.activity.LoadingActivity;
import br.com.galvidor.commons.anim.AnimationListenerAdapter;
import br.com.galvidor.commons.awt.EventListener;
import br.com.galvidor.commons.concurrent.AsyncTask;
import br.com.galvidor.commons.image.BitmapInMemoryCache;
import br.com.galvidor.commons.log.LogU;
import br.com.galvidor.commons.util.Event;
import br.com.galvidor.commons.util.Observer;
import br.com.galvidor.reader.ReaderActivity;
import br.com.galvidor.shelves.R;
import br.com.galvidor.shelves.activity.spec.CategorizedShelfSpec;
import br.com.galvidor.shelves.application.ShelfSpec;
import br.com.galvidor.shelves.content.Journal;
import br.com.galvidor.shelves.content.JournalAdapter;
import br.com.galvidor.shelves.content.LibraryLoader;
import br.com.galvidor.shelves.content.LockedContent;
import br.com.galvidor.shelves.content.Publication;
import br.com.galvidor.shelves.content.integrator.Category;
import br.com.galvidor.shelves.content.integrator.Publisher;
import br.com.galvidor.shelves.dao.JournalStore;
import br.com.galvidor.shelves.fragment.LibraryFragmentView;
import br.com.galvidor.shelves.integrator.JournalViewFactory;
import br.com.galvidor.shelves.view.BvBottomBarView;
import br.com.galvidor.shelves.view.BvTopBarView;
import br.com.galvidor.shelves.view.LinearCategoryView;
import br.com.galvidor.shelves.view.MenuView;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Newstand activity that handles the loading of hierarchical sets of
 * categories.
 */
abstract public class AbstractCategorizedNewstandActivity extends AbstractNewsstandActivity {
	
	/**
	 * View-mode codes saved under SHOWING_KEY in activityState and dispatched at the end of
	 * onCreate to the matching show method.
	 */
	public static final int SHOWING_ANNOTATION = 0;
	public static final int SHOWING_LIBRARY = 1;
	public static final int SHOWING_MY_FAVORITES = 2;
	public static final int SHOWING_MY_LIBRARY = 3;
	
	private static final String SHOWING_KEY = "showing_key";
	/**
	 * Event name whose arrival in reactTo reloads the local library view.
	 */
	public static final String JOURNAL_REMOVED_FROM_LIBRARY = "journal_removed_from_library";

	private BvTopBarView topBar;
	private BvBottomBarView bottomBar;
	private Category root;
	
	private LibraryLoader loader;
	private LibraryFragmentView libraryFragment;
	private TextView title;
	private View hide;
	private MenuView menuView;
	private LinearLayout sideBar;
	
	private final Dialogs dialogs = new Dialogs();
    /**
     * Journal the removal dialog acts on; it is also saved in activityState under
     * Dialogs.JOURNAL_TO_BE_REMOVED_KEY, and onCreate restores it from there after re-creation.
     */
    private Journal journalAboutToBeRemoved;
	/**
	 * Static, so every instance of every subclass shares one background thread, and queued
	 * RefreshTasks run one after another.
	 */
	private static final Executor refresher = Executors.newSingleThreadExecutor();
    
	
    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
           // The superclass gets the first chance; only ids it returns null for reach this switch.
           Dialog d = super.onCreateDialog(id, args);
           
           if(d == null){
        	   switch(id){
        	   	case Dialogs.REMOVE_JOURNAL_DIALOG_ID:
	        		 d = dialogs.newRemoveDialog();
	        		 break;
	        	default:
	        		d = null;
	        		break;
        	   }
           }
           
           return d;
    }
	
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Returning from the reader only re-notifies the adapter; nothing is reloaded.
    	if(requestCode == ReaderActivity.REQUEST){
    		recreateLibrary();
    	}
    	// 44 additionally stores the returned login in the preferences
    	if( (requestCode == EglLoginActivity.REQUEST_LOGIN || requestCode == 44)
    			&& resultCode == 0 && data != null ){
    		String loginKey = data.getStringExtra("login_key");
    		if(requestCode == 44){
    			// Only request 44 writes the key into this activity's private preferences; commit
    			// writes synchronously.
    			getPreferences(MODE_PRIVATE).edit().putString("login_key", loginKey).commit();
    		}
    		// After unlocking, refreshLibrary reloads on the refresher thread while the login
    		// button is updated at once with the returned key.
    		LockedContent.newInstance().unlockContent();
    		refreshLibrary();
    		topBar.setupLoginButton(loginKey);
    	}
    	super.onActivityResult(requestCode, resultCode, data);
    }

	public void recreateLibrary() {
		// Guards against calls that come before onCreate has set the fragment or before the
		// fragment has an adapter.
		if(libraryFragment != null && libraryFragment.adapter() != null){
			libraryFragment.adapter().notifyDataSetChanged();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.newstand_category);
		libraryFragment = (LibraryFragmentView)findViewById(R.id.container);
		// This root may be replaced below by the loader's categoryRoot when a loader survived
		// re-creation.
		root = (Category)activityState().get("Category");
		
		topBar = (BvTopBarView)findViewById(R.id.menu_top_bar);
		bottomBar = (BvBottomBarView)findViewById(R.id.bottom_menu);
		hide = topBar.findViewById(R.id.hide);
		// Top bar and fragment page selections act the same way: journal loads in progress are
		// stopped before the loader fetches the chosen index, and library mode is recorded so a
		// restore shows the library.
		topBar.setPageSelectionListener(new EventListener<Integer>() {
			@Override
			public void reactTo(Integer t) {
				activityState().put(SHOWING_KEY, SHOWING_LIBRARY);
				libraryFragment.stopLoadingJournals();
				loader.loadPublication(t.intValue());
			}
		});
        libraryFragment.setPageSelectionListener(new EventListener<Integer>() {
			@Override
			public void reactTo(Integer t) {
				activityState().put(SHOWING_KEY, SHOWING_LIBRARY);
				libraryFragment.stopLoadingJournals();
				loader.loadPublication(t.intValue());
			}
		});
	    // A search resets the top bar paging and runs the query on the loader without resetting
	    // the fragment.
	    topBar.setQueryListener(new EventListener<String>() {
			@Override
			public void reactTo(String t) {
				activityState().put(SHOWING_KEY, SHOWING_LIBRARY);
				topBar.reset();
				loader.query(t);
			}
		});
	    title = (TextView)topBar.findViewById(R.id.title);
	    menuView = libraryFragment.getMenuView();
	    sideBar = libraryFragment.getSideBar();
	    LinearCategoryView catView = (LinearCategoryView)sideBar.findViewById(R.id.categories);
	    catView.setANA(this);
	    setupHideButton();
	    setupBottomBarListeners();
	    
	    libraryFragment.setViewFactory(journalViewFactory(), this, spec().requestHeaders());
	    // A category click clears paging, the fragment and any query on both bar and loader before
	    // loading. The root category is passed to the loader as null, paired with the all-books
	    // title.
	    libraryFragment.setOnItemClickListener(new Observer() {
			@Override
			public void reactTo(Event e) {
				Category category = (Category)e.get("Category");
				topBar.reset();
				libraryFragment.reset();
				topBar.clearQuery();
				loader.clearQuery();
				activityState().put(SHOWING_KEY, SHOWING_LIBRARY);
				if(category == root){
					title.setText(getResources().getString(R.string.all_books));
					loader.loadPublication(null);
				} else {
					title.setText(category.name());
					loader.loadPublication(category);
				}
			}
		});
	    libraryFragment.addAdapterObserver(this);
	    this.journalAboutToBeRemoved = (Journal)activityState().get(Dialogs.JOURNAL_TO_BE_REMOVED_KEY);
		// The loader lives in activityState so it and its category root outlive re-creation; only
		// the first creation builds a new one from spec().
		loader = (LibraryLoader)activityState().get("library_loader");
		if(loader == null){
			activityState().put("library_loader", loader = new LibraryLoader(spec()));
		} else {
			root = loader.categoryRoot();
		}
		// The surviving loader is rebound to the new fragment and activity on every creation.
		loader.setNewstandActivity(libraryFragment, this);
		
		int showing;
		// A missing key defaults to the library; for example, on first launch showLibrary runs and
		// loads the categories.
		if(activityState().containsKey(SHOWING_KEY)) {
			 showing = (Integer)activityState().get(SHOWING_KEY);
		} else {
			showing = SHOWING_LIBRARY;
		}
		if(showing == SHOWING_ANNOTATION){
			showAnnotation();
		} else if(showing == SHOWING_LIBRARY){
			showLibrary();
		} else if(showing == SHOWING_MY_FAVORITES){
			showMyFavorites();
		} else if(showing == SHOWING_MY_LIBRARY){
			showMyLibrary();
		}
	}
	
	private void setupHideButton() {
		hide.setOnClickListener(new HideListener(sideBar));
	}
	
	/**
	 * Toggles the sidebar with a 300 ms horizontal slide; showing starts true, matching a sidebar
	 * that is visible at creation.
	 */
	private class HideListener implements View.OnClickListener {
		private final View view;
		private boolean showing = true;
		
		public HideListener(View view){
			this.view = view;
		}
	
        private TranslateAnimation expandMenu() {
			libraryFragment.collapse();					
			hide.setBackgroundResource(R.drawable.retract_library_selected);
			// The sidebar must be visible before the slide-in starts, or the animation would not
			// be seen.
			view.setVisibility(View.VISIBLE);

			return new TranslateAnimation(-view.getWidth(), 0, 0, 0);
		}
        
        private TranslateAnimation collapseMenu() {
			libraryFragment.expand();
			hide.setBackgroundResource(R.drawable.retract_library);
			// The sidebar is hidden only when the animation ends, so the slide-out stays visible;
			// for a 200-pixel sidebar the slide runs from 0 to -200 while the fragment expands at
			// once.
			TranslateAnimation anim2 = new TranslateAnimation(0, -view.getWidth(), 0, 0);
			anim2.setAnimationListener(new AnimationListenerAdapter(){
				@Override
				public void onAnimationEnd(Animation animation) {
					view.setVisibility(View.GONE);
				}
			});
			return anim2;				
		}
		
		public void onClick(View v) {
			TranslateAnimation anim;
			if (showing)
				anim = collapseMenu();
			else
				anim = expandMenu();
						
			anim.setDuration(300);
			// Keeps the sidebar at the animation's end position after it finishes.
			anim.setFillAfter(true);
			view.startAnimation(anim);
			
			// Flipped after the animation starts, so the next click does the opposite move.
			showing = !showing;
		}
	}

	private void showAnnotation() {
		activityState().put(SHOWING_KEY, SHOWING_ANNOTATION);
		// Annotations are shown as a single page.
		setPageCount(1);
		loader.clearQuery();
		topBar.reset();
		libraryFragment.reset();
		topBar.clearQuery();
		title.setText("Minhas anota\u00e7\u00f5es");
		loader.loadAnnotations();
	}
	
	public void showLibrary(){
		activityState().put(SHOWING_KEY, SHOWING_LIBRARY);
		loader.clearQuery();
		topBar.reset();
		libraryFragment.reset();
		topBar.clearQuery();
		title.setText(getResources().getString(R.string.all_books));
		loader.loadCategories();
	}
	
	private void showMyFavorites() {
		// Unlike the other show methods, this one does not reset the library fragment before
		// loading.
		activityState().put(SHOWING_KEY, SHOWING_MY_FAVORITES);
		setPageCount(1);
		loader.clearQuery();
		topBar.reset();
		topBar.clearQuery();
		title.setText("Meus Favoritos");
		loader.loadMyFavorites();
	}
		
	public void showMyLibrary() {
		activityState().put(SHOWING_KEY, SHOWING_MY_LIBRARY);
		setPageCount(1);
		loader.clearQuery();
		topBar.reset();
		libraryFragment.reset();
		topBar.clearQuery();
		title.setText("Meus Livros");
		loader.loadMyLibrary();
	}

	private void setupBottomBarListeners() {
		menuView.setAllPublicationsListener(new Observer() {
			@Override
			public void reactTo(Event e) {
				showLibrary();
			}
		});
		menuView.setMyPublicationsListener(new Observer() {
			@Override
			public void reactTo(Event e) {
				showMyFavorites();
			}
		});
		menuView.setMyLibraryListener(new Observer() {
			@Override
			public void reactTo(Event e) {
				showMyLibrary();
			}
		});
		menuView.setAnnotationsListener(new Observer() {
			@Override
			public void reactTo(Event e) {
				showAnnotation();
			}
		});
	}

	/**
	 * A new root with id "0" gets the subclass categories as children; the root held before this
	 * call is the one written to activityState.
	 */
	public Category buildCategoryTree() {
		activityState().put("Category", root);
		root = new Category("0", "Categorias");
		root.addChilds(categories());
		return root;
	}

	public JournalAdapter journalAdapter(){
		return libraryFragment.adapter();
	}
	
	public void setPageCount(int pageCount) {
		topBar.setTotalItems(pageCount);
	}

	public void stopDownloadingJournal(Journal journal) {
		// Relies on the fragment already having an adapter.
		journalAdapter().stopDownloadingJournal(journal);
	}

	@Override
	public void reactTo(Event e){
		// The superclass handles the event first; each event name below is then checked on its
		// own.
		super.reactTo(e);
        if(JOURNAL_REMOVED_FROM_LIBRARY.equals(e.get("event_name"))){
        	showMyLibrary();
        }
        if("ask_remove_journal".equals(e.get("event_name"))){
        	// The journal is kept in the field for the dialog actions and in activityState so a
        	// re-created activity still knows which journal to remove.
        	journalAboutToBeRemoved = (Journal)e.get("journal_key");
        	showDialog(Dialogs.REMOVE_JOURNAL_DIALOG_ID);
        	activityState().put(Dialogs.JOURNAL_TO_BE_REMOVED_KEY, journalAboutToBeRemoved);
        }
        if("journal_downloaded_event".equals(e.get("event_name"))){
        	JournalStore store = new JournalStore(this);
        	// The store is opened, the downloaded journal added and the store closed in one chain.
        	store.open().add((Journal)e.get("journal_key")).close();
        }
	}
	
	protected abstract List<Category> categories();
	
	protected abstract JournalViewFactory journalViewFactory();
	
	abstract public Class<? extends Activity> loginActivityClass();

	abstract public String sharingText(int index);
	
	abstract public CategorizedShelfSpec spec();

	/**
	 * Creates Publication of Journals marked as favorites.
	 * @return the created Publication, or null.
	 */
	public abstract Publication myFavoritesPublication();
	

	/**
	 * Creates Publication of locally available Journals.
	 * @return the created Publication.
	 */
    public Publication myLibraryPublication(){
    	// The store is closed before the Publication is built, so the connection is not held while
    	// the result is in use.
    	JournalStore store = new JournalStore(getApplicationContext());
    	store.open();
    	final List<Journal> journals = store.journals("");
    	store.close();
    	final Publication myLibrary = new Publication.Builder(1).setJournals(journals).build();
    	return myLibrary;
    }

    /**
     * Informs whether the library is current showing My Library option, the one that 
     * lists the locally available Journals.
     * 
     * @return true if showing My Library, false otherwise
     */
	public boolean isShowingMyLibrary() {
		return ((Integer)activityState().get(SHOWING_KEY)).intValue() == SHOWING_MY_LIBRARY; 
	}
	
	public void refreshLibrary(){
		// Each call queues a new task on the shared single thread.
		new RefreshTask().executeOnExecutor(refresher, new Void[0]);
	}
	
    private class RefreshTask extends AsyncTask<Void, Void, Void>{
		@Override
		protected void onPreExecute() {
			// The loading screen opens on the UI thread before the background work starts.
			LoadingActivity.openFor(AbstractCategorizedNewstandActivity.this);
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// Publications are reloaded first. Then credentials are split on commas, so "a,b"
				// becomes ["a","b"], and the pieces are set as temporary unlocks.
				Publisher.newInstance().availablePublication(true);
				if(ShelfSpec.get().credentials != null){
					List<String> credentials = Arrays.asList(ShelfSpec.get().credentials.split(","));
					LockedContent.setTempUnlockeds(credentials);
				}
			} catch (Throwable t) {
				// Failures are logged and swallowed, so onPostExecute still closes the loading
				// screen.
				LogU.w("ADNA", t.getMessage());
			}
			return null;
		}
		
		protected void onPostExecute(Void result) {
			LoadingActivity.closeFrom(AbstractCategorizedNewstandActivity.this);
			// The bitmap cache is released before the adapter is notified and the views rebuild.
			BitmapInMemoryCache.get().release();
			recreateLibrary();
		};
		
	}
    
    class RemoveJournalAction implements DialogInterface.OnClickListener{
		public void onClick(DialogInterface dialog, int id) {
			// With a fragment present, the journal is removed from the fragment and from the
			// store, then the local library is reloaded.
			if(libraryFragment != null){
				libraryFragment.journalRemovedByUser(journalAboutToBeRemoved);
				new JournalStore(AbstractCategorizedNewstandActivity.this).open().remove(journalAboutToBeRemoved).close();
				showMyLibrary();
			}
		}
	}

	class CancelRemoveJournalAction implements DialogInterface.OnClickListener {
		public void onClick(DialogInterface dialog, int id) {
			// Clears the pending journal so the next removal request starts fresh.
			AbstractCategorizedNewstandActivity.this.journalAboutToBeRemoved = null;
			dialog.cancel();
		}
	}
	
	class DismissOfflineMessageAction implements DialogInterface.OnClickListener{
		public void onClick(DialogInterface dialog, int id) {
			dialog.dismiss();
		}
	}
	
	class Dialogs {
	
		public static final String CANCEL_REQUEST_EVENT = "cancel_request_event";
		private static final String JOURNAL_TO_BE_REMOVED_KEY = "journal_to_be_removed_key";
		public static final String JOURNAL_TO_CANCEL_DOWNLOAD_KEY = "journal_to_cancel_download";
		private static final int REMOVE_JOURNAL_DIALOG_ID = 5646;
		public static final int STOP_DOWNLOADING_JOURNAL_DIALOG_ID = 479;
		
		/**
		 * Private constructor; the activity's dialogs field holds the only instance.
		 */
		private Dialogs() {}
		
		/**
		 * A non-cancelable notice whose single OK button only dismisses it.
		 */
		AlertDialog newMessageDialog(String message){
			return new AlertDialog.Builder(AbstractCategorizedNewstandActivity.this)
	    	.setMessage(message)
			.setTitle(getString(R.string.dl_aviso))
	    	.setCancelable(false)
	    	.setPositiveButton(R.string.dl_ok, new DismissOfflineMessageAction())
			.create();
	    }
		
		/**
		 * Not cancelable, so only the yes or no buttons can close it; yes runs
		 * RemoveJournalAction.
		 */
		AlertDialog newRemoveDialog(){
	    	return new AlertDialog.Builder(AbstractCategorizedNewstandActivity.this)
	    	.setMessage(R.string.dl_remove_question)
	    	.setCancelable(false)
	    	.setPositiveButton(R.string.lb_yes, new RemoveJournalAction())
	    	.setNegativeButton(R.string.lb_no, new CancelRemoveJournalAction())
			.create();
	    }
	}

}
