/*
 * Bottom bar with two toggle buttons that switch the newsstand between the publisher's catalogue
 * and the library list. Clicks go through ToolbarGroup, which stores the choice in the static
 * sessionActivity, asks the controller to show the matching list for the publisher from ShelfSpec,
 * and marks only the chosen button selected. setNewsstandController must be called before any
 * button is used. A switch requested before the view exists is kept in openAt and applied when
 * onCreateView runs.
 */
package br.com.galvidor.shelves.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import br.com.galvidor.shelves.R;
import br.com.galvidor.shelves.activity.newsstand.NewsstandController;
import br.com.galvidor.shelves.application.ShelfSpec;

public class LargeBottomBar extends Fragment implements BottomBarFragment {

	private LinearLayout layout_2;
	private Button downloadBtn;
	/**
	 * Static, so it is reachable without this fragment; onDestroyView clears it only while it
	 * still holds this instance's button.
	 */
	public static Button libraryBtn;

	private final ToolbarGroup listener = new ToolbarGroup();
	// 1 = download view selected, 2 = my library selected
	public static int sessionActivity = 1;
	private NewsstandController controller;
	private boolean created;
	private int openAt;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		created = true;
		layout_2 = (LinearLayout) inflater.inflate(
				R.layout.default_large_bottom_bar, null);

		downloadBtn = (Button) layout_2.findViewById(R.id.library);
		downloadBtn.setOnClickListener(listener);

		libraryBtn = (Button) layout_2.findViewById(R.id.mlibrary);
		libraryBtn.setOnClickListener(listener);
		
		// Restores the highlight from the shared static choice, so a recreated bar shows the last
		// selection.
		if (sessionActivity == 1) {
			downloadBtn.setSelected(true);
		}
		
		if (sessionActivity == 2) {
			libraryBtn.setSelected(true);
		}
		
		// Example: switchToView(2, 0) before the view exists only stores openAt = 2; here created
		// is true, so the library button is selected, sessionActivity becomes 2 and
		// showMyLibraryOf is called.
		if (openAt > 0) {
			switchToView(this.openAt, 0);
		}
		return layout_2;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		created = false;
		// Compared by identity so that a button set by a newer instance is left in place.
		if (layout_2 != null && libraryBtn == layout_2.findViewById(R.id.mlibrary)) {
			libraryBtn = null;
		}
	}

	@Override
	public long defaultPublisher() {
		return ShelfSpec.get().publisherId();
	}

	@Override
	public void switchToView(int index, long pubId) {
		if (created) {
			listener.switchToView(listener.selectedButton(index));
		}
		// openAt is kept even when the switch already happened, so a later onCreateView applies
		// the same choice again.
		this.openAt = index;
	}

	@Override
	public void setNewsstandController(NewsstandController controller) {
		this.controller = controller;
	}

	@Override
	public void reauthenticate(Activity mobiNewsstand) {

	}

	class ToolbarGroup implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			switchToView(v);
		}

		/**
		 * Maps index 1 to the download button and 2 to the library button; any other index throws
		 * AssertionError.
		 */
		private Button selectedButton(int id) {
			switch (id) {
			case 1:
				return downloadBtn;
			case 2:
				return libraryBtn;
			default:
				throw new AssertionError("never should get to this point");
			}
		}

		private void switchToView(View v) {
			if (v == downloadBtn) {
				sessionActivity = 1;
				controller.showLibraryOf(defaultPublisher());
			}
			
			if (v == libraryBtn) {
				sessionActivity = 2;
				controller.showMyLibraryOf(defaultPublisher());
			}
			setSelectedButton((Button) v);
		}

		/**
		 * Comparing by identity leaves exactly one of the two buttons selected when b is one of
		 * them.
		 */
		private void setSelectedButton(Button b) {
			boolean downloadSelected = b == downloadBtn;
			boolean librarySelected = b == libraryBtn;
			
			downloadBtn.setSelected(downloadSelected);
			libraryBtn.setSelected(librarySelected);
		}
	}
}
