/*
 * Contract for the reader's bottom bar. Callers bind it to an Edition and register listeners that
 * receive the item picked in each popup: a search result, a bookmark, a page set, a page number or
 * a rich element.
 */
package br.com.galvidor.reader.view;

import android.view.View;

import br.com.galvidor.reader.content.Bookmark;
import br.com.galvidor.reader.content.Edition;
import br.com.galvidor.reader.content.PageSearchResult;
import br.com.galvidor.reader.content.PageSet;
import br.com.galvidor.reader.view.popup.PageThumbnailPopup;
import br.com.galvidor.reader.view.popup.PopupSelectionListener;
import br.com.galvidor.renderer.integrator.RichElementIndexItem;

import java.util.List;

public interface BottomBarView {

    void setWPaintListener(View.OnClickListener listener);

    void setSearchListener(PopupSelectionListener<PageSearchResult> listener);

    void useItWith(Edition edition);

    void setBookmarkPopupListener(PopupSelectionListener<Bookmark> listener);

    /**
     * Takes two listeners, one for choosing a section and one for choosing a page number.
     */
    void setSelectSectionListener(PopupSelectionListener<PageSet> sectionSelectorListener,
                                  PopupSelectionListener<Integer> pageSelectorListener);


    PageThumbnailPopup thumbnails();

    void setSelectPageThumbnailListener(PopupSelectionListener<PageSet> listener);

    /**
     * The rich element items come in with their listener, so the caller supplies the list the
     * popup offers.
     */
    void setSelectRichElementsListener(PopupSelectionListener<RichElementIndexItem> listener,
                                       List<RichElementIndexItem> richElements);

}
