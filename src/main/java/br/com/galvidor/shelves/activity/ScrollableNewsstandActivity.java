/*
 * Runs a newsstand screen with two tabs that swap fragments in R.id.fragment_container: a
 * scrollable library of the cached available journals and a grid of the user's own library. The
 * current tab is saved under SHOWING_KEY in activityState() and read back in onCreate to pick the
 * tab again. The login state is a boolean in this activity's preferences, and login()/logof()
 * switch the login button's text and click action between its two states. The refresh button runs
 * RefreshTask on a shared single-thread executor; the task fetches publications and entitlements
 * off the main thread, then rebuilds the library tab. Journal events from reactTo keep the
 * downloaded-journal store and the grid in step.
 */
package br.com.galvidor.shelves.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import br.com.galvidor.commons.activity.LoadingActivity;
import br.com.galvidor.commons.analytics.AnalyticsTracker;
import br.com.galvidor.commons.concurrent.AsyncTask;
import br.com.galvidor.commons.device.ConnectivityInfo;
import br.com.galvidor.commons.device.ScreenInfo;
import br.com.galvidor.commons.image.BitmapInMemoryCache;
import br.com.galvidor.commons.log.LogU;
import br.com.galvidor.commons.util.ApplicationException;
import br.com.galvidor.commons.util.Event;
import br.com.galvidor.reader.activity.HelpActivity;
import br.com.galvidor.reader.application.ReaderSpec;
import br.com.galvidor.reader.fragment.AdvertisementFragment;
import br.com.galvidor.renderer.util.Size;
import br.com.galvidor.shelves.R;
import br.com.galvidor.shelves.application.Constants;
import br.com.galvidor.shelves.application.ShelfSpec;
import br.com.galvidor.shelves.content.Journal;
import br.com.galvidor.shelves.content.JournalAdapter;
import br.com.galvidor.shelves.content.LockedContent;
import br.com.galvidor.shelves.content.Publication;
import br.com.galvidor.shelves.content.integrator.Cactus;
import br.com.galvidor.shelves.content.integrator.Publisher;
import br.com.galvidor.shelves.dao.JournalStore;
import br.com.galvidor.shelves.fragment.GridLibraryFragment;
import br.com.galvidor.shelves.fragment.ScrollableLibraryFragment;
import br.com.galvidor.shelves.xml.CactusParser;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public abstract class ScrollableNewsstandActivity extends AbstractNewsstandActivity {
	
	/**
	 * Key in activityState() whose Integer value is LIBRARY or MY_LIBRARY; onCreate falls back to
	 * LIBRARY when the key is absent.
	 */
	private final static String SHOWING_KEY = "showing";
	private final static int LIBRARY = 0;
	private final static int MY_LIBRARY = 1;
	/**
	 * Preference key for the login flag; a missing value reads as logged out.
	 */
	private final static String USER_LOGGED="user_logged";

	/**
	 * Static, so every instance of the activity shares one worker thread, and refresh tasks run
	 * one at a time in the order they were submitted.
	 */
	private static final Executor refreshExecutor = Executors.newSingleThreadExecutor();
	
	private Button libraryButton;
	private Button myLibraryButton;
	private Button loginButton;
	private Button help;
	
	private ScrollableLibraryFragment library;
	private GridLibraryFragment gridLibraryFragment;
	private JournalStore downloadedStore;
	
	/**
	 * Mirrors the tab last shown, so the logout click can redraw that same tab.
	 */
	private int showing;


	@Override
	protected void onCreate(Bundle savedState) {
		super.onCreate(savedState);
		
		setContentView(getNewsstandLayoutId());
		
		libraryButton = (Button)findViewById(R.id.lib);
		libraryButton.setSelected(true);
		myLibraryButton = (Button)findViewById(R.id.mlib);
		loginButton = (Button)findViewById(R.id.loginButton);
		// loginButton must be assigned before this branch, because login() and logof() both set
		// its text and listener; each call also writes the flag back to preferences.
		if (logged())
			login();
		else
			logof();

		
		help = (Button)findViewById(R.id.help);
		help.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ScrollableNewsstandActivity.this, HelpActivity.class);       
				intent.putExtra("config_xml_url", "https://ads.example/richReader/getAdsXml?publicationId="
						+ ShelfSpec.get().publisherId() + "&device=IPAD&version=1.0");
				intent.putExtra("advertise_id", "advertisement_content_about");
		   		startActivity(intent);
			}
		});
		
		findViewById(R.id.refresh).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A refresh starts only while online and only when the library tab is active;
				// clicks on the my-library tab are ignored.
				if (!ConnectivityInfo.isOffline() && !myLibraryButton.isSelected())
					new RefreshTask().executeOnExecutor(refreshExecutor);
			}
		});
		
		((ImageView)findViewById(R.id.logo)).setImageDrawable(logoDrawable());
		
		libraryButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showLibrary();
			}
		});
		
		myLibraryButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showMyLibrary();
			}
		});
		
		// Created before the first tab is shown; reactTo writes download and removal events into
		// this store.
		downloadedStore = new JournalStore(getApplicationContext());
		
		// A missing key (first launch) and an explicit LIBRARY both open the library tab; any
		// other saved value opens my library.
		if (!activityState().containsKey(SHOWING_KEY)) {
			showLibrary();
		} else if (((Integer)activityState().get(SHOWING_KEY)) == LIBRARY) {
			showLibrary();
		} else {
			showMyLibrary();
		}
		// The ad is added only when the container holds no fragment yet, so fragments the fragment
		// manager restores on recreation are not added a second time.
		if (getSupportFragmentManager().findFragmentById(R.id.ad_fragment_container) == null) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
    	ft.add(R.id.ad_fragment_container, new AdvertisementFragment(
    			"https://ads.example/richReader/getAdsXml?publicationId="
				+ ReaderSpec.get().publisherId() + "&device=IPAD&version=1.0",
				"advertisement_cover_top",
				new Size(ScreenInfo.screenWidth(),-12)));
    	ft.commit();
		}
	}
	
	/**
	 * Records the tab, hides the ad strip and always builds a fresh grid fragment; reactTo keeps a
	 * reference to it so it can call reload() after a removal.
	 */
	private void showMyLibrary() {
		activityState().put(SHOWING_KEY, MY_LIBRARY);
		AnalyticsTracker.getInstance().libraryShowMyLibrary();
		showing=MY_LIBRARY;
		setSelectedButton(myLibraryButton);

		findViewById(R.id.ad_fragment_container).setVisibility(View.GONE);
 			gridLibraryFragment = new GridLibraryFragment();
			replaceContainer(gridLibraryFragment);
	}
	
	/**
	 * Records the tab, shows the ad strip and builds a new scrollable fragment from the cached
	 * publication. If nothing is cached, or the lookup throws ApplicationException, the fragment
	 * gets a null list.
	 */
	private void showLibrary() {
		activityState().put(SHOWING_KEY, LIBRARY);
		AnalyticsTracker.getInstance().libraryShowAll();
		showing=LIBRARY;
		setSelectedButton(libraryButton);

		List<Journal> availablePublications = null;
		findViewById(R.id.ad_fragment_container).setVisibility(View.VISIBLE);

		try {
			// Nothing is cached before the first refresh: the shelf is then empty.
			final Publication cached = Publisher.newInstance().fastAvailablePublication();
			if (cached != null)
				availablePublications = new ArrayList<Journal>(cached.allJournals());
		} catch (ApplicationException e) {
			e.printStackTrace();
		}
		// The field is replaced on every call; journalAdapter(), download() and
		// stopDownloadingJournal() all go through the newest instance.
		library = new ScrollableLibraryFragment(availablePublications);

		replaceContainer(library);
	}
	
	/**
	 * commitAllowingStateLoss lets a tab switch happen even after the activity state has been
	 * saved, for example from onActivityResult or from the refresh task's onPostExecute. Any
	 * throwable is logged and swallowed, so a failed swap leaves the old fragment in place.
	 */
	private void replaceContainer(Fragment fragment) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.fragment_container, fragment);
		try {
			ft.commitAllowingStateLoss();
		} catch (Throwable e) {
			LogU.w("ScrollableNewsstandActibity", 
				"FragmentTransaction#commit threw a Exception:", e.getMessage());
		}
	}
	
	/**
	 * Sets the passed button as selected and clears the other; a button that is neither clears
	 * both.
	 */
	private void setSelectedButton(Button button) {
		boolean selectLibrary = button == libraryButton;
		boolean selectMyLibrary = button == myLibraryButton;
		libraryButton.setSelected(selectLibrary);
		myLibraryButton.setSelected(selectMyLibrary);
	}
	
	protected abstract int getNewsstandLayoutId();
	
	public abstract Drawable logoDrawable();

	public abstract Drawable actionResource();
	
	public abstract Drawable sumaryResource();
	
	public abstract String descriptionHtmlLayout();
	
	public abstract String descriptionTitleHtmlLayout();
	
	public abstract String magazineHtmlLayout();
	
	public abstract String magazineSmallHtmlLayout();
	
	public abstract String magazineMyLibraryHtmlLayout();

	public abstract int actionColor();
	
	@Override
	public JournalAdapter journalAdapter() {
		return library.adapter();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A RESULT_CANCELED return from the login activity started with REQUEST_LOGIN marks the
		// user as logged in and rebuilds the library tab. Any other request or result only goes to
		// the superclass.
		if (requestCode == EglLoginActivity.REQUEST_LOGIN && resultCode == RESULT_CANCELED)
		{
			login();
			showLibrary();
		}
	}
	
	@Override
	public void reactTo(Event e) {
		super.reactTo(e);
		// A removed journal is dropped from the store, and the grid is reloaded so it disappears
		// from my library at once.
		if (Constants.JOURNAL_REMOVED_EVENT_NAME.equals(e.get("event_name"))) {
			Journal downloaded = (Journal) e.get("journal_key");
			downloadedStore.open().remove(downloaded).close();
			gridLibraryFragment.reload();
		}
		// A downloaded journal is only added to the store; the grid picks it up the next time
		// showMyLibrary builds a new fragment.
		if (Constants.JOURNAL_DOWNLOADED.equals(e.get("event_name"))) {
			Journal downloaded = (Journal) e.get("journal_key");
			downloadedStore.open().add(downloaded).close();
		}
	}

	@Override
	public void download(String journalId) {
		library.download(journalId);
	}
	/**
	 * Shows the loading screen, fetches in the background, then closes it and redraws the library;
	 * onPreExecute and onPostExecute run on the main thread.
	 */
	private class RefreshTask extends AsyncTask<Void, Void, Void> {
		
		@Override
		protected void onPreExecute() {
			LoadingActivity.openFor(ScrollableNewsstandActivity.this);
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			// The true argument asks the publisher for a fresh publication; showLibrary later
			// reads the result through fastAvailablePublication().
			Publisher.newInstance().availablePublication(true);
			CactusParser.Entitlement products = Cactus.loggedProducts();
			// An access type of "2" unlocks all locked content. Otherwise a non-empty product list
			// is stored as temporary unlocks, and an empty list changes nothing.
			if (products.accessType().equals("2")){
				LockedContent.newInstance().unlockContent();
			}
			else if (!products.products().isEmpty()){
				LockedContent.setTempUnlockeds(products.products());
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			LoadingActivity.closeFrom(ScrollableNewsstandActivity.this);
			// Cached bitmaps are dropped before the shelf is rebuilt from the refreshed
			// publication.
			BitmapInMemoryCache.get().release();
			showLibrary();
		}
		
	}
	/**
	 * getPreferences reads preferences private to this activity class, so the flag is not shared
	 * with ShelfApplication.appPrefs().
	 */
	private boolean logged()
	{
		return getPreferences(MODE_PRIVATE).getBoolean(USER_LOGGED, false);
	}
	/**
	 * Stores the logged-in flag and turns the button into Logout. Its click locks content again,
	 * deletes temporary unlocks, returns to the logged-out state and redraws whichever tab
	 * `showing` names.
	 */
	private void login()
	{
		getPreferences(MODE_PRIVATE).edit().putBoolean(USER_LOGGED, true).commit();
		loginButton.setText("Logout");
		loginButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				LockedContent.newInstance().lockContent();
				LockedContent.deleteTempUnlockeds();
				logof();
				if (showing == MY_LIBRARY)
					showMyLibrary();
				else
					showLibrary();
				
			}
		});
	}
	/**
	 * Stores the logged-out flag and turns the button into Login. Its click starts the login
	 * activity for REQUEST_LOGIN, whose result onActivityResult handles.
	 */
	private void logof()
	{
		getPreferences(MODE_PRIVATE).edit().putBoolean(USER_LOGGED, false).commit();
		loginButton.setText("Login");
		loginButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(ScrollableNewsstandActivity.this, EglLoginActivity.class), EglLoginActivity.REQUEST_LOGIN);
			}
		});
	}

	@Override
	public void stopDownloadingJournal(Journal journal)
	{
		// Forwards to the adapter of the current library fragment.
		journalAdapter().stopDownloadingJournal(journal);
	}

}
