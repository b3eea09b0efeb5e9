/*
 * Lists an edition's rich elements in a popup, one row per element showing its name and page
 * label, and reports the tapped element to a listener before dismissing. The constructor keeps
 * only elements whose page id matches a page set in the edition. The SimplePopup supertype
 * provides the buildHeader and buildBody hooks, and the constructor relies on buildBody having
 * assigned listView by the time super returns. Mode offers two ways to build lists of titled page
 * sets from an edition.
 */
package br.com.galvidor.reader.view.popup;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import br.com.galvidor.commons.analytics.AnalyticsTracker;
import br.com.galvidor.commons.util.Registry;
import br.com.galvidor.commons.util.StringUtils;
import br.com.galvidor.commons.view.SimplePopup;
import br.com.galvidor.reader.R;
import br.com.galvidor.reader.content.EditionQuery;
import br.com.galvidor.reader.content.PageSet;
import br.com.galvidor.reader.content.Section;
import br.com.galvidor.renderer.integrator.RichElementIndexItem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RichElementsPopup extends SimplePopup {
    private PopupSelectionListener<RichElementIndexItem> selectListener;

    private RichElementsAdapter adapter;
    private ListView listView;

    public RichElementsPopup(View anchor,
                             EditionQuery edition,
                             PopupSelectionListener<RichElementIndexItem> listener,
                             List<RichElementIndexItem> richElementItemList){
        // Defaults the mode to Sections.
        this(anchor,edition,listener,richElementItemList, Mode.Sections);
    }

    public RichElementsPopup(View anchor,
                             EditionQuery edition,
                             PopupSelectionListener<RichElementIndexItem> listener,
                             List<RichElementIndexItem> richElementItemList,
                             Mode mode) {
        // The Context is fetched from the registry under the "application_context" key.
        super(anchor, (Context)Registry.get("application_context"));
        this.selectListener = listener;

        adapter = new RichElementsAdapter(filterExistingPageSets(edition, richElementItemList));
        listView.setAdapter(adapter);
    }

    /**
     * Collects the edition's page set ids into a set, then keeps the items whose page id is in it,
     * in their original order. For example, with ids {1, 2} and items on pages 2, 5 and 1, the
     * items on pages 2 and 1 are kept.
     */
    private List<RichElementIndexItem> filterExistingPageSets(EditionQuery edition, List<RichElementIndexItem> original) {
        Set<Long> existingPageSets = new HashSet<Long>();

        for (PageSet ps : edition.allPageSets()) {
            existingPageSets.add(ps.id());
        }

        List<RichElementIndexItem> result = new ArrayList<RichElementIndexItem>();
        for (RichElementIndexItem item : original) {
            if (existingPageSets.contains(item.getPageId())) {
                result.add(item);
            }
        }
        return result;
    }

    public enum Mode {
        /**
         * One entry per section, titled by its display name and pointing at the section's first
         * page set.
         */
        Sections() {
            @Override
            List<DisplayablePageSet> list(EditionQuery edition) {
                List<DisplayablePageSet> pageSets = new ArrayList<DisplayablePageSet>();
                for (Section s : edition.allSections()) {
                    pageSets.add(new DisplayablePageSet(s.displayName(), s.firstPageSet()));
                }
                return pageSets;
            }
        },
        /**
         * Only page sets with a non-empty title are included, each titled with that title.
         */
        TitledPageSets() {
            @Override
            List<DisplayablePageSet> list(EditionQuery edition) {
                List<DisplayablePageSet> pageSets = new ArrayList<DisplayablePageSet>();
                for (PageSet pSet : edition.allPageSets()) {
                    if (!StringUtils.isEmpty(pSet.title()))
                        pageSets.add(new DisplayablePageSet(pSet.title(), pSet));
                }
                return pageSets;
            }
        };

        abstract List<DisplayablePageSet> list(EditionQuery edition);
    }

    /**
     * Header is a single centred text line.
     */
    @Override
    protected final void buildHeader(LinearLayout containerView) {
        TextView headerText = new TextView(getContext());

        headerText.setText(getContext().getString(R.string.rich_elements));

        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        p.gravity = Gravity.CENTER;
        containerView.addView(headerText, p);
    }

    /**
     * The body layout is inflated directly into the container, and its list gets a click handler.
     */
    @Override
    protected final void buildBody(LinearLayout containerView) {

        containerView.setOrientation(LinearLayout.VERTICAL);

        LayoutInflater.from(getContext()).inflate(R.layout.rich_elements_popup_body, containerView, true);
        listView = (ListView) findViewById(R.id.rich_elements_list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                RichElementIndexItem richElementIndexItem = (RichElementIndexItem) adapterView.getItemAtPosition(position);
                // The listener is notified before the popup is dismissed.
                selectListener.notifySelected(richElementIndexItem);
                dismiss();
            }
        });
    }

    /**
     * Pairs a display title with the page set it points to.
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

    @Override
    protected void onShow() {
        AnalyticsTracker.getInstance().readerIndexShow();
    }

    private class RichElementsAdapter extends ArrayAdapter<RichElementIndexItem> {

        RichElementsAdapter(List<RichElementIndexItem> listElements) {
            super(RichElementsPopup.this.getContext(), R.layout.rich_elements_row, listElements);
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            FrameLayout layout;
            // New rows wrap the inflated layout in a FrameLayout, which is why a recycled
            // convertView can be cast back to FrameLayout.
            if (convertView == null) {
                layout = new FrameLayout(getContext());
                LayoutInflater.from(getContext()).inflate(R.layout.rich_elements_row, layout, true);
            } else {
                layout = (FrameLayout)convertView;
            }
            TextView tv = (TextView) layout.findViewById(R.id.rich_element_name);
            tv.setText(getItem(pos).getRichElementName());

            TextView tv2 = (TextView) layout.findViewById(R.id.rich_element_pagenumber);
            // The page label is prefixed with a fixed Portuguese word for page.
            tv2.setText("P\u00e1gina " + getItem(pos).getPageSetLabel());
            return layout;
        }
    }
}
