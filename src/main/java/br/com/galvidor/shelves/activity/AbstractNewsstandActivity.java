/*
 * Base for shelf activities that sell and open journal editions through in-app billing. onCreate
 * gets the billing service from the subclass factory, wraps a PurchaseObserver around a Handler
 * and registers it with ResponseHandler. onStart registers it again and onStop unregisters it,
 * while onDestroy unbinds the service. Purchase results flow back through the observer into the
 * subclass hooks download, mRequestPurchaseResponse and journalAdapter, and a supported-billing
 * answer starts a one-time restore of past transactions that is marked in preferences. Events from
 * observed components arrive in reactTo and open the stop-download dialog, the purchase flow or
 * the login screen, while state that must survive re-creation lives in a retained StateFragment's
 * map.
 */
package br.com.galvidor.shelves.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.util.Pair;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import br.com.galvidor.commons.analytics.AnalyticsTracker;
import br.com.galvidor.commons.analytics.AnalyticsTracker.PurchaseType;
import br.com.galvidor.commons.billing.AbstractPurchaseObserver;
import br.com.galvidor.commons.billing.BaseBillingService;
import br.com.galvidor.commons.billing.BaseBillingService.RequestPurchase;
import br.com.galvidor.commons.billing.BaseBillingService.RestoreTransactions;
import br.com.galvidor.commons.billing.BillingConsts.PurchaseState;
import br.com.galvidor.commons.billing.BillingConsts.ResponseCode;
import br.com.galvidor.commons.billing.Order;
import br.com.galvidor.commons.billing.ResponseHandler;
import br.com.galvidor.commons.device.ConnectivityInfo;
import br.com.galvidor.commons.log.LogU;
import br.com.galvidor.commons.util.ApplicationException;
import br.com.galvidor.commons.util.Event;
import br.com.galvidor.commons.util.Observer;
import br.com.galvidor.commons.util.Registry;
import br.com.galvidor.reader.ReaderActivity;
import br.com.galvidor.reader.application.ReaderSpec;
import br.com.galvidor.shelves.R;
import br.com.galvidor.shelves.application.Constants;
import br.com.galvidor.shelves.application.ShelfSpec;
import br.com.galvidor.shelves.content.Journal;
import br.com.galvidor.shelves.content.JournalAdapter;
import br.com.galvidor.shelves.content.integrator.CactusWithCredentials;
import br.com.galvidor.shelves.content.integrator.Publisher;
import br.com.galvidor.shelves.fragment.JournalDescriptionFragment;
import br.com.galvidor.shelves.integrator.JournalViewFactory;
import br.com.galvidor.shelves.view.DefaultCoverView;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class AbstractNewsstandActivity extends FragmentActivity implements Observer {

	/**
	 * Has no view; setRetainInstance(true) keeps this same instance, and so its map, when the
	 * activity is re-created, which lets onCreate read back the journal that was chosen for
	 * download cancellation.
	 */
	public static class StateFragment extends Fragment {

		public static final String TAG = "state_fragment";
		private final Map<String, Object> state = new HashMap<String, Object>();
		

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setRetainInstance(true);
		}
	}

	/**
	 * Builds the activity's alert dialogs; STOP_DOWNLOADING_JOURNAL_DIALOG_ID is the id that
	 * onCreateDialog maps to the cancel-download dialog.
	 */
	class Dialogs {

		public static final String JOURNAL_TO_CANCEL_DOWNLOAD_KEY = "journal_to_cancel_download";
		public static final int STOP_DOWNLOADING_JOURNAL_DIALOG_ID = 479;

		private Dialogs() {
		}

		AlertDialog newMessageDialog(String message) {
			return new AlertDialog.Builder(AbstractNewsstandActivity.this)
					.setMessage(message)
					.setTitle(AbstractNewsstandActivity.this.getString(R.string.dl_aviso))
					.setCancelable(false)
					.setPositiveButton(R.string.dl_ok, new DismissOfflineMessageAction()).create();
		}

		/**
		 * Yes calls stopDownloadingJournal with the journal stored by reactTo, and No only
		 * dismisses; setCancelable(false) keeps back from closing it, so one of the two buttons
		 * must be chosen.
		 */
		AlertDialog newCancelDownloadDialog() {
			return new AlertDialog.Builder(AbstractNewsstandActivity.this)
					.setMessage(R.string.dl_stop_downloading_journal_question)
					.setCancelable(false)
					.setPositiveButton(R.string.lb_yes, new StopDownloadingJournalAction())
					.setNegativeButton(R.string.lb_no, new CancelStopDownloadingJournalAction())
					.create();
		}
	}

	class DismissOfflineMessageAction implements DialogInterface.OnClickListener {

		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	}

	class CancelRemoveJournalAction implements OnClickListener {

		public void onClick(DialogInterface dialog, int which) {
			dialog.cancel();
		}
	}

	/**
	 * Reads the field at click time, so it acts on the journal most recently set by reactTo or
	 * restored from the retained state in onCreate.
	 */
	class StopDownloadingJournalAction implements OnClickListener {

		public void onClick(DialogInterface dialog, int which) {
			stopDownloadingJournal(stopDownloadingThisJournal);
		}
	}

	class CancelStopDownloadingJournalAction implements OnClickListener {

		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}

	}

	static class ViewHolder {

		static final String VIEW_HOLDER_KEY = "view_holder_key";

		GridView myLibraryView;
		ImageView helpView;
	}

	/**
	 * Receives billing callbacks through ResponseHandler on the given Handler; it is registered in
	 * onCreate and again in onStart, and unregistered in onStop.
	 */
	private class PurchaseObserver extends AbstractPurchaseObserver {

		public PurchaseObserver(Handler handler) {
			super(AbstractNewsstandActivity.this, handler);
		}

		@Override
		public void onBillingSupported(boolean supported) {
			if (supported) {
				LogU.i(TAG, "Application supports In-app Billing");
				// Runs the transaction restore only if no restore has yet succeeded; see
				// restoreDatabase.
				restoreDatabase();

			} else {
				LogU.i(TAG, "Application doesn't support In-app Billing");
			}
		}

		/**
		 * Each purchase state is tested on its own: PURCHASED records analytics and hands the
		 * product id to the subclass download, CANCELED records a failure and tells the user,
		 * REFUNDED tells the user and refreshes the shelf. dismissDialog runs for every state.
		 */
		@Override
		public void onPurchaseStateChange(Order order, int quantity) {
			if (order.purchaseState() == PurchaseState.PURCHASED) {
				AnalyticsTracker.getInstance().purchaseCompleted(order.productId(), "", order.productId(), "");
				LogU.i(TAG, "Successfully purchased item with id:" + order.productId());
				download(order.productId().toString());
			}

			if (order.purchaseState() == PurchaseState.CANCELED) {
				AnalyticsTracker.getInstance().purchaseFail(order.productId(), "Cancelado");
				showMessageDialog("A compra do item foi cancelada");
			}

			if (order.purchaseState() == PurchaseState.REFUNDED) {
				showMessageDialog("O item " + order.productId() + " foi rembolsado com sucesso");
				// The shown shelf locks the edition's cover again (another one makes its covers anew).
				if (journalAdapter() != null) {
					journalAdapter().notifyDataSetChanged();
				}
			}

			dismissDialog();
		}

		@Override
		public void onRequestPurchaseResponse(final RequestPurchase request, ResponseCode responseCode) {

			if (responseCode == ResponseCode.RESULT_OK) {
				LogU.d(TAG, "Product id", request.mProductId, ": purchase was successfully sent to server");
			} else if (responseCode == ResponseCode.RESULT_USER_CANCELED) {
				LogU.i(TAG, "Product id", request.mProductId, ": user canceled purchase");
			} else {
				LogU.w(TAG, "Product id", request.mProductId, ": purchase failed");
			}

			// The subclass hook receives every response code, whether the request succeeded, was
			// canceled or failed.
			mRequestPurchaseResponse(request, responseCode);
		}

		@Override
		public void onRestoreTransactionsResponse(RestoreTransactions request, ResponseCode responseCode) {
			if (responseCode == ResponseCode.RESULT_OK) {
				SharedPreferences prefs = getPreferences(MODE_PRIVATE);
				Editor edit = prefs.edit();
				// Only RESULT_OK sets this flag (the same key as DB_INITIALIZED), so after any
				// other code restoreDatabase asks for the restore again on the next
				// supported-billing answer.
				edit.putBoolean("db_initialized", true);
				edit.commit();
			}

			// The remaining codes are only logged; none of them sets the flag.
			if (responseCode == ResponseCode.RESULT_ITEM_UNAVAILABLE)
				LogU.w(TAG, "O item solicitado para compra encontra-se indisponível");

			if (responseCode == ResponseCode.RESULT_BILLING_UNAVAILABLE)
				LogU.w(TAG, "O serviço de In-app Billing está indisponível para esse aplicativo");

			if (responseCode == ResponseCode.RESULT_ERROR)
				LogU.w(TAG, "Erro durante a solicitação de compra");

			if (responseCode == ResponseCode.RESULT_USER_CANCELED)
				LogU.w(TAG, "Solicitação de compra cancelada");

			if (responseCode == ResponseCode.RESULT_DEVELOPER_ERROR)
				LogU.w(TAG, "Erro de programação durante a solicitação de compra");

		}

		@Override
		public void noAvailableAccount() {
			Toast.makeText(AbstractNewsstandActivity.this, R.string.lb_not_available_account, Toast.LENGTH_LONG).show();
		}
	}

	private static final String DB_INITIALIZED = "db_initialized";
	private static final String TAG = "AbstractNewstandActivity";

	private Handler handler;

	private BaseBillingService billingService;
	private PurchaseObserver purchaseObserver;
	private final Dialogs dialogs = new Dialogs();
	private WeakReference<AlertDialog> dialogRef;
	private Journal stopDownloadingThisJournal;
	private String link;
	private String linkName;
	/**
	 * Login screen opened by the "ask_to_login" event; setPriorityLoginActivity replaces it.
	 */
	private Class<?> priorityLoginActivity = DefaultCactusLoginActivity.class;

	protected abstract BaseBillingService newBillingService();

	public void setPriorityLoginActivity(Class<?> priorityLoginActivity) {
		this.priorityLoginActivity = priorityLoginActivity;
	}

	/**
	 * Starts ReaderActivity with request code ReaderActivity.REQUEST. With a cookie present it
	 * also looks up the linked edition id and its journal name and passes them, together with the
	 * cookie and the application name, as extras; the fields link and linkName keep the result of
	 * the last lookup.
	 */
	public void openInReader(Journal journal) {
		LogU.d(TAG, "Open reader for", journal);

		AnalyticsTracker.getInstance().libraryOpenEdition(PurchaseType.FREE, "", journal.tagGA());
		if (ShelfSpec.get().hasCookie()) {
			link = linkedEdition(journal);
			if (link != "") {
				linkName = Publisher.newInstance().getJournalNameByEditionId(link);
			}
		}

		Intent intent = new Intent(this, ReaderActivity.class);
		intent.putExtra("editionName", journal.editionXmlPath());
		intent.putExtra("edition.xml.url", ShelfSpec.get().editionXmlUrl(journal.id()));
		intent.putExtra(ReaderActivity.EDITION_TITLE, journal.title());
		intent.putExtra(ReaderActivity.EDITION_THUMB_URI, journal.thumbUri());
		if (ShelfSpec.get().hasCookie()) {
			intent.putExtra("cookie", ShelfSpec.get().cookie);
			intent.putExtra("application_name", ShelfSpec.get().applicationName());
			if (ShelfSpec.get().hasCookie()) {
				intent.putExtra("linked_edition_id", link);
				intent.putExtra("linked_edition_name", linkName);
			}
		}
		startActivityForResult(intent, ReaderActivity.REQUEST);
	}

	/**
	 * Searches CactusWithCredentials.result for a pair whose first element, as a string, equals
	 * the journal id and returns that pair's second element: for id 42 and a pair ("42", "107") it
	 * returns "107". A null or empty list, or no match, gives the empty string.
	 */
	public String linkedEdition(Journal journal) {
		String linkedId;
		if (CactusWithCredentials.result == null) {
			linkedId = "";
		} else {
			List<Pair<String, String>> list = CactusWithCredentials.result;
			String source = String.valueOf(journal.id());

			if ((list != null) && !list.isEmpty()) {
				for (Pair<String, String> pair : list) {
					if (String.valueOf(pair.first).equals(source)) {
						return pair.second.toString();
					}
				}
			}
			linkedId = "";
		}
		return linkedId;
	}

	/**
	 * Only STOP_DOWNLOADING_JOURNAL_DIALOG_ID yields a dialog; any other id returns null.
	 */
	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		AlertDialog dialog = null;
		switch (id) {
			case Dialogs.STOP_DOWNLOADING_JOURNAL_DIALOG_ID:
				dialog = dialogs.newCancelDownloadDialog();
				break;

			default:
				break;
		}
		return dialog;
	}

	/**
	 * Resets the shelf page number, then reads back from the retained map the journal waiting for
	 * a stop-download decision, so a re-created confirmation dialog still acts on the same
	 * journal.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ShelfSpec.get().setPageNumber(0);
		
		stopDownloadingThisJournal = (Journal) activityState().get(Dialogs.JOURNAL_TO_CANCEL_DOWNLOAD_KEY);

		// A null service from the subclass disables billing: no handler or observer is made, and
		// buy then shows only a failure toast.
		billingService = newBillingService();
		if (billingService != null) {
			billingService.setContext(this);
			handler = new Handler();
			purchaseObserver = new PurchaseObserver(handler);

			ResponseHandler.register(purchaseObserver);

			if (!billingService.checkBillingSupported()) {
			}

		} else {
			LogU.w(TAG, "BillingService is null, In-app billing is disabled");
		}
	}

	/**
	 * An earlier fragment tagged "dialog" is removed in the same transaction that shows the new
	 * one, and that transaction is added to the back stack.
	 */
	public void showDescriptionDialog(Journal journal, DefaultCoverView cover) {
		final FragmentTransaction ft = dismissDescriptionDialog();

		// Create and show the dialog.
		DialogFragment newFragment = new JournalDescriptionFragment(journal, cover);
		newFragment.show(ft, "dialog");
	}

	private FragmentTransaction dismissDescriptionDialog() {
		final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		final Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
		if (prev != null) {
			ft.remove(prev);
		}
		ft.addToBackStack(null);
		return ft;
	}

	/**
	 * Returns the map of the retained StateFragment, adding the fragment on first use (at once, so
	 * the next call finds it). If the commit throws (for example after state was saved), the error
	 * is only logged. The map is still returned, but its values will not be retained.
	 */
	public Map<String, Object> activityState() {
		StateFragment state = (StateFragment) getSupportFragmentManager().findFragmentByTag(StateFragment.TAG);
		if (state == null) {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			state = new StateFragment();
			ft.add(state, StateFragment.TAG);
			try {
				ft.commit();
				getSupportFragmentManager().executePendingTransactions();
			} catch (Throwable e) {
				LogU.w(TAG, e.getMessage());
			}
		}
		return state.state;
	}

	/**
	 * Registers the observer every time the activity becomes visible, matching the unregister in
	 * onStop, and then checks whether the logon session has timed out.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		ResponseHandler.register(purchaseObserver);
		checklogonTime();
	}

	@Override
	protected void onStop() {
		super.onStop();
		ResponseHandler.unregister(purchaseObserver);
	}

	/**
	 * Dispatches on the event's "event_name": a stop-download request stores the journal and shows
	 * the confirmation dialog, a buy request goes to showBuyDialog, and a login request opens
	 * priorityLoginActivity. A null event or an unknown name does nothing.
	 */
	public void reactTo(Event event) {
		Log.v("DBEUG", "reactTo");
		if (null != event) {

			if ("ask_confirm_stop_download_event".equals(event.get("event_name"))) {
				stopDownloadingThisJournal = (Journal) event.get("journal_key");
				showDialog(Dialogs.STOP_DOWNLOADING_JOURNAL_DIALOG_ID);
				// Also saved in the retained map, so onCreate can restore it if the activity is
				// re-created while the dialog is showing.
				activityState().put(Dialogs.JOURNAL_TO_CANCEL_DOWNLOAD_KEY, stopDownloadingThisJournal);
			}

			if (Constants.ASK_TO_BUY_JOURNAL.equals(event.get("event_name"))) {
				Journal buyingThisJournal = (Journal) event.get("journal_key");
				showBuyDialog(buyingThisJournal);
			}

			if ("ask_to_login".equals(event.get("event_name"))) {
				Intent it = new Intent(AbstractNewsstandActivity.this, priorityLoginActivity);
				startActivityForResult(it, EglLoginActivity.REQUEST_LOGIN);
			}
		}
	}

	/**
	 * Goes straight to the purchase request; subclasses can override it to show a dialog first.
	 */
	protected void showBuyDialog(Journal journal) {
		buy(journal.product());
	}

	private FragmentTransaction dismissDialog() {
		final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		final Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
		if (prev != null) {
			ft.remove(prev);
		}
		ft.addToBackStack(null);
		return ft;
	}

	/**
	 * Only a weak reference is kept, which lets dismissOfflineDialogIfActive close the latest
	 * message dialog without this activity keeping that dialog reachable.
	 */
	public void showMessageDialog(String message) {
		dialogRef = new WeakReference<AlertDialog>(dialogs.newMessageDialog(message));
		dialogRef.get().show();
	}

	protected void dismissOfflineDialogIfActive() {
		if (null != dialogRef) {
			if (null != dialogRef.get()) {
				dialogRef.get().dismiss();
			}
		}
	}

	@Override
	protected void onDestroy() {
		ShelfSpec.get().setPageNumber(0);
		super.onDestroy();
		// Unbinds only when onCreate obtained a billing service.
		if (null != billingService) {
			billingService.unbind();
		}
	}

	/**
	 * Every activity started from here, the reader and login screens included, also gets its
	 * request code as the "requestCode" extra.
	 */
	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		intent.putExtra("requestCode", requestCode);
		super.startActivityForResult(intent, requestCode);
	}

	public abstract void download(String productId);

	public abstract void showOutTime();

	public abstract JournalAdapter journalAdapter();

	public abstract void stopDownloadingJournal(Journal je);

	/**
	 * Returns null by default; subclasses can override it to give a factory per edition.
	 */
	public JournalViewFactory viewFactory(long editionId) {
		return null;
	}

	public abstract void mRequestPurchaseResponse(RequestPurchase request, ResponseCode responseCode);

	/**
	 * Reached from onBillingSupported only when billing is supported, so billingService is set
	 * here; the restore is asked for until a RESULT_OK response sets the flag.
	 */
	private void restoreDatabase() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		boolean initialized = prefs.getBoolean(DB_INITIALIZED, false);
		if (!initialized) {
			billingService.restoreTransactions();
		}
	}

	/**
	 * When offline or without billing, only a toast is shown and no purchase request is sent. An
	 * ApplicationException is reported as a missing-account message.
	 */
	public void buy(String productId) {
		if (ConnectivityInfo.isOffline() || billingService == null) {
			Toast.makeText(this, R.string.lb_buy_failed, Toast.LENGTH_LONG).show();
		} else {
			try {
				// String.valueOf turns a null product id into the string "null" instead of
				// throwing.
				billingService.requestPurchase(String.valueOf(productId), "");
			} catch (ApplicationException e) {
				showMessageDialog("Verifique se existe conta definida para o aplicativo Android Market no dispositivo");
			}
		}
	}

	/**
	 * "content_locked" (in LockedContent's preferences) defaults to true, so the timeout check runs
	 * only after content was explicitly unlocked. Minutes use integer division: 90,000 ms gives 1. A
	 * missing start time (0) gives a huge difference, which forces logout. A logout for time-out is
	 * told to the user.
	 */
	private void checklogonTime() {
		boolean check = false;
		ReaderSpec en = (ReaderSpec) Registry.get(ReaderSpec.KEY);
		SharedPreferences activtyPrefs = getSharedPreferences("_prefs", MODE_PRIVATE);
		if (!getSharedPreferences(en.name() + "_prefs", MODE_PRIVATE).getBoolean("content_locked", true) && (ShelfSpec.get().logonActivityChecking())) {
			check = true;
		}

		if (check) {
			long millisecondsNow = System.currentTimeMillis();
			long millisecondsStarted = activtyPrefs.getLong("LOGGED_TIME_START", 0);
			long diffMinutes = (millisecondsNow - millisecondsStarted) / (60 * 1000);
			// With a limit of 30, a session that started 31 minutes ago is logged out, while one
			// from 29 minutes ago is left alone.
			if (diffMinutes >= ShelfSpec.get().logonActivtyLimit) {
				// Only AbstractDefaultNewsstandActivity subclasses are logged out here, through
				// their top fragment; other subclasses leave an expired session as it is.
				if (this instanceof AbstractDefaultNewsstandActivity) {
					((AbstractDefaultNewsstandActivity) this).topFragment().logout();
					showOutTime();
				}
			}
		}
	}

}
