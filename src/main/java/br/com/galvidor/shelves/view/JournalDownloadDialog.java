/*
 * Shows and hides a given non-null dialog view by switching its visibility; the view is hidden as
 * soon as this object is built.
 */
package br.com.galvidor.shelves.view;

import android.view.View;

import br.com.galvidor.commons.util.Validate;

public class JournalDownloadDialog {
	
	private final View root;
	
	public JournalDownloadDialog(View dialogView) {
		Validate.notNull(dialogView, "dialogView cannot be null");
		root = dialogView;
		root.setVisibility(View.GONE);
	}
	
	public void show() {
		root.setVisibility(View.VISIBLE);
	}
	
	public void hide() {
		root.setVisibility(View.GONE);
	}
}
