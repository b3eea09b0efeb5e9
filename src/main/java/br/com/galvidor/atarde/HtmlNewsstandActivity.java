package br.com.galvidor.atarde;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

import br.com.galvidor.commons.billing.BaseBillingService;
import br.com.galvidor.commons.billing.BillingConsts;
import br.com.galvidor.shelves.activity.ScrollableNewsstandActivity;
import br.com.galvidor.shelves.fragment.TimeoutActivity;

/**
 * The scrollable newsstand, with its own launcher entry: the catalog's editions drawn from HTML
 * templates in a gallery, my library in a grid.
 */
public class HtmlNewsstandActivity extends ScrollableNewsstandActivity {

	/** Title and date, subtitle, description, price. */
	private static final String MAGAZINE = "<html><body><b>%@</b><br/><i>%@</i><p>%@</p><b>%@</b></body></html>";
	/** Title, date, price. */
	private static final String SMALL = "<html><body><b>%@</b><br/>%@<br/><b>%@</b></body></html>";
	/** Title, date, price. */
	private static final String MY_LIBRARY = "<html><body><b>%@</b><br/>%@<br/>%@</body></html>";
	/** Two blanks above the cover of the details. */
	private static final String DESCRIPTION_TITLE = "<html><body>%@%@</body></html>";
	/** Subtitle, description. */
	private static final String DESCRIPTION = "<html><body><h3>%@</h3><p>%@</p></body></html>";

	@Override
	protected int getNewsstandLayoutId() {
		return R.layout.newsstand_scrollable;
	}

	@Override
	public Drawable logoDrawable() {
		return getResources().getDrawable(R.drawable.logo);
	}

	@Override
	public Drawable actionResource() {
		return getResources().getDrawable(R.drawable.buy_bg);
	}

	@Override
	public Drawable sumaryResource() {
		return getResources().getDrawable(R.drawable.button_bg);
	}

	@Override
	public String descriptionHtmlLayout() {
		return DESCRIPTION;
	}

	@Override
	public String descriptionTitleHtmlLayout() {
		return DESCRIPTION_TITLE;
	}

	@Override
	public String magazineHtmlLayout() {
		return MAGAZINE;
	}

	@Override
	public String magazineSmallHtmlLayout() {
		return SMALL;
	}

	@Override
	public String magazineMyLibraryHtmlLayout() {
		return MY_LIBRARY;
	}

	@Override
	public int actionColor() {
		return Color.WHITE;
	}

	@Override
	protected BaseBillingService newBillingService() {
		return new AppBillingService();
	}

	@Override
	public void showOutTime() {
		startActivity(new Intent(this, TimeoutActivity.class));
	}

	@Override
	public void mRequestPurchaseResponse(BaseBillingService.RequestPurchase request, BillingConsts.ResponseCode responseCode) {
	}
}
