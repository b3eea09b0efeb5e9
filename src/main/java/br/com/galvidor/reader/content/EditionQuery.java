/*
 * Read-only queries over an edition's identity, navigation modes, sections and page sets, plus
 * text search, which Edition implements and EditionView partly rejects.
 */
package br.com.galvidor.reader.content;

import android.graphics.Rect;

import java.util.List;

public interface EditionQuery {
    long id();
    String type();
    String orientation();
    String landscapeNavigationMode();
    String portraitNavigationMode();
    List<PageSet> allPageSets();
    List<Section> allSections();
    PageSet nextPageSet(PageSet pageSet);
    PageSet pageSetWithId(long pageSetId);
    PageSet pageSetFrom(PageContent content);
    String tag();
    List<PageContent> search(String text);
    List<Rect> searchWordRects(long pageSetId, String text);
}
