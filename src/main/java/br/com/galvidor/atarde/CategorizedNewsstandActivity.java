/*
 * A newsstand screen driven by the server's category tree: tapping the title opens a popup of the
 * tree's top-level categories and reloads the catalog for the one picked. Cover views made while
 * my library is shown swap their buy button for a remove button that raises an event instead of
 * deleting directly. Favourites are worked out on each call from the device's bookmarks crossed
 * with my library. The spec is the registered ShelfSpec, and billing goes through
 * AppBillingService.
 */
package br.com.galvidor.atarde;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import br.com.galvidor.commons.awt.Listener;
import br.com.galvidor.commons.billing.BaseBillingService;
import br.com.galvidor.commons.billing.BillingConsts;
import br.com.galvidor.commons.log.LogU;
import br.com.galvidor.commons.util.Event;
import br.com.galvidor.reader.content.Bookmark;
import br.com.galvidor.reader.content.integrator.BookmarkManager;
import br.com.galvidor.reader.integrator.CDServices;
import br.com.galvidor.shelves.activity.AbstractCategorizedNewstandActivity;
import br.com.galvidor.shelves.activity.DefaultCactusLoginActivity;
import br.com.galvidor.shelves.activity.spec.CategorizedShelfSpec;
import br.com.galvidor.shelves.application.Constants;
import br.com.galvidor.shelves.application.ShelfSpec;
import br.com.galvidor.shelves.content.Journal;
import br.com.galvidor.shelves.content.LibraryLoader;
import br.com.galvidor.shelves.content.Publication;
import br.com.galvidor.shelves.content.integrator.CactusWithCredentials;
import br.com.galvidor.shelves.content.integrator.Category;
import br.com.galvidor.shelves.fragment.CategorySelectPopup;
import br.com.galvidor.shelves.fragment.TimeoutActivity;
import br.com.galvidor.shelves.integrator.JournalView;
import br.com.galvidor.shelves.integrator.JournalViewFactory;
import br.com.galvidor.shelves.view.TitledJournalView2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The categorized newsstand, with its own launcher entry: the server's category tree beside the
 * shelf, my library, the favourites (the editions with a bookmarked page) and my annotations.
 */
public class CategorizedNewsstandActivity extends AbstractCategorizedNewstandActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The title picks a category of the tree from a popup.
		final TextView title = (TextView) findViewById(R.id.title);
		title.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The loader is read from the activity state on each tap, so the tap uses whatever
				// loader is current then; before the tree has loaded there is nothing to offer and
				// the tap does nothing.
				final LibraryLoader loader = (LibraryLoader) activityState().get(LibraryLoader.KEY);
				if (loader.categoryRoot() == null) {
					return;
				}
				// The popup takes its items through this static field, so it is filled just before
				// each popup is built.
				CategorySelectPopup.data = loader.categoryRoot().children();
				new CategorySelectPopup(title, CategorizedNewsstandActivity.this, new Listener<String>() {

					@Override
					public boolean on(String id) {
						// The id is searched from the root on each pick; an id found nowhere gives
						// null, which shows the all-books title and passes null on to
						// loadPublication.
						final Category category = find(loader.categoryRoot(), id);
						title.setText(category == null ? getString(R.string.all_books) : category.name());
						loader.loadPublication(category);
						return true;
					}
				}).show();
			}
		});
	}

	/** The category of the tree with that id, or null. */
	private static Category find(Category tree, String id) {
		// Depth first: each child is compared, then its own subtree, before the next sibling, and
		// the root itself is never compared; for root→[A→[A1], B] and the id of A1, A fails, the
		// search goes into A and returns A1 before B is looked at. With repeated ids the first in
		// this order wins.
		for (Category child : tree.children()) {
			final Category found = child.id().equals(id) ? child : find(child, id);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	@Override
	protected List<Category> categories() {
		return CactusWithCredentials.getCategories();
	}

	@Override
	protected JournalViewFactory journalViewFactory() {
		return new JournalViewFactory() {

			@Override
			public JournalView newView(Context context) {
				final TitledJournalView2 view = new TitledJournalView2(context);
				// In my library the cover's button asks to remove the edition.
				if (isShowingMyLibrary()) {
					view.cover().buyViewWillBeHandledByProgrammer();
					view.cover().buyView().setText(R.string.bt_deletar);
					view.cover().buyView().setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// The view's journal is read at click time, so a reused view asks to
							// remove the journal it shows then; the removal itself is left to
							// reactTo.
							final Event event = new Event("event_name", Constants.ASK_REMOVE_JOURNAL);
							event.put("journal_key", view.journal());
							reactTo(event);
						}
					});
				}
				return view;
			}
		};
	}

	@Override
	public Class<? extends Activity> loginActivityClass() {
		return DefaultCactusLoginActivity.class;
	}

	@Override
	public String sharingText(int index) {
		// A failed read is logged and gives null, so callers must accept having no sharing text.
		try {
			return CDServices.sharingTextOf(index);
		} catch (IOException e) {
			LogU.w("CategorizedNewsstand", e, "no sharing text for", index);
			return null;
		}
	}

	@Override
	public CategorizedShelfSpec spec() {
		return (CategorizedShelfSpec) ShelfSpec.get();
	}

	@Override
	public Publication myFavoritesPublication() {
		// The ids of every bookmarked edition go into a set first, so an edition with several
		// bookmarks still appears once, and the favourites keep my library's order.
		final Set<Long> marked = new HashSet<Long>();
		for (Bookmark bookmark : BookmarkManager.getInstance(this).all()) {
			marked.add(bookmark.editionId());
		}
		final List<Journal> favorites = new ArrayList<Journal>();
		for (Journal journal : myLibraryPublication().allJournals()) {
			if (marked.contains(journal.id())) {
				favorites.add(journal);
			}
		}
		return new Publication.Builder(1).setJournals(favorites).build();
	}

	@Override
	public void download(String productId) {
		journalAdapter().download(productId);
	}

	@Override
	public void showOutTime() {
		// The session ran out: the timeout screen opens over this one.
		startActivity(new Intent(this, TimeoutActivity.class));
	}

	@Override
	protected BaseBillingService newBillingService() {
		return new AppBillingService();
	}

	@Override
	public void mRequestPurchaseResponse(BaseBillingService.RequestPurchase request, BillingConsts.ResponseCode responseCode) {
	}
}
