/*
 * Callbacks for adding and removing page bookmarks.
 */
package br.com.galvidor.reader.integrator;

import br.com.galvidor.reader.content.Bookmark;

public interface PageBookmarkCRUDListener {
	void add(Bookmark book);
	void remove(Bookmark book);
}
