package br.com.galvidor.reader.content;

import android.graphics.Rect;

import java.util.List;

/**
 * Access to a journal's page contents and to where a word was found on a page.
 */
public interface JournalInfo {

    List<PageContent> getPageContentsContaining(
            String pathToContentIndex, String text);

    List<PageContent> getPageContents();

    /**
     * Searches for a word in a page content dictionary returning its coordinates when the word is found. <br>
     * @param pathToExtractedPage (Page whose content dictionary is searched)
     * @param string (String to be matched)
     * @return List of rectangles which are the coordinates that the String was found at the content dictionary
     */
    List<Rect> searchWordRects(long pathToExtractedPage, String string);
}
