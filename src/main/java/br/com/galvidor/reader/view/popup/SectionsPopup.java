/*
 * Shows a popup listing an edition's sections and titled page sets with thumbnails, plus an
 * optional page-number field. Picking a row reports its page set to one listener, and entering a
 * number reports it as a page label to another. A Mode decides which rows appear, and its list
 * method builds them from the EditionQuery once, in the constructor; the four-argument constructor
 * uses SectionsAndTitledPageSets. On normal-size screens in the smart version, each selection also
 * slides the reader's static side bar out of view before the popup is dismissed.
 */
package br.com.galvidor.reader.view.popup;

import android.content.Context;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import br.com.galvidor.commons.analytics.AnalyticsTracker;
import br.com.galvidor.commons.anim.AnimationListenerAdapter;
import br.com.galvidor.commons.device.ScreenInfo;
import br.com.galvidor.commons.util.Registry;
import br.com.galvidor.commons.util.StringUtils;
import br.com.galvidor.commons.view.SimplePopup;
import br.com.galvidor.commons.view.ViewUtils;
import br.com.galvidor.reader.R;
import br.com.galvidor.reader.ReaderActivity;
import br.com.galvidor.reader.application.ReaderSpec;
import br.com.galvidor.reader.content.EditionQuery;
import br.com.galvidor.reader.content.PageInfo;
import br.com.galvidor.reader.content.PageSet;
import br.com.galvidor.reader.content.Section;

import java.util.ArrayList;
import java.util.List;

public class SectionsPopup extends SimplePopup {
    private ListView view;
    private SectionAdapter adapter;
    private PopupSelectionListener<PageSet> selectListener;
    /**
     * Built once and shared by the adapter and the row click handler, so a clicked position
     * indexes the same entry that was drawn.
     */
    private final List<DisplayablePageSet> pageSets;
    private PopupSelectionListener<Integer> pageLabelListener;
    private LinearLayout goIndexContainer;

    public SectionsPopup(View anchor, EditionQuery query, PopupSelectionListener<PageSet> selectListener,
                         PopupSelectionListener<Integer> pageLabelListener) {
        // Without an explicit mode, both sections and titled page sets are listed.
        this(anchor, query, selectListener, pageLabelListener, Mode.SectionsAndTitledPageSets);
    }

    public SectionsPopup(View anchor, EditionQuery query, PopupSelectionListener<PageSet> selectListener,
                         PopupSelectionListener<Integer> pageLabelListener, Mode mode) {
        // The context comes from the Registry entry "application_context", not from the anchor
        // view.
        super(anchor, (Context) Registry.get("application_context"));
        this.pageLabelListener = pageLabelListener;
        pageSets = mode.list(query);
        this.selectListener = selectListener;

        adapter = new SectionAdapter(pageSets);
        view.setAdapter(adapter);
    }

    @Override
    protected final void buildHeader(LinearLayout layout) {
        TextView view = new TextView(getContext());
        view.setText(getContext().getString(R.string.sections));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        layout.addView(view, params);
    }

    @Override
    protected final void buildBody(LinearLayout layout) {
        layout.setOrientation(LinearLayout.VERTICAL);

        LayoutInflater.from(getContext()).inflate(R.layout.sections_popup_body, layout, true);

        goIndexContainer = (LinearLayout) findViewById(R.id.move_to_index);
        view = (ListView) findViewById(R.id.sections_list);
        final EditText pageIndex = (EditText) findViewById(R.id.page_label);
        final Button goIndex = (Button) findViewById(R.id.go_button);

        // Without a section index in the reader spec, the whole page-number row is hidden.
        if (!ReaderSpec.get().hasSectionIndex()) {
            goIndexContainer.setVisibility(View.GONE);
        }

        if (ScreenInfo.isNormal() && ReaderSpec.get().isSmartVersion()) {
            Button back = (Button) findViewById(R.id.back_sections_btn);

            back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }

        view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The listener receives the page set stored with the row, which for a section row
                // is the section's first page set.
                selectListener.notifySelected(pageSets.get(position).pageSet());

                if (ScreenInfo.isNormal() && ReaderSpec.get().isSmartVersion()) {
                    TranslateAnimation translateAnimation = collapseMenu();
                    translateAnimation.setDuration(300);
                    translateAnimation.setFillAfter(true);

                    ReaderActivity.sideBar.startAnimation(translateAnimation);
                }

                dismiss();
            }
        });

        // Only Enter key events act, and only on non-empty text. Non-digit or out-of-range input
        // is ignored. Every action is consumed.
        pageIndex.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                        && event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (!pageIndex.getText().toString().equals("")) {
                        int pageLabel;
                        try {
                            // "12" yields 12, while text such as "12a" throws and the action is
                            // consumed without dismissing.
                            pageLabel = Integer.parseInt(pageIndex.getText().toString());
                        } catch (NumberFormatException e) {
                            return true;
                        }

                        // Here the side bar collapses before the listener is notified; the Go
                        // button below does the same steps in the opposite order.
                        if (ScreenInfo.isNormal() && ReaderSpec.get().isSmartVersion()) {
                            TranslateAnimation translateAnimation = collapseMenu();
                            translateAnimation.setDuration(300);
                            translateAnimation.setFillAfter(true);

                            ReaderActivity.sideBar.startAnimation(translateAnimation);
                        }

                        pageLabelListener.notifySelected(pageLabel);

                        dismiss();
                    }
                }
                return true;
            }
        });

        // Same parsing as the keyboard action but with no key check; empty or non-numeric text
        // leaves the popup open.
        goIndex.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!pageIndex.getText().toString().equals("")) {
                    int pageLabel;
                    try {
                        pageLabel = Integer.parseInt(pageIndex.getText().toString());
                    } catch (NumberFormatException e) {
                        return;
                    }

                    pageLabelListener.notifySelected(pageLabel);

                    if (ScreenInfo.isNormal() && ReaderSpec.get().isSmartVersion()) {
                        TranslateAnimation translateAnimation = collapseMenu();
                        translateAnimation.setDuration(300);
                        translateAnimation.setFillAfter(true);

                        ReaderActivity.sideBar.startAnimation(translateAnimation);
                    }

                    dismiss();
                }
            }
        });
    }

    /**
     * Slides the static side bar left by its own width and, when the animation ends, hides it and
     * clears showingMenu. Callers set the duration and fill-after.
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
     * Pairs the text shown in a row with the page set that the row opens.
     */
    private static class DisplayablePageSet {
        private final String title;
        private final PageSet pSet;

        DisplayablePageSet(String title, PageSet pSet) {
            this.title = title;
            this.pSet = pSet;
        }

        private PageSet pageSet() {
            return pSet;
        }

        private String title() {
            return title;
        }
    }

    /**
     * Chooses which rows the popup lists; each constant builds a new list from the query in
     * iteration order.
     */
    public enum Mode {
        /**
         * One row per section, titled with its display name and opening its first page set.
         */
        Sections {
            @Override
            List<DisplayablePageSet> list(EditionQuery query) {
                List<DisplayablePageSet> pageSets = new ArrayList<DisplayablePageSet>();
                for (Section s : query.allSections()) {
                    pageSets.add(new DisplayablePageSet(s.displayName(), s.firstPageSet()));
                }
                return pageSets;
            }
        },
        /**
         * One row per page set whose title is not empty after trimming, across all page sets of
         * the edition.
         */
        TitledPageSets {
            @Override
            List<DisplayablePageSet> list(EditionQuery query) {
                List<DisplayablePageSet> pageSets = new ArrayList<DisplayablePageSet>();
                for (PageSet pSet : query.allPageSets()) {
                    if (!StringUtils.isEmpty(pSet.title().trim())) {
                        pageSets.add(new DisplayablePageSet(pSet.title(), pSet));
                    }
                }
                return pageSets;
            }
        },
        SectionsAndTitledPageSets {
            @Override
            List<DisplayablePageSet> list(EditionQuery query) {
                List<DisplayablePageSet> pageSets = new ArrayList<DisplayablePageSet>();
                for (Section s : query.allSections()) {

                    // A section row is skipped when its name is the fixed edition-index name or
                    // equals the title of its first page set, which would repeat the row added
                    // next. For example, a section named Sports whose first page set is titled
                    // Football gives rows Sports, Football, and then the other titled page sets.
                    if (!s.displayName().equals("Índice da edição") && !s.displayName().equals(s.firstPageSet().title())) {
                        pageSets.add(new DisplayablePageSet(s.displayName(), s.firstPageSet()));
                    }

                    for (PageSet pSet : s.pageSets()) {
                        if (!StringUtils.isEmpty(pSet.title().trim())) {
                            pageSets.add(new DisplayablePageSet(pSet.title(), pSet));
                        }
                    }
                }
                return pageSets;
            }
        };

        abstract List<DisplayablePageSet> list(EditionQuery query);
    }

    /**
     * Records an analytics event each time the popup is shown.
     */
    @Override
    protected void onShow() {
        AnalyticsTracker.getInstance().readerIndexShow();
    }

    /**
     * Draws each entry in a section_row layout inside a FrameLayout, reusing convertView when the
     * list supplies one.
     */
    private class SectionAdapter extends ArrayAdapter<DisplayablePageSet> {
        SectionAdapter(List<DisplayablePageSet> sections) {
            super(SectionsPopup.this.getContext(), R.layout.section_row, sections);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            FrameLayout row;
            if (convertView == null) {
                row = new FrameLayout(getContext());
                LayoutInflater.from(getContext()).inflate(R.layout.section_row, row, true);
            } else {
                row = (FrameLayout) convertView;
            }

            TextView view = (TextView) row.findViewById(R.id.row_text);
            view.setText(getItem(position).title());

            ImageView image = (ImageView) row.findViewById(R.id.row_thumb);

            // The thumbnail always comes from the portrait page of the row's page set.
            PageSet pageSet = getItem(position).pageSet();
            PageInfo page = pageSet.portraitPage();

            ViewUtils.preventMemoryLeak(image);

            image.setImageBitmap(page.thumbnail());

            return row;

        }
    }
}
