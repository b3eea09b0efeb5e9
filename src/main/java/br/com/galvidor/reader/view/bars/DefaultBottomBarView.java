/*
 * Builds the reader's bottom toolbar from an inflated layout and routes each button to a popup for
 * sections, page thumbnails, search, bookmarks, annotations or rich elements, or to a help or web
 * screen. Callers must call useItWith(edition) first and then the set...Listener methods. Each of
 * those methods checks its listener and the edition and builds the matching popup. A button
 * clicked before its popup exists throws IllegalStateException from its click handler.
 * setVisibility recomputes the optional buttons on each call from ReaderSpec flags and, for
 * search, from whether the edition's search database exists, and a bar that is not visible refuses
 * all touches.
 */
package br.com.galvidor.reader.view.bars;

import android.content.Intent;
import android.graphics.Color;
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
import br.com.galvidor.reader.view.popup.AnnotationPopup;
import br.com.galvidor.reader.view.popup.BookmarksPopup;
import br.com.galvidor.reader.view.popup.PageThumbnailPopup;
import br.com.galvidor.reader.view.popup.PopupSelectionListener;
import br.com.galvidor.reader.view.popup.RichElementsPopup;
import br.com.galvidor.reader.view.popup.SearchPopup;
import br.com.galvidor.reader.view.popup.SectionsPopup;
import br.com.galvidor.renderer.integrator.RichElementIndexItem;

import java.util.List;

public class DefaultBottomBarView extends RelativeLayout implements BottomBarView {

	public static final int CREATE_PIN = 3;

	/**
	 * The reader activity is kept separately from getContext() because the thumbnail and bookmark
	 * popups are built with it.
	 */
	private final ReaderActivity context;

	private SectionsPopup sectionsPopup;

	private BookmarksPopup bookmarksPopup;

	private SearchPopup searchPopup;

	/**
	 * Only setSelectPageThumbnailListener sets this, and each annotation popup the pins button
	 * creates also receives it; it is null until that setter runs.
	 */
	private PopupSelectionListener<PageSet> listener;

    /**
     * Stays null until useItWith runs; every set...Listener method checks it and throws
     * IllegalStateException if it is still null.
     */
    private Edition edition;

	private Button navigateButton;
	private Button searchButton;
	private Button sectionsButton;
	private Button bookmarksButton;
	private Button pinsListButton;
	private Button richElementsButton,wPaintButton;

	private View helpButton;

	private PageThumbnailPopup pageThumbnailPopup;
	private RichElementsPopup richElementsPopup;
	private RelativeLayout bottomBar;

	public DefaultBottomBarView(ReaderActivity context) {
		super(context);
		this.context = context;
		// Inflates the layout and wires the click handlers at once, so the buttons exist from
		// construction but their popups do not exist until the listener setters run.
		init();
	}


    @Override
    public void useItWith(final Edition edition) {
        // Only stores the edition; popups built earlier keep the edition they were given, so the
        // listener setters must run again for them to use this one.
        this.edition = edition;
    }

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// While the bar is not VISIBLE, the touch is reported as unhandled and is not passed to
		// any button.
		return (this.getVisibility() != View.VISIBLE) ? false : super.dispatchTouchEvent(ev);
	}

	@Override
	public void setVisibility(int visibility) {
		// Looked up on every call, so the search button is shown only while the edition's search
		// database reports it exists; the edition should be set before this runs.
		boolean searchEnabled = Esd.getSearchDatabaseOf(edition) .exists();
		// change search search_button
		this.searchButton.setVisibility((searchEnabled) ? visibility : View.GONE);

		this.sectionsButton.setVisibility(visibility);
		this.navigateButton.setVisibility(visibility);

		// change bookmarks search_button
		this.bookmarksButton.setVisibility((ReaderSpec.get().hasBookmarkBtn()) ? visibility : View.GONE);

		//change rich elements button
		this.richElementsButton.setVisibility((ReaderSpec.get().hasRichElementsButton()) ? visibility : View.GONE);

		// change paint button
		this.wPaintButton.setVisibility((ReaderSpec.get().hasWPaintButton()) ? visibility : View.GONE);

		// The children are set first, and each optional one is forced to GONE when its feature is
		// off, so showing the bar never reveals a disabled button.
		super.setVisibility(visibility);
	}
	
	@Override
	public void setSelectSectionListener(PopupSelectionListener<PageSet> listener, PopupSelectionListener<Integer> pageLabelListener) {
		Validate.notNull(listener, "listener cannot be null");
		validateStateOf(this.edition, "call #useItWith(edition) before setting a listener");
		
		// Uses the titled page-set mode when the spec asks for page-set sections;
		// pageLabelListener is passed through without a null check.
		if (ReaderSpec.get().isPageSetSections()) {
			this.sectionsPopup = new SectionsPopup(this.sectionsButton, this.edition, listener, pageLabelListener, SectionsPopup.Mode.TitledPageSets);
		} else {
			this.sectionsPopup = new SectionsPopup(this.sectionsButton, this.edition, listener, pageLabelListener);
		}
	}
	
	@Override
	public void setSelectPageThumbnailListener(PopupSelectionListener<PageSet> listener) {
		Validate.notNull(listener, "listener cannot be null");
		validateStateOf(this.edition, "call #useItWith(edition) before setting a listener");
		// Also stored so that the pins list popup reports its selections through this same
		// listener.
		this.listener = listener;
		this.pageThumbnailPopup = new PageThumbnailPopup(this.context, this.navigateButton, this.edition, listener);
	}

	@Override
	public void setSearchListener(PopupSelectionListener<PageSearchResult> listener) {
		Validate.notNull(listener, "listener cannot be null");
		validateStateOf(this.edition, "call #useItWith(edition) before setting a listener");
		// The popup is replaced on each call, so the search button uses the listener from the most
		// recent call.
		this.searchPopup = new SearchPopup(this.searchButton, this.edition, listener, this.edition);
	}
	
	@Override
	public void setBookmarkPopupListener(PopupSelectionListener<Bookmark> listener) {
		Validate.notNull(listener, "listener cannot be null");
		validateStateOf(this.edition, "call #useItWith(edition) before setting a listener");
		this.bookmarksPopup = new BookmarksPopup(this.bookmarksButton, this.context, this.edition, listener);
	}


	@Override
	public void setSelectRichElementsListener(PopupSelectionListener<RichElementIndexItem> listener,List<RichElementIndexItem> richElementItemList) {
		Validate.notNull(listener, "listener cannot be null");
		validateStateOf(this.edition, "call #useItWith(edition) before setting a listener");
		this.richElementsPopup = new RichElementsPopup(this.richElementsButton, this.edition,listener,richElementItemList);
	}
	@Override
	public void setWPaintListener(OnClickListener listener) {
		// The paint button has no popup: the caller's handler is attached directly, and until then
		// a click on it does nothing.
		wPaintButton.setOnClickListener(listener);
	}

	public View inflateLayout() {
		// With attachToRoot true, the layout's views become children of this bar, which lets init
		// find the buttons by id; a different layout must keep the same ids.
		return LayoutInflater.from(getContext()).inflate(R.layout.default_reader_bottom_bar, this, true);
	}

	public void init() {
		setFocusable(true);
		// Inflate the layout
		inflateLayout();
		// Initial configuration
        searchButton = (Button) findViewById(R.id.r_search);
        sectionsButton = (Button) findViewById(R.id.r_sections);
        navigateButton = (Button) findViewById(R.id.r_navigate);
        bookmarksButton = (Button) findViewById(R.id.r_bookmarks);
        pinsListButton = (Button) findViewById(R.id.r_pins_list);
		richElementsButton=(Button) findViewById(R.id.r_rich_elements);
		helpButton = findViewById(R.id.r_help);
		wPaintButton=(Button) findViewById(R.id.r_paint);
		// Help visibility is fixed here at construction; setVisibility does not change it.
		helpButton.setVisibility(ReaderSpec.get().helpEnabled() ? VISIBLE : GONE);

        bottomBar = (RelativeLayout) findViewById(R.id.bottom_bar);
		// The color comes from a string resource, and Color.parseColor throws
		// IllegalArgumentException if that string is not a valid color.
		bottomBar.setBackgroundColor(Color.parseColor(getContext().getString(R.string.BottomBarBackground)));

        pinsListButton.setVisibility(ReaderSpec.get().annotationEnabled()?VISIBLE:GONE);
        helpButton.setOnClickListener(new View.OnClickListener() {
			
        	@Override
        	public void onClick(View v) {
        	    Intent intent = new Intent(getContext(), HelpActivity.class);
        	    // The config address is built from the spec's domain, a path decoded by
        	    // CaesarCypher.unmess, the publisher id and fixed device and version parameters.
        	    intent.putExtra("config_xml_url","https"+"://" + ReaderSpec.get().domainName() +CaesarCypher.unmess("1gljlwdosdjhv1frp1eu2ulfkUhdghu2jhwDgv[poBsxeolfdwlrqLg@") +ReaderSpec.get().publisherId()+"&device=ANDROID&version=1.0");
				intent.putExtra("advertise_id","advertisement_content_about");// TODO - pegar de um getter
        	    getContext().startActivity(intent);
        	}
        });
        if(ReaderSpec.get().annotationEnabled()){
			pinsListButton.setVisibility(VISIBLE);
		}else{
			pinsListButton.setVisibility(GONE);
		}
        // Attaches the handlers for every button except paint; it runs last, so the help handler
        // it sets is the one that takes effect.
        registerListeners();
	}

	private void registerListeners() {
        helpButton.setOnClickListener(new View.OnClickListener() {
			
        	@Override
        	public void onClick(View v) {
        	    Intent intent = new Intent(getContext(), HelpActivity.class);
        	    intent.putExtra("config_xml_url","https"+"://" + ReaderSpec.get().domainName() +CaesarCypher.unmess("1gljlwdosdjhv1frp1eu2ulfkUhdghu2jhwDgv[poBsxeolfdwlrqLg@") +ReaderSpec.get().publisherId()+"&device=ANDROID&version=1.0");
				intent.putExtra("advertise_id","advertisement_content_about");// TODO - pegar de um getter
        	    getContext().startActivity(intent);
        	}
        });
		searchButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
                // Throws IllegalStateException out of the click if setSearchListener was never
                // called; the same check guards navigate, sections, bookmarks and rich elements.
                validateStateOf(searchPopup, "call #setSearchListener to configure searchButton");

                searchPopup.show();
			}
		});
		navigateButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
                validateStateOf(pageThumbnailPopup, "call #setSelectPageThumbnailListener to configure navigateButton");

                pageThumbnailPopup.show();
			}
		});
		sectionsButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
                validateStateOf(sectionsPopup, "call #setSelectSectionListener to configure sectionsButton");

                sectionsPopup.show();
			}
		});
        pinsListButton.setOnClickListener(new View.OnClickListener() {
			
	    	@Override
	    	public void onClick(View v) {
	    		// Creates a new popup on every click, with no setup check, using the current
	    		// edition and the thumbnail listener, which may still be null.
	    		AnnotationPopup popup= new AnnotationPopup(pinsListButton,getContext(),edition);
				popup.setSelectionListener(listener);
				popup.show();
	    	}
		});
		bookmarksButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
                validateStateOf(bookmarksPopup, "call #setBookmarkPopupListener to configure bookmarksButton");

				bookmarksPopup.show();
			}
		});
		richElementsButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
                validateStateOf(richElementsPopup, "call #setSelectRichElementsListener to configure richElementsButton");
				richElementsPopup.show();
			}
		});

		// The logo is not kept in a field, so it is looked up here; the layout must contain this
		// id for the call to succeed.
		findViewById(R.id.digital_logo).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				final Intent i = new Intent(getContext(), WebActivity.class);
				i.putExtra("URL_TO_LOAD", "http://www.reader-vendor.example");
				getContext().startActivity(i);
			}
		});
	}


	/**
	 * Shared guard for required setup: null means useItWith or the matching setter has not run,
	 * and it is reported as IllegalStateException with the given message.
	 */
	private void validateStateOf(final Object o, final String message) {
		if (o == null) {
			throw new IllegalStateException(message);
		}
	}

	@Override
	public PageThumbnailPopup thumbnails() {
		// Returns null until setSelectPageThumbnailListener has built the popup.
		return this.pageThumbnailPopup;
	}

	public Button getSearchButton() {
		return searchButton;
	}
	
	public Button getRichElementsButton(){
		return richElementsButton;
	}

}
