/*
 * Fragment for a top bar serving two publishers, with download and library buttons for each plus a
 * help button. All five buttons share one ToolbarGroup click handler, which asks the
 * NewsstandController to show the matching screen and then recolors the buttons so only the chosen
 * one is yellow. The two publisher ids live in the arguments bundle. switchToView called before
 * the view exists only records the request, and onCreateView replays it. The login area switches
 * between a logout action and launching the activity's login screen, depending on LockedContent.
 */
package br.com.galvidor.shelves.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.galvidor.commons.device.ScreenInfo;
import br.com.galvidor.shelves.R;
import br.com.galvidor.shelves.activity.AbstractDefaultNewsstandActivity;
import br.com.galvidor.shelves.activity.EglLoginActivity;
import br.com.galvidor.shelves.activity.newsstand.NewsstandController;
import br.com.galvidor.shelves.application.ShelfSpec;
import br.com.galvidor.shelves.content.LockedContent;

@SuppressLint("ValidFragment")
public class DoubleTopBarFragment extends Fragment implements TopBarFragment {
	private static final String SECOND_PUBLISHER_KEY = "second_publisher_key";
	private static final String FIRST_PUBLISHER_KEY = "first_publisher_key";

	private static final String LOGIN_KEY = "login_key";

	private final ToolbarGroup listener = new ToolbarGroup();

	private TextView downloadButton1;
	private TextView downloadButton2;
	private TextView myLibraryButton1;
	private TextView myLibraryButton2;
	private Button helpButton;

	private TextView loginButton;

	private NewsstandController controller;

	private boolean created;

	private int openAt;

	private long openAtPub;

	private View.OnClickListener logout;

	private LinearLayout layout_2;

	public DoubleTopBarFragment() {
	}

	/**
	 * The framework recreates fragments through the no-argument constructor, so the ids go into
	 * the arguments bundle, which survives recreation. The int ids are stored as longs and read
	 * back with getLong.
	 */
	public DoubleTopBarFragment(int firstPublisherId, int secondPublisherId) {
		Bundle args = new Bundle();
		args.putLong(FIRST_PUBLISHER_KEY, firstPublisherId);
		args.putLong(SECOND_PUBLISHER_KEY, secondPublisherId);

		setArguments(args);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Lets switchToView act on the buttons directly from now on instead of only recording the
		// request.
		this.created = true;
		
		layout_2 = (LinearLayout) inflater.inflate(R.layout.double_top_bar, null);

		downloadButton1 = (TextView) layout_2.findViewById(R.id.download_first);
		downloadButton1.setOnClickListener(listener);
		// The first download button starts highlighted with the same yellow that setSelectedButton
		// uses for the selected button.
		downloadButton1.setTextColor(Color.parseColor("#FFFF00"));

		downloadButton2 = (TextView) layout_2.findViewById(R.id.download_second);
		downloadButton2.setOnClickListener(listener);

		myLibraryButton1 = (TextView) layout_2.findViewById(R.id.library_first);
		myLibraryButton1.setOnClickListener(listener);

		myLibraryButton2 = (TextView) layout_2.findViewById(R.id.library_second);
		myLibraryButton2.setOnClickListener(listener);

		helpButton = (Button) layout_2.findViewById(R.id.helpButton);
		helpButton.setOnClickListener(listener);

		loginButton = (TextView) layout_2.findViewById(R.id.loginButton);
		// The saved login name comes from the activity's private preferences under LOGIN_KEY, with
		// an empty string when none is stored.
		setupLoginButton(getActivity().getPreferences(Activity.MODE_PRIVATE).getString(LOGIN_KEY, ""));

		// Views are numbered 1 to 3, so an openAt of 0 means no switch was requested before the
		// view was built.
		if (openAt > 0) {
			this.switchToView(openAt, openAtPub);
		}
		
		return layout_2;
	}

	@Override
	public void setupLoginButton(final String login) {
		final LockedContent lock = LockedContent.newInstance();
		TextView loginText = (TextView) layout_2.findViewById(R.id.login);
		View div = layout_2.findViewById(R.id.div);
		if (lock.isContentUnlocked()) {
			loginText.setText(login);
			div.setVisibility(View.VISIBLE);
			// A layout width is in pixels, so portrait gets a fixed 150 pixels and landscape sizes
			// to the text.
			loginText.getLayoutParams().width = ScreenInfo.isPortrait() ? 150 : ViewGroup.LayoutParams.WRAP_CONTENT;
			loginButton.setText("Logout");
			// Logging out locks the content and has the activity recreate its library. It then
			// re-runs setupLoginButton so the bar matches the new lock state.
			logout = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					lock.lockContent();
					loginButton.setText("Já sou assinante");
					((AbstractDefaultNewsstandActivity) getActivity()).recreateLibrary();
					setupLoginButton(login);
				}
			};
			loginButton.setOnClickListener(logout);
		} else {
			loginText.setText("");
			loginText.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
			div.setVisibility(View.GONE);
			loginButton.setText("Já sou assinante");
			loginButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The result comes back to the host activity under
					// EglLoginActivity.REQUEST_LOGIN, not to this fragment.
					getActivity().startActivityForResult(
							new Intent(getActivity(), ((AbstractDefaultNewsstandActivity) getActivity()).loginActivityClass()), EglLoginActivity.REQUEST_LOGIN);
				}
			});
		}
	}

	@Override
	public void switchToView(int view, long pubId) {
		// Before onCreateView the button fields are null, so the switch can only be recorded.
		if (this.created) {
			listener.switchToView(listener.selectedButton(view, pubId));
		}
		// Recorded even when applied, so a rebuilt view reopens on the last selection.
		openAt = view;
		openAtPub = pubId;
	}

	@Override
	public long defaultPublisher() {
		return ShelfSpec.get().publisherId();
	}

	@Override
	public void setNewsstandController(NewsstandController controller) {
		this.controller = controller;
	}

	@Override
	public ViewGroup loginView() {
		return (ViewGroup) layout_2.findViewById(R.id.login_view);
	}

	@Override
	public void logout() {
		LockedContent.newInstance().lockContent();
	}

	@Override
	public void reauthenticate(Activity from) {
		
	}
	
	class ToolbarGroup implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			switchToView(v);
		}

		private void switchToView(View v) { 

			// The checks are independent, and after them setSelectedButton highlights the tapped
			// view. A view matching none of the buttons leaves all five white.
			if (v == downloadButton1) {
				controller.showLibraryOf(firstPubId());
			}
			if (v == downloadButton2) {
				controller.showLibraryOf(secondPubId());
			}
			if (v == myLibraryButton1) {
				controller.showMyLibraryOf(firstPubId());
			}
			if (v == myLibraryButton2) {
				controller.showMyLibraryOf(secondPubId());
			}
			if (v == helpButton) {
				controller.showHelp();
			}
			setSelectedButton(v);
		}

		private long firstPubId() {
			return getArguments().getLong(FIRST_PUBLISHER_KEY);
		}
		
		private long secondPubId() {
			return getArguments().getLong(SECOND_PUBLISHER_KEY);
		}

		private void setSelectedButton(View view) {
			boolean download1Selected = view == downloadButton1;
			boolean download2Selected = view == downloadButton2;
			boolean myLibrary1Selected = view == myLibraryButton1;
			boolean myLibrary2Selected = view == myLibraryButton2;
			boolean helpSelected = view == helpButton;
			int selectedColor = Color.parseColor("#FFFF00");
			int unselectedColor = Color.parseColor("#FFFFFF");

			downloadButton1.setTextColor(download1Selected ? selectedColor : unselectedColor);
			downloadButton2.setTextColor(download2Selected ? selectedColor : unselectedColor);
			myLibraryButton1.setTextColor(myLibrary1Selected ? selectedColor : unselectedColor);
			myLibraryButton2.setTextColor(myLibrary2Selected ? selectedColor : unselectedColor);
			helpButton.setTextColor(helpSelected ? selectedColor : unselectedColor);
		}

		// 1 = download, 2 = my library, 3 = help
		private TextView selectedButton(int view, long pubId) {
			switch (view) {
			case 1:
				return pubId == firstPubId() ? downloadButton1 : downloadButton2;
			case 2:
				return pubId == firstPubId() ? myLibraryButton1 : myLibraryButton2;
			case 3:
				return helpButton;
			}
			// Any number other than 1 to 3 reaches this line. For example, switchToView(0, id) on
			// a created view throws here.
			throw new AssertionError("never should get to this point");
		}

	}

}
