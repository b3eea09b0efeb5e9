/*
 * Shows two buttons that switch the newsstand between the publisher's library and the user's own
 * library through a NewsstandController. Clicks and calls to switchToView both go through the
 * inner ToolbarGroup, which calls the controller and then updates which button is selected. The
 * static sessionActivity keeps the last choice, so a newly built view restores the highlight. A
 * switchToView call made before onCreateView is only stored in openAt and is replayed once the
 * view exists. setNewsstandController must be called before any switch.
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

public class DefaultLargeBottomBar extends Fragment implements BottomBarFragment {
	/**
	 * Static, so the choice outlives a single fragment instance; 1 means the download view and 2
	 * the library view, as set in ToolbarGroup.switchToView.
	 */
	public static int		sessionActivity	= 1;

	class ToolbarGroup implements View.OnClickListener {
		public void onClick(View source) {
			switchToView(source);
		}

		/**
		 * Maps the numeric view code to its button; for example 2 gives libraryBtn, and any code
		 * other than 1 or 2 throws AssertionError.
		 */
		private Button selectedButton(int view) {
			Button button;
			switch (view) {
				case 1: {
					button = downloadBtn;
					break;
				}
				case 2: {
					button = libraryBtn;
					break;
				}
				default:
					throw new AssertionError("never should get to this point");
			}
			return button;
		}

		/**
		 * The two checks are independent, and the selection update runs afterwards in every case.
		 */
		private void switchToView(View source) {
			if (source == downloadBtn) {
				sessionActivity = 1;
				controller.showLibraryOf(defaultPublisher());
			}
			if (source == libraryBtn) {
				sessionActivity = 2;
				controller.showMyLibraryOf(defaultPublisher());
			}
			setSelectedButton((Button) source);
		}

		private void setSelectedButton(Button b) {
			boolean downloadSelected = b == downloadBtn;
			boolean librarySelected = b == libraryBtn;
			downloadBtn.setSelected(downloadSelected);
			libraryBtn.setSelected(librarySelected);
		}
	}

	private final ToolbarGroup	listener	= new ToolbarGroup();
	private NewsstandController	controller;
	private LinearLayout		layout;
	private Button				downloadBtn;
	public static Button		libraryBtn;
	private int					openAt;
	private boolean				created;

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		created = true;
		layout = (LinearLayout) inflater.inflate(R.layout.default_large_bottom_bar, null);
		downloadBtn = (Button) layout.findViewById(R.id.library);
		downloadBtn.setOnClickListener(listener);
		libraryBtn = (Button) layout.findViewById(R.id.mlibrary);
		libraryBtn.setOnClickListener(listener);
		// Restores only the highlight from the static state, without calling the controller.
		if (sessionActivity == 1) {
			downloadBtn.setSelected(true);
		}
		if (sessionActivity == 2) {
			libraryBtn.setSelected(true);
		}
		// Replays a switch requested before the view existed, which also calls the controller;
		// openAt stays 0 when none was requested.
		if (openAt > 0) {
			switchToView(openAt, 0);
		}
		return layout;
	}

	/**
	 * Before onCreateView has run, this only records the view in openAt; after that it switches at
	 * once and still records it.
	 */
	public void switchToView(int view, long pubId) {
		if (created) {
			listener.switchToView(listener.selectedButton(view));
		}
		openAt = view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clears the static reference only while it still points at this instance's button, so a
		// newer instance's button is not dropped.
		if (layout != null && libraryBtn == layout.findViewById(R.id.mlibrary)) {
			libraryBtn = null;
		}
	}

	public long defaultPublisher() {
		return ShelfSpec.get().publisherId();
	}

	public void setNewsstandController(NewsstandController controller) {
		this.controller = controller;
	}

	public void reauthenticate(Activity parent) {
	}
}
