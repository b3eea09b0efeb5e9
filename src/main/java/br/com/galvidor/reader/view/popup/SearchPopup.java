/*
 * Shows a search popup for the reader. The user types a term, the edition query returns matching
 * page contents, and these are listed with thumbnails. Picking one hands its page set and
 * word-highlight rectangles to the selection listener, then closes the popup. Highlights are built
 * per screen orientation and split into first- and second-page lists for landscape spreads. Static
 * fields on FragmentedImageRenderer carry the search-paint flag and the chosen page's size and id
 * to the renderer; a selection sets them and the clear button turns painting off.
 */
package br.com.galvidor.reader.view.popup;

import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import br.com.galvidor.commons.analytics.AnalyticsTracker;
import br.com.galvidor.commons.anim.AnimationListenerAdapter;
import br.com.galvidor.commons.device.ScreenInfo;
import br.com.galvidor.commons.math.BoundsUtils;
import br.com.galvidor.commons.view.SimplePopup;
import br.com.galvidor.commons.view.ViewUtils;
import br.com.galvidor.reader.R;
import br.com.galvidor.reader.ReaderActivity;
import br.com.galvidor.reader.application.ReaderSpec;
import br.com.galvidor.reader.content.Edition;
import br.com.galvidor.reader.content.EditionQuery;
import br.com.galvidor.reader.content.PageContent;
import br.com.galvidor.reader.content.PageInfo;
import br.com.galvidor.reader.content.PageSearchResult;
import br.com.galvidor.reader.content.PageSet;
import br.com.galvidor.reader.content.integrator.Esd;
import br.com.galvidor.reader.content.integrator.Greenhouse;
import br.com.galvidor.renderer.model.Advertise;
import br.com.galvidor.renderer.render.FragmentedImageRenderer;
import br.com.galvidor.renderer.view.PageView;

import java.util.ArrayList;
import java.util.List;

public class SearchPopup extends SimplePopup {
	private final EditionQuery query;
	private EditText searchText;
	private Button searchButton, clearButton, backButton;
	private ListView resultList;
	/**
	 * Replaced by a fresh adapter on every search that finds results; the item click handler reads
	 * the selected content from it by list position.
	 */
	private PageContentAdapter adapter;
	/**
	 * Receives the chosen page set together with its highlight rectangles when a result row is
	 * tapped.
	 */
	private final PopupSelectionListener<PageSearchResult> listener;
	private Edition edition;

	public SearchPopup(View anchor, EditionQuery query, PopupSelectionListener<PageSearchResult> listener,
			Edition edition) {
		super(anchor, anchor.getContext());
		this.edition = edition;
		this.query = query;
		this.listener = listener;
	}

	@Override
	protected final void buildHeader(LinearLayout layout) {
		TextView view = new TextView(getContext());
		view.setText(getContext().getText(R.string.search));

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);

		params.gravity = Gravity.CENTER;

		layout.addView(view, params);

	}

	@Override
	protected final void buildBody(LinearLayout layout) {
		layout.setOrientation(LinearLayout.VERTICAL);
		LayoutInflater.from(getContext()).inflate(R.layout.search_popup_body, layout, true);

		AnalyticsTracker.getInstance().readerSearchShow();

		searchButton = (Button) findViewById(R.id.searchBtn);
		searchText = (EditText) findViewById(R.id.searchTxt);
		resultList = (ListView) findViewById(R.id.result);
		clearButton = (Button) findViewById(R.id.clearSearch);

		// The back button is wired only on normal-size screens in the smart version; elsewhere
		// backButton stays null.
		if (ScreenInfo.isNormal() && ReaderSpec.get().isSmartVersion()) {
			backButton = (Button) findViewById(R.id.back_search_btn);

			backButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
				}
			});
		}

		clearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				resultList.setAdapter(null);
				searchText.setText("");
				// Turning the flag off and rebuilding the current page removes highlights that
				// were already painted.
				FragmentedImageRenderer.paintSearch = false;
				((ReaderActivity) getContext()).contentPaginator.recreateCurrent();
				clearButton.setVisibility(View.INVISIBLE);
			}
		});

		resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				final PageContent selected = adapter.getItem(position);
				PageSet pset = null;
				// The loop does not stop at a match, so if several page sets share the id the last
				// one is kept; with no match pset stays null.
				for (PageSet ps : query.allPageSets()) {
					if (ps.id() == selected.pageSetId()) {
						pset = ps;
					}
				}

				// Starts a Greenhouse download for the page set when it has no sunflower yet.
				if (!Greenhouse.hasSunflowerFor(pset)) {
					Greenhouse.downloadSun(pset, getContext());
				}

				// A found page set always has the selected id, so the current page is rebuilt
				// before the new highlights are delivered.
				if (selected.pageSetId() == pset.id()) {
					((ReaderActivity) getContext()).contentPaginator.recreateCurrent();
				}

				List<Rect> firstPageHts = new ArrayList<Rect>();
				List<Rect> secondPageHts = new ArrayList<Rect>();
				String text = searchText.getText().toString();

				// In portrait only one page is visible, so every rectangle goes into the
				// first-page list.
				if (ScreenInfo.isPortrait()) {
					firstPageHts.addAll(query.searchWordRects(selected.pageSetId(), text));
				} else {
					// Landscape shows a spread; the Advertise helper gives the page set ids that
					// make up the sunflower of the selected content's page set.
					List<Long> landscapePageSetIds = Advertise.getSunflowerLandscapeIds(
							Greenhouse.sunflowerOf(query.pageSetFrom(selected)));
					PageSet selectedPs = query.pageSetWithId(selected.pageSetId());

					if (landscapePageSetIds != null) {
						// With one id, a match with the selection puts its rectangles on the
						// second page and those of the previous id on the first. For example,
						// selection 12 with list [12] gives first page from 11 and second page
						// from 12.
						if (landscapePageSetIds.size() == 1) {
							Long pageSetId = landscapePageSetIds.get(0);
							if (pageSetId == selected.pageSetId()) {
								secondPageHts.addAll(query.searchWordRects(pageSetId, text));
								firstPageHts.addAll(query.searchWordRects((pageSetId - 1), text));
							} else {
								firstPageHts.addAll(query.searchWordRects(pageSetId, text));
							}
						} else {
							// Rectangles are found in portrait coordinates and shrunk to half the
							// landscape width. For example, a landscape width of 2048 and a
							// portrait width of 1536 give 1024 / 1536 ≈ 0.667. Only the first two
							// ids are used.
							float halfScale = (selectedPs.landscapePage().size().x / 2.0F)
									/ selectedPs.portraitPage().size().x;

							firstPageHts.addAll(searchHalf(landscapePageSetIds.get(0), text, halfScale));
							secondPageHts.addAll(searchHalf(landscapePageSetIds.get(1), text, halfScale));
						}

					}
				}

				// The listener is notified before the static renderer fields are set, and both
				// happen before the popup is dismissed.
				listener.notifySelected(new PageSearchResult(query.pageSetWithId(selected.pageSetId()),
						new PageView.Highlights(firstPageHts, secondPageHts)));

				// Shared static state read by the renderer: the search-paint flag and the selected
				// content's height, width and page set id.
				FragmentedImageRenderer.paintSearch = true;
				FragmentedImageRenderer.realHeight = selected.h();
				FragmentedImageRenderer.realWidth = selected.w();
				FragmentedImageRenderer.pageSetId = selected.pageSetId();

				AnalyticsTracker.getInstance()
						.readerSearchOpen(query.tag(), query.pageSetWithId(selected.pageSetId()).portraitPage().analyticsPage());

				// On small smart-version screens the side bar slides out together with the popup.
				if (ScreenInfo.isNormal() && ReaderSpec.get().isSmartVersion()) {
					TranslateAnimation translateAnimation = collapseMenu();
					translateAnimation.setDuration(300);
					translateAnimation.setFillAfter(true);

					ReaderActivity.sideBar.startAnimation(translateAnimation);
				}
				dismiss();
			}

			// Runs the word search on one page set and returns a new list with each rectangle
			// passed through BoundsUtils.scale by the given factor.
			private List<Rect> searchHalf(Long pageSetId, String text, float scale) {
				List<Rect> result = new ArrayList<Rect>();
				List<Rect> hts = query.searchWordRects(pageSetId, text);
				for (Rect rect : hts) {
					result.add(BoundsUtils.scale(rect, scale));
				}
				return result;
			}
		});

		searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Enter key events and keyboard actions with a null event start a search. Returning
				// true consumes every editor action.
				if (event == null || (event.getKeyCode() == KeyEvent.KEYCODE_ENTER
						&& event.getAction() == KeyEvent.ACTION_DOWN)) {
					search(searchText.getText().toString());
					AnalyticsTracker.getInstance().readerSearchExecute(searchText.getText().toString());
				}
				return true;
			}
		});

		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				search(searchText.getText().toString());
				AnalyticsTracker.getInstance().readerSearchExecute(searchText.getText().toString());
			}
		});

	}

	/**
	 * The length check reads the text field itself, not the argument. Under 3 characters only a
	 * toast appears and the current list stays. A query that throws clears the list, hides the
	 * keyboard, shows the no-result toast and calls Esd.getSearchDatabaseOf for the edition.
	 */
	private void search(String text) {
		if (searchText.length() < 3) {
			Toast.makeText(getContext(), R.string.min_search_lenght, Toast.LENGTH_SHORT).show();
		} else {
			List<PageContent> list;
			try {
				list = query.search(text);
			} catch (Exception e) {
				resultList.setAdapter(null);
				InputMethodManager manager = (InputMethodManager) getContext()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				manager.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
				Toast.makeText(getContext(), "Nenhum resultado encontrado", Toast.LENGTH_SHORT).show();

				Esd.getSearchDatabaseOf(edition);

				return;
			}

			final List<PageContent> result = list;
			// An empty result is handled like a failed query, except that no Esd call is made.
			if (result.isEmpty()) {
				resultList.setAdapter(null);
				InputMethodManager manager = (InputMethodManager) getContext()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				manager.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
				Toast.makeText(getContext(), "Nenhum resultado encontrado", Toast.LENGTH_SHORT).show();
			} else {
				// Inside this branch the list is non-empty, so the clear button becomes visible.
				if (result.isEmpty()) {
					clearButton.setVisibility(View.INVISIBLE);
				} else {
					clearButton.setVisibility(View.VISIBLE);
				}

				// A new adapter replaces the previous results instead of adding to them.
				adapter = new PageContentAdapter();
				adapter.addAll(result);
				resultList.setAdapter(adapter);
				InputMethodManager inputMethodManager = (InputMethodManager) getContext()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				inputMethodManager.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
			}
		}
	}

	/**
	 * Builds an animation that slides the static side bar left by its own width. When it ends, the
	 * bar is hidden and showingMenu is cleared. Callers set the duration and fill-after and start
	 * it.
	 */
	private TranslateAnimation collapseMenu() {
		TranslateAnimation translateAnimation = new TranslateAnimation(0, -ReaderActivity.sideBar.getWidth(), 0, 0);
		translateAnimation.setAnimationListener(new AnimationListenerAdapter() {
			@Override
			public void onAnimationEnd(Animation animation) {
				ReaderActivity.sideBar.setVisibility(View.GONE);
				ReaderActivity.showingMenu = false;
			}
		});
		return translateAnimation;
	}

	/**
	 * Lists search hits in section_row layouts, reusing a recycled FrameLayout row when one is
	 * passed in.
	 */
	private class PageContentAdapter extends BaseAdapter {
		private final List<PageContent> data = new ArrayList<PageContent>();

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			FrameLayout row;
			if (convertView == null) {
				row = new FrameLayout(getContext());
				LayoutInflater.from(getContext()).inflate(R.layout.section_row, row, true);
			} else {
				row = (FrameLayout) convertView;
			}

			// Each item's page set is resolved and then looked up again by id, and the portrait
			// page of that result supplies the thumbnail.
			PageSet pageSet = query.pageSetFrom(adapter.getItem(position));

			TextView view = (TextView) row.findViewById(R.id.row_text);
			view.setText(getItem(position).contextualPageText());

			ImageView image = (ImageView) row.findViewById(R.id.row_thumb);

			PageSet fullPageSet = query.pageSetWithId(pageSet.id());
			PageInfo page = fullPageSet.portraitPage();

			ViewUtils.preventMemoryLeak(image);

			image.setImageBitmap(page.thumbnail());

			return row;

		}

		/**
		 * Appends to the existing items and refreshes the list; search always calls it on a new,
		 * empty adapter.
		 */
		public void addAll(List<PageContent> data) {
			this.data.addAll(data);
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public PageContent getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Positions double as ids, so ids are stable only while the list is unchanged.
			return position;
		}
	}

}
