/*
 * The default newsstand with fixed top and bottom bars and a four-item options menu. The menu ids
 * run up from Menu.FIRST, while the items show in the order onCreateOptionsMenu adds them. Each
 * time the menu opens, onPrepareOptionsMenu hides removing all of my library unless the displayed
 * child is my library. The publisher id comes from the registered ShelfSpec.
 */
package br.com.galvidor.atarde;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

import br.com.galvidor.commons.billing.BaseBillingService;
import br.com.galvidor.shelves.activity.AbstractDefaultNewsstandActivity;
import br.com.galvidor.shelves.activity.DefaultCactusLoginActivity;
import br.com.galvidor.shelves.application.ShelfSpec;
import br.com.galvidor.shelves.fragment.BottomBarFragment;
import br.com.galvidor.shelves.fragment.DefaultBottomBar;
import br.com.galvidor.shelves.fragment.DefaultTopBar;
import br.com.galvidor.shelves.fragment.TesteActivity;
import br.com.galvidor.shelves.fragment.TopBarFragment;

/**
 * The newsstand: the top bar offers login and logout, help and refresh; the bottom bar the catalog and
 * my library tabs; the options menu the terms of use, the period picker, the bookmarks explorer and
 * removing all of my library.
 */
public class NewsstandActivity extends AbstractDefaultNewsstandActivity {

	/**
	 * Made once with the activity; every call of topFragment and bottomBarFragment returns these
	 * same instances.
	 */
	private final DefaultTopBar topBar = new DefaultTopBar();
	private final DefaultBottomBar bottomBar = new DefaultBottomBar();

	/**
	 * The ids only need to differ from each other; they do not set the menu's order.
	 */
	static final int MENU_TERMS = Menu.FIRST;
	static final int MENU_BOOKMARKS = Menu.FIRST + 1;
	static final int MENU_DELETE_ALL = Menu.FIRST + 2;
	static final int MENU_PERIOD = Menu.FIRST + 3;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, MENU_TERMS, Menu.NONE, "Regras de uso");
		menu.add(Menu.NONE, MENU_PERIOD, Menu.NONE, "Período");
		menu.add(Menu.NONE, MENU_BOOKMARKS, Menu.NONE, "Marcadores");
		menu.add(Menu.NONE, MENU_DELETE_ALL, Menu.NONE, "Apagar meus livros");
		return true;
	}

	/** Removing all needs my library on screen (RemoveAllJournalAction stops its downloads). */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The displayed child is kept boxed in the activity state; comparing with equals on the
		// boxed MY_LIBRARY gives false, so the item stays hidden, when nothing has been stored
		// yet.
		menu.findItem(MENU_DELETE_ALL).setVisible(Integer.valueOf(MY_LIBRARY).equals(activityState().get(DISPLAYED_CHILD_KEY)));
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_TERMS:
			showTerms();
			return true;
		case MENU_PERIOD:
			// The period picker is TesteActivity.
			startActivity(new Intent(this, TesteActivity.class));
			return true;
		case MENU_BOOKMARKS:
			showBookmarks();
			return true;
		case MENU_DELETE_ALL:
			deleteMyLibrary(publisherId());
			return true;
		}
		// Any other id goes to the base class.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public TopBarFragment topFragment() {
		return topBar;
	}

	@Override
	protected BottomBarFragment bottomBarFragment() {
		return bottomBar;
	}

	@Override
	public Class<? extends Activity> loginActivityClass() {
		return DefaultCactusLoginActivity.class;
	}

	@Override
	public int publisherId() {
		// The spec's long is narrowed to int; a value outside the int range would not survive the
		// cast.
		return (int) ShelfSpec.get().publisherId();
	}

	@Override
	protected BaseBillingService newBillingService() {
		return new AppBillingService();
	}
}
