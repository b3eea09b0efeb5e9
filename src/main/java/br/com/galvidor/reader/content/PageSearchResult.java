/*
 * Pairs a PageSet with the highlight rectangles of the words a search matched on it, held in final
 * fields.
 */
package br.com.galvidor.reader.content;

import br.com.galvidor.renderer.view.PageView;

public class PageSearchResult {
	private final PageSet pageSet;
	private final PageView.Highlights wordRects;

	public PageSearchResult(PageSet pageSet, PageView.Highlights wordRects) {
		this.pageSet = pageSet;
		this.wordRects = wordRects;
	}

	public PageSet pageSet() {
		return pageSet;
	}

	public PageView.Highlights words() {
		return wordRects;
	}
}
