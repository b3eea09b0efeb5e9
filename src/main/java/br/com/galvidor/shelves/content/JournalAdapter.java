/*
 * Backs a list of journals: keeps them in insertion order, with no two sharing a uid, and builds
 * one JournalView per uid through the factory. Each view is cached in a uid-keyed map, so later
 * getView calls hand back that journal's own view object rather than the recycled one. The adapter
 * also acts as an Observer, relaying a fixed set of event names to its own registered observers.
 * When the event says a journal was removed, it first resets that journal's view. Only addAll
 * refreshes the list; add, clear and stopLoadingJournals do not.
 */
package br.com.galvidor.shelves.content;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Toast;

import br.com.galvidor.commons.log.LogU;
import br.com.galvidor.commons.util.Event;
import br.com.galvidor.commons.util.Observable;
import br.com.galvidor.commons.util.Observer;
import br.com.galvidor.commons.util.Validate;
import br.com.galvidor.shelves.application.Constants;
import br.com.galvidor.shelves.integrator.JournalView;
import br.com.galvidor.shelves.integrator.JournalViewFactory;
import br.com.galvidor.shelves.view.DefaultCoverView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JournalAdapter extends BaseAdapter implements Observable, Observer {
	
	private static final String LOG_TAG = "JournalAdapter";
	
	/**
	 * Display order: getItem and getCount read positions straight from this list.
	 */
	protected final List<Journal> data = new ArrayList<Journal>();
	private final Context context;
    private final JournalViewFactory factory;

    private final List<Observer> observers = new ArrayList<Observer>();
	
    /*
	 * key - publication uid
	 * value - JournalView object
	 */
	private final Map<String,JournalView> views = new HashMap<String, JournalView>();
	
	public JournalAdapter(Context context, JournalViewFactory journalViewFactory) {
		Validate.notNull(journalViewFactory, "journalViewFactory cannot be null");

        this.context = context;
        this.factory = journalViewFactory;
    }
	
	/**
	 * reusableView is ignored, so each journal keeps its own view across scrolling; a null item
	 * gets a fresh, uncached view on every call.
	 */
	public View getView(int position, View reusableView, ViewGroup parent) {
		Journal journal = getItem(position);
		JournalView journalView = journal == null ? null : views.get(journal.uid());
		if (journalView == null) {
			journalView = factory.newView(context);
			if (journal != null) {
				views.put(journal.uid(), journalView);
			}
		}
		// The adapter is handed over too, as an Observer whose reactTo relays the view's events
		// onward.
		journalView.setJournal(journal, this);
		return (View) journalView;
	}

	public void addObserver(Observer observer) {
		Validate.notNull(observer, "observer cannot be null");
		observers.add(observer);
	}

	public void clearObservers() {
		observers.clear();
	}
	
	/**
	 * Skips any journal whose uid is already a key, so adding the same uid twice keeps only the
	 * first; it does not call notifyDataSetChanged.
	 */
	public void add(Journal journal) {
		if(!views.containsKey(journal.uid())) {
			views.put(journal.uid(), null);
			data.add(journal);
		}
	}
	
	public void addAll(List<Journal> journals) {
		for(Journal journal : journals ) {
			add(journal);
		}
		this.notifyDataSetChanged();
	}
	
	/**
	 * The popup dialog, when present, is shown and the journals are added straight away without
	 * waiting for it; its button only dismisses it.
	 */
	public void addAll(Publication pub) {
		if (pub.popup() != null) {
			final Publication.Popup popup = pub.popup();
			new AlertDialog.Builder(context)
				.setTitle(popup.title())
				.setMessage(popup.text())
				.setPositiveButton(popup.buttonLabel(), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.show();
		}
		this.addAll(pub.allJournals());
	}

	@Override
	public boolean isEmpty() {
		return this.getCount() == 0;
	}
	
	/**
	 * Events are routed by their event_name entry: the five names in the first test and
	 * ask_to_login are forwarded unchanged, the removed event is handled and then forwarded, and
	 * any other name or a null event is dropped.
	 */
	public void reactTo(Event event) {
		if (event != null) {
			if ("journal_downloaded_event".equals(event.get("event_name"))
					|| Constants.JOURNAL_DOWNLOAD_STARTED.equals(event.get("event_name"))
					|| Constants.ASK_TO_BUY_JOURNAL.equals(event.get("event_name"))
					|| "ask_confirm_stop_download_event".equals(event.get("event_name"))
					|| "journal_removed_from_library".equals(event.get("event_name"))) {
				notify(event);
			}
			// The view is reset before observers hear of the removal, so they already see the
			// journal as downloadable again.
			if (Constants.JOURNAL_REMOVED_EVENT_NAME.equals(event.get("event_name"))) {
				journalRemovedFromTheLibrary(event);
				notify(event);
			}
			if ("ask_to_login".equals(event.get("event_name"))) {
				notify(event);
			}
		}
	}

	public void notify(Event event) {
		notifyObservers(event);
	}

	private void notifyObservers(final Event event) {
		// reactTo has already reset the removed journal's view, so observers get every event as it is.
		for (Observer observer : observers) {
			observer.reactTo(event);
		}
	}

	/**
	 * The journal must be stored under journal_key or this throws; a journal whose view was never
	 * built has a null map value and is skipped.
	 */
	private void journalRemovedFromTheLibrary(Event event) {
		Journal removedJournal = (Journal) event.get("journal_key");
		
		if (removedJournal == null) {
			throw new NullPointerException("removed journal was null");
		}
		
		JournalView view = views.get(removedJournal.uid());
		if (view != null) {
			view.journalAvailableForDownloadAgain();
		}
	}
	
	public void stopDownloadingJournal(Journal journal) {
		// A journal added but never displayed maps to null here, which only logs a warning.
		JournalView journalView = views.get(journal.uid());
		if (journalView == null) {
			LogU.w(LOG_TAG, "Calling cancel in a JournalView that still does'nt exists");
		} else {
			journalView.stopDownloadingJournal();
		}
	}

	/**
	 * Does not refresh the list; a following addAll triggers notifyDataSetChanged.
	 */
	public void clear() {
		data.clear();
		views.clear();
	}
	
	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}
	
	/**
	 * Only reinitialises DefaultCoverView's static executor; the adapter's data is untouched.
	 */
	public void stopLoadingJournals() {
		DefaultCoverView.reinitExecutor();
	}
	
	/**
	 * Returns the live map, so changes made through it alter the adapter's cache.
	 */
	public Map<String,JournalView> views() {
		return views;
	}

	public int getCount() {
		return data.size();
	}

	public Journal getItem(int position) {
		return data.get(position);
	}

	/**
	 * The id is the position, so ids shift when earlier items are removed.
	 */
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Matches journalId against each journal's product, not its uid; with no match nothing
	 * happens, otherwise the list is refreshed and a long toast is shown.
	 */
	public void download(String journalId) {
		Journal journal = getJournalByProductId(journalId);
		if (journal != null) {
			journal.grabThumbnail(null);
			notifyDataSetChanged();
			
			CharSequence message = "Edição de " + journal.title() + " disponível para Download";
			Toast toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
			toast.show();
		}
	}

	/**
	 * Linear scan in display order returning the first match; journalId must not be null since
	 * equals is called on it.
	 */
	private Journal getJournalByProductId(String journalId) {
		Journal journal;
		for (Journal journalItem : data) {
			if (journalId.equals(journalItem.product())) {
				journal = journalItem;
				return journal;
			}
		}
		return null;
	}
	
	/**
	 * Removes the first journal equal to the argument, drops its cached view, then refreshes the
	 * list.
	 */
	protected void remove(Journal journal) {
		data.remove(journal);
		views.remove(journal == null ? null : journal.uid());
		notifyDataSetChanged();
	}

	/**
	 * The live backing list, not a copy.
	 */
	public List<Journal> getData() {
		return data;
	}

}
