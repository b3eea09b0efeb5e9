/*
 * Builds a top bar with download and my-library tabs for two publishers, plus help, refresh and
 * login controls, and routes tab clicks to a NewsstandController. The two publisher ids travel in
 * the fragment arguments. One ToolbarGroup instance handles every tab click: it calls the
 * controller for the matching publisher, then recolours the four tabs so only the clicked one is
 * white and selected. switchToView may be called before the view exists; the request is kept in
 * openAt and openAtPub and replayed at the end of onCreateView. The login control shows one of
 * three states driven by ShelfSpec authentication and LockedContent.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.galvidor.shelves.R;
import br.com.galvidor.shelves.activity.AbstractDefaultNewsstandActivity;
import br.com.galvidor.shelves.activity.EglLoginActivity;
import br.com.galvidor.shelves.activity.newsstand.NewsstandController;
import br.com.galvidor.shelves.application.ShelfSpec;
import br.com.galvidor.shelves.content.LockedContent;

@SuppressLint("ValidFragment")
public class DefaultDoubleTopBarFragment extends Fragment implements TopBarFragment {
	private TextView downloadButton1;
	private TextView downloadButton2;
	private TextView myLibraryButton1;
	private TextView myLibraryButton2;
	private View refreshButton;
	private View helpButton;
	private LinearLayout layout_2;

	private static final String FIRST_PUBLISHER_KEY = "first_publisher_key";
	private static final String SECOND_PUBLISHER_KEY = "second_publisher_key";
	private static final String LOGIN_KEY = "login_key";
	
	private TextView loginButton;
	private View.OnClickListener logout;
	
	/**
	 * One listener for all four tab views; it tells them apart by comparing the clicked view by
	 * identity against the fields.
	 */
	class ToolbarGroup implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			switchToView(v);
		}

		// 1 = download, 2 = my library, 3 = help
		private View selectedButton(int toolbarId, long publisher) {
			View button;
			switch (toolbarId) {
			case 1:
				// Any publisher other than the first maps to the second publisher's buttons, so an
				// unknown id still selects a second-publisher tab.
				button = publisher == firstPubId() ? downloadButton1 : downloadButton2;
				break;
			case 2:
				button = publisher == firstPubId() ? myLibraryButton1 : myLibraryButton2;
				break;
			case 3:
				// The help button matches none of the four tab checks in switchToView, so choosing
				// it calls no controller method and only clears the highlight from all four tabs.
				button = helpButton;
				break;
			default:
				throw new AssertionError("never should get to this point");
			}
			return button;
		}
		private void switchToView(View v) {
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
			// Runs for every click, so the highlight follows the clicked view even when it matched
			// no tab.
			setSelectedButton(v);


		}
		/**
		 * Reads the long stored by the two-argument constructor.
		 */
		private long firstPubId() {
			return getArguments().getLong(FIRST_PUBLISHER_KEY);
		}
		private long secondPubId() {
			return getArguments().getLong(SECOND_PUBLISHER_KEY);
		}

		private void setSelectedButton(View view) {
			final boolean firstDownloadSelected = (view == downloadButton1);
			final boolean secondDownloadSelected = (view == downloadButton2);
			final boolean firstMyLibrarySelected = (view == myLibraryButton1);
			final boolean secondMyLibrarySelected = (view == myLibraryButton2); 
			final int selectedColor = Color.parseColor("#FFFFFF");
			final int unselectedColor = Color.parseColor("#000000");

			downloadButton1.setTextColor(firstDownloadSelected ? selectedColor : unselectedColor);
			downloadButton2.setTextColor(secondDownloadSelected ? selectedColor : unselectedColor);
			myLibraryButton1.setTextColor(firstMyLibrarySelected ? selectedColor : unselectedColor);
			myLibraryButton2.setTextColor(secondMyLibrarySelected ? selectedColor : unselectedColor);

			downloadButton1.setSelected(firstDownloadSelected);
			downloadButton2.setSelected(secondDownloadSelected);
			myLibraryButton1.setSelected(firstMyLibrarySelected);
			myLibraryButton2.setSelected(secondMyLibrarySelected);
		}
	}

	private final ToolbarGroup listener = new ToolbarGroup();

	private NewsstandController controller;

	/**
	 * Set once the view is built; before that, switchToView only records the request.
	 */
	private boolean created;

	/**
	 * The tab id 1, 2 or 3 last asked for; 0 means none, so nothing is replayed.
	 */
	private int openAt;

	private long openAtPub;


	public DefaultDoubleTopBarFragment() {}

	/**
	 * The int ids are widened to long and kept in the arguments bundle, which the framework keeps
	 * with the fragment.
	 */
	public DefaultDoubleTopBarFragment(int id1, int id2) {
		Bundle btns = new Bundle();
		btns.putLong(FIRST_PUBLISHER_KEY, id1);
		btns.putLong(SECOND_PUBLISHER_KEY, id2);

		setArguments(btns);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		created = true;
		layout_2 = (LinearLayout) inflater.inflate(R.layout.default_double_shelf, null);

		downloadButton1 = (TextView) layout_2.findViewById(R.id.download_first);
		downloadButton1.setOnClickListener(listener);
		// Matches what setSelectedButton produces for downloadButton1, so the first publisher's
		// download tab starts highlighted.
		downloadButton1.setSelected(true);
		downloadButton1.setTextColor(Color.parseColor("#FFFFFF"));
		downloadButton2 = (TextView) layout_2.findViewById(R.id.download_second);
		downloadButton2.setOnClickListener(listener);

		myLibraryButton1 = (TextView) layout_2.findViewById(R.id.library_first);
		myLibraryButton1.setOnClickListener(listener);
		myLibraryButton2 = (TextView) layout_2.findViewById(R.id.library_second);
		myLibraryButton2.setOnClickListener(listener);

		helpButton = layout_2.findViewById(R.id.helpButton);
		helpButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				controller.showHelp();
			}
		});

		refreshButton = layout_2.findViewById(R.id.refreshButton);
		refreshButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AbstractDefaultNewsstandActivity activity = 
						(AbstractDefaultNewsstandActivity) getActivity();
				activity.refreshLibrary();
			}
		});

		loginButton = (TextView) layout_2.findViewById(R.id.loginButton);

		// The stored login is only handed through to setupLoginButton for its re-run after logoff.
		final String login = getActivity().getPreferences(0).getString(LOGIN_KEY, "");
		setupLoginButton(login);

		// Replays an earlier request: for example, switchToView(2, firstId) made before creation
		// selects myLibraryButton1 and calls showMyLibraryOf(firstId) here.
		if (openAt > 0) switchToView(openAt, openAtPub);

		return layout_2;
	}

	public void setupLoginButton(final String login){
		
		final LockedContent lock = LockedContent.newInstance();
		
		final TextView login_view = loginButton; 
		// Three states: hidden when ShelfSpec has no authentication, Logoff when LockedContent is
		// unlocked, Login otherwise.
		if (!ShelfSpec.get().hasAuthentication()){
			login_view.setVisibility(View.INVISIBLE);
		} else if (lock.isContentUnlocked()) {
			loginButton.setText("Logoff");
			logout = new View.OnClickListener(){
				public void onClick(View v) {
					lock.lockContent();
					loginButton.setText("Login");

					AbstractDefaultNewsstandActivity activity = 
							(AbstractDefaultNewsstandActivity) getActivity();
					// After locking, the library is rebuilt and setup runs again, so the button
					// text and click handler follow the new lock state.
					activity.recreateLibrary();
					setupLoginButton(login);
				}
			};
			loginButton.setOnClickListener(logout);
		} else {
			login_view.setText("");
			login_view.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;

			loginButton.setText("Login");
			loginButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent loginIntent = new Intent(getActivity(), ((AbstractDefaultNewsstandActivity)getActivity()).loginActivityClass()); 
					// Started from the activity, so the result goes to the activity rather than to
					// this fragment.
					getActivity().startActivityForResult(loginIntent, EglLoginActivity.REQUEST_LOGIN);
				}
			});
		}
	}


	@Override
	public void switchToView(int toolbarId, long publisher) {
		// The request is stored even when applied now, so a later onCreateView restores the last
		// chosen tab.
		if (created) listener.switchToView(listener.selectedButton(toolbarId, publisher));
		this.openAt = toolbarId;
		this.openAtPub = publisher;
	}

	@Override
	public long defaultPublisher() {
		return ShelfSpec.get().publisherId();
	}

	public void setNewsstandController(NewsstandController controller) {
		this.controller = controller;
	}

	@Override
	public ViewGroup loginView() {
		// Only valid after onCreateView has set layout_2.
		return (ViewGroup) layout_2.findViewById(R.id.login_view);
	}

	@Override
	public void logout() {
		LockedContent.newInstance().lockContent();
	}

	@Override
	public void reauthenticate(Activity activity) {
		// The activity must be an AbstractDefaultNewsstandActivity, which supplies the login
		// activity class; the result returns to that activity's onActivityResult under request
		// code 0x2c.
		Intent intent = new Intent(activity, ((AbstractDefaultNewsstandActivity)activity).loginActivityClass()); 
		activity.startActivityForResult(intent, 0x2c);
	}
}
