/*
 * Bottom bar for the reader. It inflates egl_bottom_bar and opens a popup for search, sections,
 * page thumbnails or bookmarks when the matching button is tapped. Callers first hand it an
 * Edition through useItWith, then call each set...Listener method, which builds that popup from
 * the edition and the button it belongs to. Tapping a button before its popup exists throws
 * IllegalStateException. The edition also drives setVisibility, which hides the search button when
 * the edition has no search database, while the vendor logo opens WebActivity.
 */
package br.com.galvidor.reader.view.bars;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import br.com.galvidor.commons.activity.WebActivity;
import br.com.galvidor.commons.device.ScreenInfo;
import br.com.galvidor.commons.util.Validate;
import br.com.galvidor.reader.R;
import br.com.galvidor.reader.ReaderActivity;
import br.com.galvidor.reader.content.Bookmark;
import br.com.galvidor.reader.content.Edition;
import br.com.galvidor.reader.content.PageSearchResult;
import br.com.galvidor.reader.content.PageSet;
import br.com.galvidor.reader.content.integrator.Esd;
import br.com.galvidor.reader.view.BottomBarView;
import br.com.galvidor.reader.view.popup.BookmarksPopup;
import br.com.galvidor.reader.view.popup.PageThumbnailPopup;
import br.com.galvidor.reader.view.popup.PopupSelectionListener;
import br.com.galvidor.reader.view.popup.SearchPopup;
import br.com.galvidor.reader.view.popup.SectionsPopup;
import br.com.galvidor.renderer.integrator.RichElementIndexItem;

import java.util.List;

public class EGLBottomBarView extends RelativeLayout implements BottomBarView {
	private final ReaderActivity context;
	/**
	 * Null until useItWith is called; setVisibility and every set...Listener method read it.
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
	 * Applied to the layout only on screens that are not large; see init.
	 */
	private final Drawable sponsorLogo;

	public EGLBottomBarView(ReaderActivity context, Drawable sponsorLogo) {
		super(context);
		this.context = context;
		this.sponsorLogo = sponsorLogo;
		init();
	}

	/**
	 * Calling this again does not rebuild popups already created, which keep the edition they were
	 * given.
	 */
	public void useItWith(Edition edition) {
		this.edition = edition;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (getVisibility() != View.VISIBLE) {
			return false;
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public void setVisibility(int visibility) {
		boolean hasSearchDatabase = Esd.getSearchDatabaseOf(edition).exists();
		searchButton.setVisibility(hasSearchDatabase ? visibility : View.GONE);
		sectionsButton.setVisibility(visibility);
		navigateButton.setVisibility(visibility);
		bookmarksButton.setVisibility(visibility);
		super.setVisibility(visibility);
	}

	/**
	 * Replaces any earlier sections popup; pageLabelListener is not null-checked and is handed on
	 * as it is.
	 */
	public void setSelectSectionListener(PopupSelectionListener<PageSet> listener, PopupSelectionListener<Integer> pageLabelListener) {
		Validate.notNull(listener, "listener cannot be null");
		validateStateOf(edition, "call #useItWith(edition) before setting a listener");
		sectionsPopup = new SectionsPopup(sectionsButton, edition, listener, pageLabelListener, SectionsPopup.Mode.TitledPageSets);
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
	
	public void setWPaintListener(OnClickListener listener) { }

	/**
	 * The layout is inflated into this view, so the button lookups search its own children;
	 * registerListeners must come after them because it dereferences the button fields.
	 */
	private void init() {
		setFocusable(true);
		LayoutInflater.from(getContext()).inflate(R.layout.egl_bottom_bar, this, true);

		searchButton = (Button) findViewById(R.id.r_search);
		sectionsButton = (Button) findViewById(R.id.r_sections);
		navigateButton = (Button) findViewById(R.id.r_navigate);
		bookmarksButton = (Button) findViewById(R.id.r_bookmarks);

		// On large screens the layout's sponsorLogo image is left as inflated.
		if (!ScreenInfo.isLarge()) {
			((ImageView) findViewById(R.id.sponsorLogo)).setImageDrawable(sponsorLogo);
		}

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

		bookmarksButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				validateStateOf(bookmarksPopup, "call #setBookmarkPopupListener to configure bookmarksButton");
				bookmarksPopup.show();
			}
		});

		// Passes the page to load to WebActivity under the URL_TO_LOAD extra.
		findViewById(R.id.logo_dp).setOnClickListener(new OnClickListener() {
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
