/*
 * Shows every saved bookmark in two linked views: a list with one row per edition and a grid of
 * that edition's bookmarks. onCreateView inflates the layout, groups all bookmarks from
 * BookmarkManager by edition id through data(), and hands the groups to EditionAdapter. Tapping a
 * row replaces the grid's adapter with a ThumbsAdapter over the bookmarks that the row's view
 * holds. The grid stays empty until the first tap.
 */
package br.com.galvidor.shelves.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ListView;

import br.com.galvidor.commons.device.ScreenInfo;
import br.com.galvidor.reader.content.Bookmark;
import br.com.galvidor.reader.content.integrator.BookmarkManager;
import br.com.galvidor.shelves.R;
import br.com.galvidor.shelves.application.ShelfApplication;
import br.com.galvidor.shelves.fragment.view.BookmarkView;
import br.com.galvidor.shelves.fragment.view.BookmarkedEditionView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BookmarksFragment extends Fragment {

    ListView bookList;
    GridView bookmarksLibrary;


    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,final Bundle savedInstanceState) {

        final ViewGroup root = (ViewGroup) inflater.inflate(R.layout.bookmark_explorer_fragment, null);
        bookList = (ListView) root.findViewById(R.id.books_list);


        bookmarksLibrary = (GridView) root.findViewById(R.id.bookmark_library);
        // Large screens in portrait get a single-column grid; in other cases the layout's column
        // count stays.
        if (ScreenInfo.isPortrait() && ScreenInfo.isLarge()) {
        	bookmarksLibrary.setNumColumns(1);
        }

        List<BookmarkedEditionView.BookmarkedEdition> editions = data();
        final EditionAdapter tadapt = new EditionAdapter(getActivity(), editions);


        bookList.setAdapter(tadapt);
        bookList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                // The cast holds because EditionAdapter.getView always returns a
                // BookmarkedEditionView.
                List<Bookmark> bmarks = ((BookmarkedEditionView)view).bookmarks();
                bookmarksLibrary.setAdapter(new ThumbsAdapter(getActivity(), bmarks));
            }
        });


        return root;
    }


    /**
     * Groups bookmarks by editionId. For bookmarks on editions 7, 9 and 7, it yields two groups:
     * edition 7 holds the first and third bookmarks in manager order, and edition 9 holds the
     * second. Group order follows HashMap iteration, which is unspecified, so the list order can
     * differ from the order in which bookmarks were saved.
     */
    private List<BookmarkedEditionView.BookmarkedEdition> data() {
        BookmarkManager mg = BookmarkManager.getInstance(ShelfApplication.appContext());
        Map<Long, BookmarkedEditionView.BookmarkedEdition> bookmarks = new HashMap<Long, BookmarkedEditionView.BookmarkedEdition>();
        for(Bookmark bm : mg.all()){
            BookmarkedEditionView.BookmarkedEdition ed;
            if(bookmarks.containsKey(bm.editionId())){
                ed = bookmarks.get(bm.editionId());
            }else{
                ed = new BookmarkedEditionView.BookmarkedEdition(bm.editionId());
            }
            ed.pages().add(bm);
            // Putting an existing group back under its own key changes nothing; only a new group
            // adds an entry.
            bookmarks.put(bm.editionId(), ed);
        }
        List<BookmarkedEditionView.BookmarkedEdition> thisData = new ArrayList<BookmarkedEditionView.BookmarkedEdition>();
        for(Map.Entry<Long, BookmarkedEditionView.BookmarkedEdition> ent : bookmarks.entrySet()){
            thisData.add(ent.getValue());
        }

        return thisData;
    }
    
 

    private static class EditionAdapter extends BaseAdapter{
    	private final Context ctx;
        private final List<BookmarkedEditionView.BookmarkedEdition> data;

        EditionAdapter( Context ctx, List<BookmarkedEditionView.BookmarkedEdition> data) {
            this.ctx = ctx;
            this.data = data;
        }


        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public BookmarkedEditionView.BookmarkedEdition getItem(final int position) {
            return data.get(position);
        }

        @Override
        public long getItemId(final int position) {
            // The position doubles as the item id, so ids shift whenever the list contents change.
            return position;
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            // convertView is never reused: each call builds a new row view, which is also what
            // keeps the cast in onItemClick valid.
            return new BookmarkedEditionView(ctx, getItem(position));
        }
    }
    
    private static class ThumbsAdapter extends BaseAdapter{
    	private Context ctx;
        private final List<Bookmark> data;

        public ThumbsAdapter( Context ctx, List<Bookmark> data) {
            this.ctx = ctx;
            this.data = data;
        }


        @Override
        public int getCount() {
        	return data.size();
        }

        @Override
        public Bookmark getItem(final int position) {
            return data.get(position);
        }

        @Override
        public long getItemId(final int position) {
            return position;
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
			// Builds a new BookmarkView on every call and ignores convertView.
			return new BookmarkView(ctx, getItem(position));
        }


    }
    
}
