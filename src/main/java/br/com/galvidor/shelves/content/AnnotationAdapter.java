/*
 * Supplies list rows for page annotations, building one PageAnnotationView per annotation id and
 * caching it so later requests for that id reuse it. The views are built with an expanded flag. On
 * large screens, expand and collapse switch that flag and discard the cache so the rows are
 * rebuilt.
 */
package br.com.galvidor.shelves.content;

import android.content.res.Configuration;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import br.com.galvidor.reader.integrator.PageAnnotation;
import br.com.galvidor.shelves.activity.AbstractCategorizedNewstandActivity;
import br.com.galvidor.shelves.view.PageAnnotationView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AnnotationAdapter extends ArrayAdapter<PageAnnotation> {

    private final Map<Long, PageAnnotationView> views;
    private final AbstractCategorizedNewstandActivity context;
    private final Pair<String, String>[] headers;

    private boolean expanded = false;

    public AnnotationAdapter(AbstractCategorizedNewstandActivity context, Pair<String, String>... headers) {
        super(context, 0);

        this.views = new HashMap<Long, PageAnnotationView>();
        this.context = context;
        this.headers = headers;

        // Starts expanded on every screen size except large; on large screens rows start collapsed
        // until expand is called.
        this.expanded = (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) != Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        PageAnnotation ann = getItem(position);
        // convertView is ignored: the row comes from the cache by annotation id, so items sharing
        // an id share one view.
        PageAnnotationView view = views.get(ann.id());

        if (view == null) {
            view = new PageAnnotationView(context, ann, headers, expanded);
            views.put(ann.id(), view);
        }

        return view;
    }

    public boolean isEmpty() {
        return getCount() == 0;
    }

    public void clear() {
        super.clear();
        // The cache is emptied along with the items, so a view built for a removed annotation is
        // never returned for a later item with the same id.
        this.views.clear();
    }

    public void addAll(List<PageAnnotation> anns) {
        for (PageAnnotation ann : anns)
            add(ann);
    }

    public void expand() {

        if ((getContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
            expanded = true;
            // Dropping the cache makes getView build new views with the new flag; the invalidation
            // makes the list request them.
            views.clear();
            notifyDataSetInvalidated();
        }
    }

    public void collapse() {

        if ((getContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
            expanded = false;
            views.clear();
            notifyDataSetInvalidated();
        }
    }
}
