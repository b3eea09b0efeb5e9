/*
 * Bottom bar for the reader preview. It inflates default_reader_bottom_bar and opens a popup for
 * search, sections, page thumbnails, bookmarks or rich elements when the matching button is
 * tapped. An Edition must be supplied through useItWith before any set...Listener call, since each
 * builds its popup from that edition and the button it anchors to. Tapping a button whose popup
 * has not been built throws IllegalStateException. setVisibility hides search when the edition
 * lacks a search database. A help button, shown only when ReaderSpec enables help, opens
 * HelpActivity with a configuration address built from ReaderSpec values.
 */
package br.com.galvidor.reader.view.bars;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import br.com.galvidor.commons.activity.WebActivity;
import br.com.galvidor.commons.security.CaesarCypher;
import br.com.galvidor.commons.util.Validate;
import br.com.galvidor.reader.R;
import br.com.galvidor.reader.ReaderActivity;
import br.com.galvidor.reader.activity.HelpActivity;
import br.com.galvidor.reader.application.ReaderSpec;
import br.com.galvidor.reader.content.Bookmark;
import br.com.galvidor.reader.content.Edition;
import br.com.galvidor.reader.content.PageSearchResult;
import br.com.galvidor.reader.content.PageSet;
import br.com.galvidor.reader.content.integrator.Esd;
import br.com.galvidor.reader.view.BottomBarView;
import br.com.galvidor.reader.view.popup.BookmarksPopup;
import br.com.galvidor.reader.view.popup.PageThumbnailPopup;
import br.com.galvidor.reader.view.popup.PopupSelectionListener;
import br.com.galvidor.reader.view.popup.RichElementsPopup;
import br.com.galvidor.reader.view.popup.SearchPopup;
import br.com.galvidor.reader.view.popup.SectionsPopup;
import br.com.galvidor.renderer.integrator.RichElementIndexItem;

import java.util.List;

public class PreviewBottomBarView extends RelativeLayout implements BottomBarView {
	private final ReaderActivity context;
	/**
	 * Set only by useItWith; read by setVisibility and every set...Listener method.
	 */
	private Edition edition;

	private Button searchButton;
	private SearchPopup searchPopup;

	private Button sectionsButton;
	private SectionsPopup sectionsPopup;

	private Button navigateButton;
	private PageThumbnailPopup pageThumbnailPopup;

	private Button bookmarksButton;
	private BookmarksPopup bookmarksPopup;

	/**
	 * Has no popup; init gives it its click handler and hides it when help is disabled.
	 */
	private Button helpButton;

	private Button richElementsButton;
	/**
	 * Opened by the rich elements button, whose click handler throws IllegalStateException while
	 * this is null.
	 */
	private RichElementsPopup richElementsPopup;

	public PreviewBottomBarView(ReaderActivity context, Edition edition) {
		super(context);
		this.context = context;
		init();
	}

	public void useItWith(Edition edition) {
		this.edition = edition;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// A bar that is not VISIBLE returns false, so it neither reacts to nor consumes the touch.
		if (getVisibility() != View.VISIBLE) {
			return false;
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public void setVisibility(int visibility) {
		// Example: with no search database, setVisibility(VISIBLE) leaves search GONE and shows
		// sections, navigate, bookmarks and rich elements. helpButton is not touched here, so it
		// keeps the visibility init gave it.
		boolean hasSearchDatabase = Esd.getSearchDatabaseOf(edition).exists();
		searchButton.setVisibility(hasSearchDatabase ? visibility : View.GONE);
		sectionsButton.setVisibility(visibility);
		navigateButton.setVisibility(visibility);
		bookmarksButton.setVisibility(visibility);
		richElementsButton.setVisibility(visibility);
		super.setVisibility(visibility);
	}

	/**
	 * Replaces any earlier sections popup; pageLabelListener is not null-checked and is handed on
	 * as it is.
	 */
	public void setSelectSectionListener(PopupSelectionListener<PageSet> listener, PopupSelectionListener<Integer> pageLabelListener) {
		Validate.notNull(listener, "listener cannot be null");
		validateStateOf(edition, "call #useItWith(edition) before setting a listener");
		// Uses the SectionsPopup constructor that takes no mode argument.
		sectionsPopup = new SectionsPopup(sectionsButton, edition, listener, pageLabelListener);
	}

	public void setSelectPageThumbnailListener(PopupSelectionListener<PageSet> listener) {
		Validate.notNull(listener, "listener cannot be null");
		validateStateOf(edition, "call #useItWith(edition) before setting a listener");
		pageThumbnailPopup = new PageThumbnailPopup(context, navigateButton, edition, listener);
	}

	public void setSearchListener(PopupSelectionListener<PageSearchResult> listener) {
		Validate.notNull(listener, "listener cannot be null");
		validateStateOf(edition, "call #useItWith(edition) before setting a listener");
		// The edition fills two separate SearchPopup constructor parameters.
		searchPopup = new SearchPopup(searchButton, edition, listener, edition);
	}

	public void setBookmarkPopupListener(PopupSelectionListener<Bookmark> listener) {
		Validate.notNull(listener, "listener cannot be null");
		validateStateOf(edition, "call #useItWith(edition) before setting a listener");
		bookmarksPopup = new BookmarksPopup(bookmarksButton, context, edition, listener);
	}
	
	public void setSelectRichElementsListener(PopupSelectionListener<RichElementIndexItem> listener, List<RichElementIndexItem> richElementItemList){
	}
	
	public void setWPaintListener(OnClickListener listener) {}

	private void init() {
		setFocusable(true);
		// The layout is inflated into this view, so the lookups below search its own children and
		// must finish before registerListeners dereferences the buttons.
		LayoutInflater.from(getContext()).inflate(R.layout.default_reader_bottom_bar, this, true);

		searchButton = (Button) findViewById(R.id.r_search);
		sectionsButton = (Button) findViewById(R.id.r_sections);
		navigateButton = (Button) findViewById(R.id.r_navigate);
		bookmarksButton = (Button) findViewById(R.id.r_bookmarks);
		helpButton = (Button) findViewById(R.id.r_help);
		richElementsButton = (Button) findViewById(R.id.r_rich_elements);

		// Checked once at construction; nothing else in this class changes the help button's
		// visibility.
		if (!ReaderSpec.get().helpEnabled()) {
			helpButton.setVisibility(View.GONE);
		}
		helpButton.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				// Built at click time from the spec's domain name, a fixed segment decoded by
				// CaesarCypher.unmess, the publisher id, and fixed device and version parameters.
				Intent intent = new Intent(getContext(), HelpActivity.class);
				String url = "https://" + ReaderSpec.get().domainName() +
							 CaesarCypher.unmess("1gljlwdosdjhv1frp1eu2ulfkUhdghu2jhwDgv[poBsxeolfdwlrqLg@") +
							 ReaderSpec.get().publisherId() + "&device=ANDROID&version=1.0";
				// HelpActivity receives the address under config_xml_url, together with a fixed
				// advertise_id.
				intent.putExtra("config_xml_url", url);
				intent.putExtra("advertise_id", "advertisement_content_about");
				getContext().startActivity(intent);
			}
		});

		registerListeners();
	}

	private void registerListeners() {
		searchButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Throws IllegalStateException naming the missing setup call, rather than failing
				// with a NullPointerException inside show.
				validateStateOf(searchPopup, "call #setSearchListener to configure searchButton");
				searchPopup.show();
			}
		});

		navigateButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				validateStateOf(pageThumbnailPopup, "call #setSelectPageThumbnailListener to configure navigateButton");
				pageThumbnailPopup.show();
			}
		});

		sectionsButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				validateStateOf(sectionsPopup, "call #setSelectSectionListener to configure sectionsButton");
				sectionsPopup.show();
			}
		});

		richElementsButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Same guard as the other buttons; richElementsPopup must be non-null before show
				// runs.
				validateStateOf(richElementsPopup, "call #setSelectRichElementsListener to configure richElementsButton");
				richElementsPopup.show();
			}
		});

		bookmarksButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				validateStateOf(bookmarksPopup, "call #setBookmarkPopupListener to configure bookmarksButton");
				bookmarksPopup.show();
			}
		});

		// Passes the page to load to WebActivity under the URL_TO_LOAD extra.
		findViewById(R.id.digital_logo).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(getContext(), WebActivity.class);
				i.putExtra("URL_TO_LOAD", "http://www.reader-vendor.example");
				getContext().startActivity(i);
			}
		});
	}

	/**
	 * Shared guard for both a missing edition and a missing popup; the message names the call that
	 * must come first.
	 */
	private void validateStateOf(Object o, String message) {
		if (o == null) {
			throw new IllegalStateException(message);
		}
	}

	/**
	 * Returns null until setSelectPageThumbnailListener has been called.
	 */
	public PageThumbnailPopup thumbnails() {
		return pageThumbnailPopup;
	}
}
