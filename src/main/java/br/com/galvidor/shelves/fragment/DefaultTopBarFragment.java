/*
 * Builds a top bar with three tab buttons (download, my library, help) and a login area. Tab
 * clicks and switchToView calls go through the inner ToolbarGroup, which tells the
 * NewsstandController what to show and marks the chosen tab yellow and the others white. A
 * switchToView call made before onCreateView is stored in openAt and replayed when the view is
 * built. The login area is hidden when authentication is off. Otherwise it shows the stored login
 * with a Logout action, or a subscriber button that opens the login activity.
 * setNewsstandController must be called before any tab action.
 */
package br.com.galvidor.shelves.fragment;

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

public class DefaultTopBarFragment extends Fragment implements TopBarFragment {
	private static final String LOGIN_KEY = "login_key";
	
	class ToolbarGroup implements View.OnClickListener {
		public void onClick(View source) {
			switchToView(source);
		}

		/**
		 * Maps codes 1, 2 and 3 to the download, my-library and help buttons; any other code
		 * throws AssertionError.
		 */
		private Button selectedButton(int view) {
			Button button;
			switch (view) {
				case 1: {
					button = downloadButton;
					break;
				}
				case 2: {
					button = myLibraryButton;
					break;
				}
				case 3: {
					button = helpButton;
					break;
				}
				default:
					throw new AssertionError("never should get to this point");
			}
			return button;
		}

		private void switchToView(View source) {
			if (source == downloadButton) {
				controller.showLibraryOf(defaultPublisher());
			}
			if (source == myLibraryButton) {
				controller.showMyLibraryOf(defaultPublisher());
			}
			if (source == helpButton) {
				controller.showHelp();
			}
			setSelectedButton((Button) source);
		}

		private void setSelectedButton(Button b) {
			boolean downloadSelected = b == downloadButton;
			boolean myLibrarySelected = b == myLibraryButton;
			boolean helpSelected = b == helpButton;
			// The text colour and the selected flag are set together, so exactly the chosen button
			// is yellow (#FFFF00) and selected, and the rest are white.
			int selectedColor = Color.parseColor("#FFFF00");
			int unselectedColor = Color.parseColor("#FFFFFF");
			downloadButton.setTextColor(downloadSelected ? selectedColor : unselectedColor);
			myLibraryButton.setTextColor(myLibrarySelected ? selectedColor : unselectedColor);
			helpButton.setTextColor(helpSelected ? selectedColor : unselectedColor);
			downloadButton.setSelected(downloadSelected);
			myLibraryButton.setSelected(myLibrarySelected);
			helpButton.setSelected(helpSelected);
		}
	}

	private final ToolbarGroup	listener	= new ToolbarGroup();
	private NewsstandController	controller;
	private LinearLayout		layout;
	private Button				downloadButton;
	private Button				myLibraryButton;
	private Button				helpButton;
	private TextView			loginButton;
	private int					openAt;
	private boolean				created;

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		created = true;
		layout = (LinearLayout)inflater.inflate(R.layout.default_top_bar, null);
		downloadButton = (Button) layout.findViewById(R.id.downloadButton);
		downloadButton.setOnClickListener(listener);
		// Download starts highlighted, matching setSelectedButton's styling, but the controller is
		// not called here.
		downloadButton.setSelected(true);
		downloadButton.setTextColor(Color.parseColor("#FFFF00"));
		myLibraryButton = (Button) layout.findViewById(R.id.myLibraryButton);
		myLibraryButton.setOnClickListener(listener);
		helpButton = (Button) layout.findViewById(R.id.helpButton);
		helpButton.setOnClickListener(listener);
		
		loginButton = (TextView) layout.findViewById(R.id.loginButton);
		setupLoginButton(getActivity().getPreferences(Activity.MODE_PRIVATE).getString(LOGIN_KEY, ""));
		
		// Replays a switch requested before the view existed; openAt stays 0 when none was
		// requested.
		if (openAt > 0) {
			switchToView(openAt, 0);
		}
		
		
		
		return layout;
	}

	@Override
	public void setupLoginButton(final String login) {
		// Uses layout, so this must run after onCreateView, or it throws NullPointerException.
		if (!ShelfSpec.get().hasAuthentication()) {
			layout.findViewById(R.id.login_view).setVisibility(View.GONE);
		} else {
			final LockedContent lock = LockedContent.newInstance();
			TextView loginText = (TextView) layout.findViewById(R.id.login);
			View div = layout.findViewById(R.id.div);
			if (lock.isContentUnlocked()) {
				loginText.setText(login);
				div.setVisibility(View.VISIBLE);
				// In portrait the login label gets a fixed width of 150 pixels, since LayoutParams
				// widths are in pixels; in landscape it wraps its content.
				loginText.getLayoutParams().width = (ScreenInfo.isPortrait() ? 150 : ViewGroup.LayoutParams.WRAP_CONTENT);
				loginButton.setText("Logout");
				loginButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						lock.lockContent();
						// The label is set at once, but the setupLoginButton call below then runs
						// the locked branch, which sets it again and replaces this listener.
						loginButton.setText("Já sou assinante");
						((AbstractDefaultNewsstandActivity) getActivity()).recreateLibrary();
						setupLoginButton(login);
					}
				});
			} else {
				loginText.setText("");
				loginText.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
				div.setVisibility(View.GONE);
				loginButton.setText("Já sou assinante");
				loginButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						// Started from the fragment, so the support library routes the
						// REQUEST_LOGIN result back to this fragment.
						startActivityForResult(new Intent(getActivity(), ((AbstractDefaultNewsstandActivity)getActivity()).loginActivityClass()), EglLoginActivity.REQUEST_LOGIN);
					}
				});
			}
		}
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

	public long defaultPublisher() {
		return ShelfSpec.get().publisherId();
	}

	public void setNewsstandController(NewsstandController controller) {
		this.controller = controller;
	}

	public ViewGroup loginView() {
		// Requires onCreateView to have run, because layout is set there.
		return (ViewGroup) layout.findViewById(R.id.login_view);
	}

	public void logout() {
		// Only locks the content; the login area keeps its labels until setupLoginButton runs
		// again.
		LockedContent.newInstance().lockContent();
	}
	
	public void reauthenticate(Activity parent) {
	}

}
