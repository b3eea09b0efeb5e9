/*
 * Supplies list rows for bookmarked page annotations, caching one PageAnnotationView per
 * annotation id; unlike AnnotationAdapter, every row is built collapsed and nothing can expand it.
 */
package br.com.galvidor.shelves.content;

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

public class BookmarksAdapter extends ArrayAdapter<PageAnnotation> {

    private final Map<Long, PageAnnotationView> views;
    private final AbstractCategorizedNewstandActivity context;
    private final Pair<String, String>[] headers;
        
    public BookmarksAdapter(AbstractCategorizedNewstandActivity context, Pair<String, String>... headers) {
        super(context, 0);

        this.views = new HashMap<Long, PageAnnotationView>();
        this.context = context;
        this.headers = headers;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
                
        PageAnnotation ann = getItem(position);        
        // convertView is ignored; a cached view is reused by annotation id, so duplicate ids share
        // one row view.
        PageAnnotationView view = views.get(ann.id());
                
        if (view == null) {
            view = new PageAnnotationView(context, ann, headers, false);
            views.put(ann.id(), view);
        }
        
        return view;
    }

    public boolean isEmpty() {
        return getCount() == 0;
    }
    
    public void clear() {
        super.clear();
        // The view cache is emptied with the items so no view built for a removed annotation is
        // returned later.
        this.views.clear();
    }
    
    public void addAll(List<PageAnnotation> anns) {
        // Each element goes through ArrayAdapter.add, which by default notifies observers once per
        // element.
        for (PageAnnotation ann : anns)
            add(ann);
    }
}
