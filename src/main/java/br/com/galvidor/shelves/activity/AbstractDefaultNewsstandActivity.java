/*
 * Drives the main newsstand screen: it builds the top and bottom bars and two advertisement slots,
 * then swaps one container between the downloadable catalog, the user's downloaded library,
 * bookmarks and terms. The displayed view, its publisher id and any journal pending removal are
 * kept in activityState() so onCreate can restore them. showLibraryOf, showMyLibraryOf and
 * showBookmarks clear both library fields first, so at most one of them is set afterwards. Long
 * work runs as AsyncTasks behind a loading screen, each kind on its own single-thread executor,
 * and results from the reader and login screens return through onActivityResult.
 */
package br.com.galvidor.shelves.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;

import br.com.galvidor.commons.activity.LoadingActivity;
import br.com.galvidor.commons.analytics.AnalyticsTracker;
import br.com.galvidor.commons.billing.BaseBillingService;
import br.com.galvidor.commons.billing.BillingConsts;
import br.com.galvidor.commons.concurrent.AsyncTask;
import br.com.galvidor.commons.device.ScreenInfo;
import br.com.galvidor.commons.image.BitmapInMemoryCache;
import br.com.galvidor.commons.image.BitmapTransformer;
import br.com.galvidor.commons.log.LogU;
import br.com.galvidor.commons.security.CaesarCypher;
import br.com.galvidor.commons.util.Event;
import br.com.galvidor.commons.util.Registry;
import br.com.galvidor.reader.ReaderActivity;
import br.com.galvidor.reader.activity.HelpActivity;
import br.com.galvidor.reader.application.ReaderSpec;
import br.com.galvidor.reader.fragment.AdvertisementFragment;
import br.com.galvidor.renderer.util.Size;
import br.com.galvidor.shelves.R;
import br.com.galvidor.shelves.activity.newsstand.NewsstandController;
import br.com.galvidor.shelves.activity.spec.CategorizedShelfSpec;
import br.com.galvidor.shelves.application.JournalCoverTransformerFactory;
import br.com.galvidor.shelves.application.ShelfSpec;
import br.com.galvidor.shelves.content.Journal;
import br.com.galvidor.shelves.content.JournalAdapter;
import br.com.galvidor.shelves.content.LockedContent;
import br.com.galvidor.shelves.content.integrator.DefaultCactusWithCredentials;
import br.com.galvidor.shelves.content.integrator.Psd;
import br.com.galvidor.shelves.content.integrator.Publisher;
import br.com.galvidor.shelves.fragment.BookmarksFragment;
import br.com.galvidor.shelves.fragment.BottomBarFragment;
import br.com.galvidor.shelves.fragment.CategorySelectPopup;
import br.com.galvidor.shelves.fragment.CredentialSelectorActivity;
import br.com.galvidor.shelves.fragment.DownloadLibraryFragment;
import br.com.galvidor.shelves.fragment.LocalLibraryFragment;
import br.com.galvidor.shelves.fragment.TermsFragment;
import br.com.galvidor.shelves.fragment.TimeoutActivity;
import br.com.galvidor.shelves.fragment.TopBarFragment;
import br.com.galvidor.shelves.integrator.JournalView;
import br.com.galvidor.shelves.integrator.JournalViewFactory;
import br.com.galvidor.shelves.view.DefaultCoverView;
import br.com.galvidor.shelves.view.TitledJournalView2;
import br.com.galvidor.shelves.xml.ParcelableCredentialList;

import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class AbstractDefaultNewsstandActivity extends AbstractNewsstandActivity implements NewsstandController {

	/**
	 * Suffix joined to LIBRARY or MY_LIBRARY to form the activityState() key for that view's
	 * publisher id; for example LIBRARY + OF gives "1of_key".
	 */
	public static final String OF = "of_key";
	/**
	 * activityState() key holding which of the view constants below is on screen.
	 */
	public static final String DISPLAYED_CHILD_KEY = "displayed_child_key";

	/**
	 * Values stored under DISPLAYED_CHILD_KEY; onCreate restores only LIBRARY and MY_LIBRARY.
	 */
	public static final int LIBRARY = 1;
	public static final int MY_LIBRARY = 2;
	public static final int BOOKMARKS = 3;
	public static final int TERMS = 4;

	public DownloadLibraryFragment library;
	private Fragment currentLibrary;
	public LocalLibraryFragment myLibrary;
	private TermsFragment termsFragment;
	private TopBarFragment barFragment;
	private BottomBarFragment bottomBarFragment;
	public TextView library_name;
	private BookmarksFragment bookmarksFragment;
	private final Dialogs dialogs = new Dialogs();
	/**
	 * Each task kind has its own single-thread executor, so two bulk removals run one after
	 * another while a removal can still overlap a refresh; all four are shut down in onDestroy.
	 */
	private final Executor removeAllJournalsRefresher = Executors.newSingleThreadExecutor();
	private final Executor openJournalInReaderRefresher = Executors.newSingleThreadExecutor();
	private final Executor downloadJournalInReaderRefresher = Executors.newSingleThreadExecutor();
	/**
	 * Journal named by the last remove request; reactTo also mirrors it in activityState() under
	 * JOURNAL_TO_BE_REMOVED_KEY so onCreate can restore it.
	 */
	private Journal journalAboutToBeRemoved;
	private final Executor refresher = Executors.newSingleThreadExecutor();

	public CategorizedShelfSpec spec(){
		return null;
	}
	
	public DownloadLibraryFragment getLibrary() {
		return library;
	}

	public LocalLibraryFragment getMyLibrary() {
		return myLibrary;
	}
	
	public TextView getLibraryName(){
		return library_name;
	}

	/**
	 * publisherId is not used: every publisher gets the same transformer from the factory.
	 */
	public BitmapTransformer getCoverTransformerOfDownloadedJournals(long publisherId) {
		return JournalCoverTransformerFactory.getJournalCoverTransformer(this);
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		// The superclass gets the first chance at the id; only when it returns null is the remove
		// dialog built here, and any other id gives null.
		Dialog d = super.onCreateDialog(id, args);
		if (d == null) {
			switch (id) {
			case Dialogs.REMOVE_JOURNAL_DIALOG_ID:
				d = dialogs.newRemoveDialog();
				break;
			default:
				d = null;
			}
		}
		return d;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Returning to the activity reloads the publications in the background, then redraws and
		// reloads the catalog.
		refreshLibrary();
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == ReaderActivity.REQUEST) {
			// The adapter is redrawn on every return from the reader, whatever the result code.
			recreateLibrary();
			// The reader asks for a newer edition.xml: the edition is downloaded again.
			if (library != null && data != null && data.getBooleanExtra(ReaderActivity.SHOULD_REDOWNLOAD_EDITION_XML, false)) {
				// Matches by edition id; when EDITION_ID is absent getLongExtra gives 0, so only a
				// journal with id 0 would match.
				for (JournalView view : library.adapter().views().values()) {
					if (view.journal().id() == data.getLongExtra(ReaderActivity.EDITION_ID, 0)) {
						view.downloadJournal(null);
					}
				}
			}
		}
		// Request codes 42 and 44 both return from a login screen, and only 44 reports the login
		// to analytics. Result code 0 with data is treated as success, and 43 opens help instead.
		if ((requestCode == EglLoginActivity.REQUEST_LOGIN) || 
			(requestCode == 44)) {
			if(resultCode == 0 && data != null){
				String login = data .getStringExtra("login_key");
				if(requestCode == 44){
					AnalyticsTracker.getInstance().loginAuthenticated(login);
				}
				// Saved in the activity's private preferences under the same key the result
				// carried; commit() writes synchronously.
				getPreferences(0).edit().putString(
						"login_key", 
								login)
				.commit();
				// a autenticação foi feita com sucesso
				LockedContent.newInstance().unlockContent();
				refreshLibrary();
				// The catalog is reloaded here only when it is the view on screen; the refresh
				// started just above reloads it again after its background work.
				if (activityState().get(DISPLAYED_CHILD_KEY) == Integer.valueOf(LIBRARY)) library.load();
				barFragment.setupLoginButton(login);
				// A login with several credentials lets the user choose the one to use.
				if (DefaultCactusWithCredentials.signinCredentials.size() > 1) {
					startActivity(new Intent(this, CredentialSelectorActivity.class).putExtra(CredentialSelectorActivity.PROFILE_LIST_KEY,
							new ParcelableCredentialList(DefaultCactusWithCredentials.signinCredentials)));
				}
			}
			if(resultCode == 43){
				showHelp();
			}
		}
		// Request 30 returning result 42 leads into the login screen, whose result later arrives
		// here under REQUEST_LOGIN.
		if(requestCode == 30){
			if(resultCode == 42){
				startActivityForResult(new Intent(this, AbstractLoginActivity.class), EglLoginActivity.REQUEST_LOGIN);
			}
		}
		
		// The superclass sees each result after this class has handled it.
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	protected void onCreate(Bundle savedInstanceState) {
		LogU.d("Activity","Iniciando AbstractDefaultNewsstand");
		super.onCreate(savedInstanceState);

		// Normal-size screens in landscape are forced to portrait; the landscapeOnly check below
		// runs later, so it wins when both apply.
		if (ScreenInfo.isLandscape() && ScreenInfo.isNormal())
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// Below API 17 the wpaint assets are copied to external storage.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
			Psd.copyAssets(getAssets(), "wpaint", "/sdcard/wpaint");
		}

		if(ShelfSpec.get().landscapeOnly())
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

		setContentView(R.layout.newsstand_default);

		library_name = (TextView) findViewById(R.id.lib_name);
		if( !ShelfSpec.get().hasLibraryNames() ) library_name.setVisibility(View.GONE);

		// Both bars come from subclasses and receive this activity as their controller before the
		// transaction adds them.
		barFragment = topFragment();
		barFragment.setNewsstandController(this);

		bottomBarFragment = bottomBarFragment();
		bottomBarFragment.setNewsstandController(this);
         
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		
		ft.add(R.id.top_bar_fragment, (Fragment) barFragment);
		ft.add(R.id.bottom_bar_fragment, (Fragment) bottomBarFragment);
		// Top and bottom advertisement slots load from an address made of the reader domain, the
		// path returned by CaesarCypher.unmess and the top bar's default publisher.
		ft.add(R.id.sponsor_fragment, new AdvertisementFragment("https://"+ReaderSpec.get().domainName()+CaesarCypher.unmess("1gljlwdosdjhv1frp1eu2ulfkUhdghu2jhwDgv[poBsxeolfdwlrqLg@")+barFragment.defaultPublisher()+"&device=ANDROID&version=1.0",
				"ADVERTISEMENT_COVER_TOP",
				new Size(ScreenInfo.screenWidth(),-12)));
		ft.add(R.id.sponsor_fragment_bottom, new AdvertisementFragment("https://"+ReaderSpec.get().domainName()+CaesarCypher.unmess("1gljlwdosdjhv1frp1eu2ulfkUhdghu2jhwDgv[poBsxeolfdwlrqLg@")+barFragment.defaultPublisher()+"&device=ANDROID&version=1.0",
				"ADVERTISEMENT_COVER_BAR",
				new Size(ScreenInfo.screenWidth(),-12)));
		ft.commit();
		
		// Restores the pending removal so the remove dialog still acts on the right journal after
		// re-creation.
		journalAboutToBeRemoved = (Journal)activityState().get(Dialogs.JOURNAL_TO_BE_REMOVED_KEY);
		// activityState() is checked first, then the saved bundle; getInt returns 0 when
		// current_library_configuration is absent, and 0 matches neither branch below, so no view
		// is shown then.
		Integer lastViewDisplayed = (Integer) activityState().get(DISPLAYED_CHILD_KEY);
		if (lastViewDisplayed == null && savedInstanceState != null)
			lastViewDisplayed = savedInstanceState.getInt("current_library_configuration");
		
		// With no remembered view, the catalog of the top bar's default publisher opens.
		if (lastViewDisplayed != null) {
			if (lastViewDisplayed == LIBRARY) {
				// A missing publisher id falls back to ShelfSpec's publisher.
				Long publisherId = (Long) activityState().get(LIBRARY + OF);
				if (publisherId == null) publisherId = ShelfSpec.get().publisherId();
				showLibraryOf(publisherId);
				barFragment.switchToView(LIBRARY, publisherId);
			}
			
			if (lastViewDisplayed == MY_LIBRARY) {
				Long publisherId = (Long) activityState().get(MY_LIBRARY + OF);
				if (publisherId == null) publisherId = ShelfSpec.get().publisherId();
				showMyLibraryOf(publisherId);
				barFragment.switchToView(MY_LIBRARY, publisherId);
			}
		}
		else
			showLibraryOf(barFragment.defaultPublisher());
		
		// Reauthentication runs once per activityState() lifetime: the flag is stored right after
		// the first call, so re-creation skips it.
		final String REAUTHENTICATED_KEY = "REAUTHENTICATED";
		
		if(!activityState().containsKey(REAUTHENTICATED_KEY)){
			barFragment.reauthenticate(this);
			activityState().put(REAUTHENTICATED_KEY, true);
		}
	}
	
	/**
	 * Replaces only the top advertisement, rebuilt for the current default publisher;
	 * commitAllowingStateLoss lets it run even after the activity's state was saved.
	 */
	public void setupSponsorFragments(){
		
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.sponsor_fragment, new AdvertisementFragment("https://"+ReaderSpec.get().domainName()+CaesarCypher.unmess("1gljlwdosdjhv1frp1eu2ulfkUhdghu2jhwDgv[poBsxeolfdwlrqLg@")+barFragment.defaultPublisher()+"&device=ANDROID&version=1.0",
				"ADVERTISEMENT_COVER_TOP",
				new Size(ScreenInfo.screenWidth(),-12)));
		ft.commitAllowingStateLoss();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// shutdown() lets queued tasks finish but rejects new ones.
		dismissOfflineDialogIfActive();
		((ExecutorService) removeAllJournalsRefresher).shutdown();
		((ExecutorService) openJournalInReaderRefresher).shutdown();
		((ExecutorService) downloadJournalInReaderRefresher).shutdown();
		((ExecutorService) refresher).shutdown();
	}
	
	public void finish(){
		// Every finish logs the user out through the top bar first.
		barFragment.logout();
		super.finish();
	}

	class DismissOfflineMessageAction implements DialogInterface.OnClickListener {
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	}

	/**
	 * Builds the dialogs; all are non-cancelable, so the user must press a button to close them.
	 */
	class Dialogs {
		public static final String CANCEL_REQUEST_EVENT = "cancel_request_event";
		public static final int STOP_DOWNLOADING_JOURNAL_DIALOG_ID = 479;
		public static final String JOURNAL_TO_CANCEL_DOWNLOAD_KEY = "journal_to_cancel_download";
		private static final String JOURNAL_TO_BE_REMOVED_KEY = "journal_to_be_removed_key";
		private static final int REMOVE_JOURNAL_DIALOG_ID = 5646;

		private Dialogs() {}

		AlertDialog newMessageDialog(String message){
			return new AlertDialog.Builder(AbstractDefaultNewsstandActivity.this)
			.setMessage(message)
			.setTitle(getString(R.string.dl_aviso))
			.setCancelable(false)
			.setPositiveButton(R.string.dl_ok,
					new DismissOfflineMessageAction())
					.create();

		}

		AlertDialog newRemoveDialog() {
			return new AlertDialog.Builder(AbstractDefaultNewsstandActivity.this)
			.setMessage(R.string.dl_remove_question)
			.setCancelable(false)
			.setPositiveButton(R.string.lb_yes, new RemoveJournalAction())
			.setNegativeButton(R.string.lb_no, new CancelRemoveJournalAction())
			.create();

		}
		
		AlertDialog removeAllJournalDialog(List<Journal> journals) {
			return new AlertDialog.Builder(AbstractDefaultNewsstandActivity.this)
			.setMessage(R.string.dl_removeall_journal)
			.setCancelable(false)
			.setPositiveButton(R.string.lb_confirm_yes, new RemoveAllJournalAction(journals))
			.setNegativeButton(R.string.lb_confirm_no, new CancelRemoveJournalAction())
			.create();
		}

	}

	/**
	 * Only redraws views from the adapter's current data, nothing is fetched; does nothing while
	 * the downloaded library is shown, because library is null then.
	 */
	public void recreateLibrary(){
		if(library!=null)
			if (library.adapter() != null)
				library.adapter().notifyDataSetChanged();
	}

	/**
	 * publisherId is not used: every view is a TitledJournalView2 with its details visible.
	 */
	public JournalViewFactory viewFactory(long publisherId) {

		return new JournalViewFactory() {

			@Override
			public JournalView newView(Context ctx) {
				final TitledJournalView2 view = new TitledJournalView2(ctx);
				view.getDetails().setVisibility(View.VISIBLE);
				return view;
			}
		};
	}

	/**
	 * Only one library field is set at a time, so the removal and re-show hit whichever view is
	 * open, and that view is rebuilt for ShelfSpec's publisher.
	 */
	class RemoveJournalAction implements DialogInterface.OnClickListener {
		public void onClick(DialogInterface dialog, int which) {
			if (myLibrary != null){
				myLibrary.journalRemovedByUser(journalAboutToBeRemoved);
				showMyLibraryOf(ShelfSpec.get().publisherId());
			}
			if (library != null) {
				library.journalRemovedByUser(journalAboutToBeRemoved);
				showLibraryOf(ShelfSpec.get().publisherId());
			}
		}
	}
	
	
	@Override
	public void showLibraryOf(long publisherId) {
		// Each call builds a new fragment, registers it under "DLF" in Registry, records view and
		// publisher in activityState() and swaps it into the container.
		AnalyticsTracker.getInstance().libraryShowAll();

		
		destroyLibraries();
		// The title is the selected category when CategorySelectPopup has one, otherwise a fixed
		// catalog title.
		if(CategorySelectPopup.categoryName!=null) library_name.setText(CategorySelectPopup.categoryName); else library_name.setText("NOVOS TÍTULOS");
		final String LIBRARY_OF_KEY = LIBRARY + OF;

		library = new DownloadLibraryFragment(publisherId, viewFactory(publisherId));
		Registry.put("DLF", library);
		activityState().put(DISPLAYED_CHILD_KEY,LIBRARY);
		activityState().put(LIBRARY_OF_KEY, library.publisherId());

		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.container, library);
		ft.commitAllowingStateLoss();
		library.setAdapterObserver(this);
	}
        
        public Fragment getCurrentLibrary(){
            return this.currentLibrary;
        }
        
	/**
	 * Drops only the references; the fragments leave the screen through the next replace.
	 */
	public void destroyLibraries(){
		myLibrary = null;
		library = null;
	}
	
	@Override
	public void showMyLibraryOf(long publisherId) {
		destroyLibraries();
		if(CategorySelectPopup.categoryName!=null) library_name.setText(CategorySelectPopup.categoryName); else library_name.setText("MEUS LIVROS");
		myLibrary = new LocalLibraryFragment(publisherId, viewFactory(publisherId));
		myLibrary.setAdapterObserver(this);

		final String MY_LIBRARY_OF_KEY = MY_LIBRARY + OF;

		activityState().put(DISPLAYED_CHILD_KEY,MY_LIBRARY);
		activityState().put(MY_LIBRARY_OF_KEY, myLibrary.publisherId());

		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.container, myLibrary);
		ft.commitAllowingStateLoss();
	}
	
	public void showBookmarks() {
		destroyLibraries();
		// Stores BOOKMARKS, which onCreate does not restore.
		activityState().put(DISPLAYED_CHILD_KEY,3);
		bookmarksFragment = new BookmarksFragment();

		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.container, bookmarksFragment);
		ft.commitAllowingStateLoss();
	}
	
	public void showTerms() {
		// destroyLibraries is not called here, so library or myLibrary keeps its value behind the
		// terms.
		library_name.setText("REGRAS DE USO");
		activityState().put(DISPLAYED_CHILD_KEY,4);
		termsFragment = new TermsFragment();

		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.container, termsFragment);
		ft.commitAllowingStateLoss();
	}
	
	public void showOutTime() {
		Intent intent = new Intent(this, TimeoutActivity.class);
		startActivity(intent);
	}
	
	public void mRequestPurchaseResponse(BaseBillingService.RequestPurchase pRequest, BillingConsts.ResponseCode pCode) {
		
	}

	public void showHelp() {
		Intent intent = new Intent(this, HelpActivity.class);
		// Help takes its configuration from an ads XML address for the top bar's default
		// publisher.
		intent.putExtra("config_xml_url", "https://"+ReaderSpec.get().domainName()+".galvidor.com.br/richReader/getAdsXml?publicationId="+barFragment.defaultPublisher()+"&device=ANDROID&version=1.0");
		intent.putExtra("advertise_id", "ADVERTISEMENT_CONTENT_ABOUT");
		startActivity(intent);
		
	}

	class CancelRemoveJournalAction implements DialogInterface.OnClickListener {
		public void onClick(DialogInterface dialog, int which) {
			// Clears the field only; the copy in activityState() remains.
			journalAboutToBeRemoved = null;
			dialog.cancel();
		}
	}
	
	/**
	 * Requires the downloaded library to be shown, since onClick reads myLibrary.adapter().
	 */
	class RemoveAllJournalAction implements DialogInterface.OnClickListener {
		private List<Journal> journals;
		
		public RemoveAllJournalAction(List<Journal> journals) {
			this.journals = journals;
		}

		public void onClick(DialogInterface dialog, int which) {
			// Downloads are stopped on the UI thread before deletion starts on the removal
			// executor.
			for (Journal journal: journals) {
				myLibrary.adapter().stopDownloadingJournal(journal);
			}
			new RemoveJournalsTask(journals).executeOnExecutor(removeAllJournalsRefresher);
		}
	}
	
	private class RemoveJournalsTask extends AsyncTask<Void, Void, Void> {
		private List<Journal> journals;
		
		public RemoveJournalsTask(List<Journal> journals) {
			this.journals = journals;
		}

		@Override
		protected void onPreExecute() {
			LoadingActivity.openFor(AbstractDefaultNewsstandActivity.this, "Apagando edições...", true);
		}

		@Override
		protected Void doInBackground(Void... args) {
			for (Journal journal: journals) {
				// Removal runs on the executor thread, not the UI thread.
				myLibrary.journalRemovedByUser(journal);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			LoadingActivity.closeFrom(AbstractDefaultNewsstandActivity.this);
			// Frees in-memory bitmaps before the downloaded library is rebuilt for ShelfSpec's
			// publisher and loaded, so removed editions disappear.
			BitmapInMemoryCache.get().release();
			showMyLibraryOf(ShelfSpec.get().publisherId());
			if (myLibrary != null) myLibrary.load();
		}

	}
	
	public void downloadJournalInReader(DefaultCoverView cover, Journal journal) {
		// The download goes through the cover; the journal argument is not kept by the task.
		new DownloadJournalInReaderTask(cover, journal).executeOnExecutor(downloadJournalInReaderRefresher);
	}
	
	private class DownloadJournalInReaderTask extends AsyncTask<Void, Void, Void> {
		private DefaultCoverView cover;

		public DownloadJournalInReaderTask(DefaultCoverView cover, Journal journal) {
			this.cover = cover;
		}

		@Override
		protected void onPreExecute()  {
			LoadingActivity.openFor(AbstractDefaultNewsstandActivity.this, "Abrindo edição...", true);
		}

		@Override
		protected Void doInBackground(Void... args) {
			// Runs on the executor thread behind the loading screen.
			cover.downloadJournal(null);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			LoadingActivity.closeFrom(AbstractDefaultNewsstandActivity.this);
			BitmapInMemoryCache.get().release();
		}
	}
	
	public void openJournalInReader(Journal journal) {
		new OpenJournalInReaderTask(journal).executeOnExecutor(openJournalInReaderRefresher);
	}
	
	private class OpenJournalInReaderTask extends AsyncTask<Void, Void, Void> {
		private Journal journal;

		public OpenJournalInReaderTask(Journal journal) {
			this.journal = journal;
		}

		@Override
		protected void onPreExecute() {
			LoadingActivity.openFor(AbstractDefaultNewsstandActivity.this, "Abrindo edição...", true);
		}

		@Override
		protected Void doInBackground(Void... args) {
			// Waits two seconds in the background behind the loading screen; onPostExecute then
			// opens the reader on the UI thread, even if the wait was interrupted.
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				LogU.e("AbstractDefaultNewstandActivity", e);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			LoadingActivity.closeFrom(AbstractDefaultNewsstandActivity.this);
			BitmapInMemoryCache.get().release();
			openInReader(journal);
		}
	}
	
	public void deleteMyLibrary(long publisherId) {
		// Asks for confirmation only when the publisher has downloaded journals; a null or empty
		// list shows nothing.
		List<Journal> journals = Publisher.newInstance(publisherId).allMyJournals();
		if (journals != null && journals.size() > 0) {
			dialogs.removeAllJournalDialog(journals).show();
		}
	}

	@Override
	public void showLogin(long publisherId) {
		// publisherId is not used; the result arrives under REQUEST_LOGIN and is handled in
		// onActivityResult.
		Intent intent = new Intent(this, DefaultCactusLoginActivity.class);
		startActivityForResult(intent, EglLoginActivity.REQUEST_LOGIN);
	}

	/**
	 * Called once in onCreate; the returned object must also be a Fragment, since it is cast for
	 * the transaction.
	 */
	public abstract TopBarFragment topFragment();

	protected abstract BottomBarFragment bottomBarFragment();

	public abstract Class<? extends Activity> loginActivityClass();

	public abstract int publisherId();

	@Override
	public void reactTo(Event e) {
		// The superclass reacts first; each download event needs a Journal under journal_key,
		// since tagGA() is called on it.
		super.reactTo(e);
		if("ask_remove_journal".equals(e.get("event_name"))){
			journalAboutToBeRemoved = (Journal) e.get("journal_key");
			// Shows dialog REMOVE_JOURNAL_DIALOG_ID, which onCreateDialog builds as the remove
			// dialog.
			showDialog(Dialogs.REMOVE_JOURNAL_DIALOG_ID);
			activityState().put(Dialogs.JOURNAL_TO_BE_REMOVED_KEY, journalAboutToBeRemoved);
		}
		if("journal_download_started".equals(e.get("event_name"))){
			AnalyticsTracker.getInstance().downloadEditionInitiated(((Journal) e.get("journal_key")).tagGA());
		}		
		if("journal_downloaded_event".equals(e.get("event_name"))){
			AnalyticsTracker.getInstance().downloadEditionCompleted(((Journal) e.get("journal_key")).tagGA());
		}
	}

	@Override
	public void stopDownloadingJournal(Journal j) {
		// Requires the catalog to be on screen, since library is null otherwise.
		library.adapter().stopDownloadingJournal(j);
		AnalyticsTracker.getInstance().downloadEditionFail(j.tagGA());
	}

	@Override
	/**
	 * Null while my library, not the catalog, is shown.
	 */
	public JournalAdapter journalAdapter() {
		return library == null ? null : library.adapter();
	}

	@Override
	public void download(String journalSlug) {
		// Needs the catalog on screen, since journalAdapter() returns null otherwise.
		journalAdapter().download(journalSlug);
	}
	
	public void refreshLibrary() {
		// Refreshes queue on their own executor, so overlapping calls run one after another.
		new RefreshTask().executeOnExecutor(refresher);
	}
	
	private class RefreshTask extends AsyncTask<Void, Void, Void> {
		protected void onPreExecute() {
			LoadingActivity.openFor(AbstractDefaultNewsstandActivity.this);
		};
		
		@Override
		protected Void doInBackground(Void... args) {
			try {
				// Called only for its effect; any Throwable is logged as a warning, so
				// onPostExecute still closes the loading screen.
				Publisher.newInstance().availablePublication(true);
			}
			catch (Throwable e) {
				LogU.w("ADNA", e.getMessage());
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			LoadingActivity.closeFrom(AbstractDefaultNewsstandActivity.this);
			BitmapInMemoryCache.get().release();
                        // Redraws existing views first, then reloads the catalog if it is the view
                        // on screen.
                        recreateLibrary();
			if (library != null){
                            library.load();
			}
		}
	}
}
