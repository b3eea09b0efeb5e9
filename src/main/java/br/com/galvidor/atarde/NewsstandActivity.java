package br.com.galvidor.atarde;

import android.app.Activity;

import br.com.galvidor.commons.billing.BaseBillingService;
import br.com.galvidor.shelves.activity.AbstractDefaultNewsstandActivity;
import br.com.galvidor.shelves.activity.DefaultCactusLoginActivity;
import br.com.galvidor.shelves.application.ShelfSpec;
import br.com.galvidor.shelves.fragment.BottomBarFragment;
import br.com.galvidor.shelves.fragment.DefaultBottomBar;
import br.com.galvidor.shelves.fragment.DefaultTopBar;
import br.com.galvidor.shelves.fragment.TopBarFragment;

/**
 * The newsstand: the top bar offers login and logout, help and refresh; the bottom bar the catalog and
 * my library tabs.
 */
public class NewsstandActivity extends AbstractDefaultNewsstandActivity {

	private final DefaultTopBar topBar = new DefaultTopBar();
	private final DefaultBottomBar bottomBar = new DefaultBottomBar();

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
		return (int) ShelfSpec.get().publisherId();
	}

	@Override
	protected BaseBillingService newBillingService() {
		return new AppBillingService();
	}
}
