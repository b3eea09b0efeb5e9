/*
 * Builds the shelf's top bar. It inflates the layout, colours the bar from a string resource and
 * embeds an advertisement view whose URL comes from getContentUrl. It then wires the refresh,
 * help, client-logo and login views, each only when the layout contains it. The login button's
 * label and click action depend on the ShelfSpec authentication flag and on the current
 * LockedContent state. setupLoginButton rebuilds them, and it runs again after a logoff click and
 * from logout. Refresh and login clicks cast the host to AbstractDefaultNewsstandActivity, so the
 * fragment must be hosted by one.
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
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.galvidor.commons.activity.WebActivity;
import br.com.galvidor.commons.awt.EventListener;
import br.com.galvidor.commons.security.CaesarCypher;
import br.com.galvidor.reader.application.ReaderSpec;
import br.com.galvidor.reader.fragment.RdpContentView;
import br.com.galvidor.renderer.util.Size;
import br.com.galvidor.shelves.R;
import br.com.galvidor.shelves.activity.AbstractDefaultNewsstandActivity;
import br.com.galvidor.shelves.activity.EglLoginActivity;
import br.com.galvidor.shelves.activity.newsstand.NewsstandController;
import br.com.galvidor.shelves.application.ShelfSpec;
import br.com.galvidor.shelves.content.LockedContent;

public class DefaultTopBar extends Fragment implements TopBarFragment {
	public interface SelectionListener {
		void pageSelected(int val);
	}

	/**
	 * Key in the activity's private preferences whose stored login string is passed to
	 * setupLoginButton.
	 */
	private static final String LOGIN_KEY = "login_key";
	
	private EventListener<Integer>			pageSelectListener;
	/**
	 * Page index starting at 1: nextPage advances it, notifySelection reports it, and reset
	 * returns it to 1.
	 */
	private int								currentIndex	= 1;
	private int								total;

	private NewsstandController				controller;
	private LinearLayout					layout;
	private FrameLayout						topBar;
	private Button							refreshButton;
	private Button							loginButton;
	private Button							helpButton;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		layout = (LinearLayout)inflater.inflate(R.layout.default_shelf, null);
		topBar = (FrameLayout) layout.findViewById(R.id.journalTop);
		// Color.parseColor throws IllegalArgumentException if the resource string is not a valid
		// colour.
		topBar.setBackgroundColor(Color.parseColor(getString(R.string.topBarBackground)));

		// The ad view is built even when the layout lacks a sponsor_top_ad container; in that case
		// it is simply never attached.
		RdpContentView adView = new RdpContentView(getActivity(), null, getContentUrl(), "advertisement_sponser_cover_top", new Size(-12, -12));
		View topAd = layout.findViewById(R.id.sponsor_top_ad);
		if (topAd != null) {
			((ViewGroup) topAd).addView(adView);
		}
		
		refreshButton = (Button) layout.findViewById(R.id.refreshTopButton);

		// Hidden when ShelfSpec disables refreshing; the listener below is still attached, but a
		// GONE view receives no clicks.
		if (refreshButton != null && !ShelfSpec.get().hasRefreshButton()) {
			refreshButton.setVisibility(View.GONE);
		}
		
		if (refreshButton != null) {
			refreshButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					((AbstractDefaultNewsstandActivity) getActivity()).refreshLibrary();
				}
			});
		}

		helpButton = (Button) layout.findViewById(R.id.helpButton);
		if (helpButton != null) {
			helpButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// The controller must have been set through setNewsstandController before this
					// click, or this throws NullPointerException.
					controller.showHelp();
				}

			});
		}
		View logoCliente = layout.findViewById(R.id.logo_cliente);
		if (logoCliente != null) {
			logoCliente.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Opens the client URL taken from resources in WebActivity, passed as the
					// URL_TO_LOAD extra.
					Intent i = new Intent(getActivity(), WebActivity.class);
					i.putExtra("URL_TO_LOAD", getActivity().getString(R.string.url_cliente));
					getActivity().startActivity(i);
				}
			});
		}
		
		loginButton = (Button) layout.findViewById(R.id.loginButton);
		// An empty string is passed when no login has been stored.
		setupLoginButton(getActivity().getPreferences(Activity.MODE_PRIVATE).getString(LOGIN_KEY, ""));
		return layout;
	}

	/**
	 * Does nothing when the layout has no login button. With authentication off, the button is
	 * hidden. With unlocked content, it shows Logoff, and clicking it locks the content, refreshes
	 * the library and calls this method again so the button moves to the Login state. With locked
	 * content, it shows Login and starts the host's login activity. Each call makes a new
	 * LockedContent to read the current state.
	 */
	public void setupLoginButton(final String login) {
		if (loginButton != null) {
			final LockedContent lock = LockedContent.newInstance();
			// loginText is the same view as loginButton, only typed as TextView, so later text set
			// through either one overwrites the other.
			TextView loginText = loginButton;
			if (!ShelfSpec.get().hasAuthentication()) {
				loginText.setVisibility(View.GONE);
			} else {
				if (lock.isContentUnlocked()) {
					loginButton.setText("Logoff");
					loginButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							lock.lockContent();
							loginButton.setText("Login");
							((AbstractDefaultNewsstandActivity) getActivity()).refreshLibrary();
							setupLoginButton(login);
						}
					});
				} else {
					// The cleared text is replaced by "Login" two lines below; the width reset to
					// WRAP_CONTENT is the effect that lasts.
					loginText.setText("");
					loginText.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
					loginButton.setText("Login");
					loginButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							// The request is started on the activity, so the REQUEST_LOGIN result
							// is delivered to the activity, not to this fragment.
							getActivity().startActivityForResult(new Intent(getActivity(), ((AbstractDefaultNewsstandActivity)getActivity()).loginActivityClass()), EglLoginActivity.REQUEST_LOGIN);
						}
					});
				}
			}
		}
	}

	@Override
	public void switchToView(int view, long pubId) {}

	@Override
	public long defaultPublisher() {
		return ShelfSpec.get().publisherId();
	}

	private void nextPage() {
		currentIndex += 1;
		notifySelection();
	}

	private void notifySelection() {
		// setPageSelectionListener must have been called first, or this throws
		// NullPointerException.
		pageSelectListener.reactTo(currentIndex);
	}

	public void setTotalItems(int total) {
		this.total = total;
	}

	public void setPageSelectionListener(EventListener<Integer> listener) {
		this.pageSelectListener = listener;
	}

	public void reset() {
		currentIndex = 1;
	}

	@Override
	public void setNewsstandController(NewsstandController controller) {
		this.controller = controller;
	}

	/**
	 * Relocks the content and relabels the login button, as its Logoff does.
	 */
	@Override
	public void logout() {
		// Unlike the Logoff click, this does not refresh the library.
		LockedContent.newInstance().lockContent();
		setupLoginButton("");
	}

	@Override
	public ViewGroup loginView() {
		return null;
	}
	

	@Override
	public void reauthenticate(Activity parent) {
	}

	/**
	 * Builds an https URL from the ReaderSpec domain, a path decoded by CaesarCypher.unmess and
	 * the publisher id, followed by device and version parameters.
	 */
	public String getContentUrl() {
		String url = ReaderSpec.get().domainName();
		String path = CaesarCypher.unmess("1gljlwdosdjhv1frp1eu2ulfkUhdghu2jhwDgv[poBsxeolfdwlrqLg@");
		long publisherId = ReaderSpec.get().publisherId();
		String platform = "ANDROID";
		String version = "1.0";
		// The publisher id is appended straight after the decoded path with no separator; for
		// example, id 42 gives the domain, the path, then "42&device=ANDROID&version=1.0".
		return String.format("https://%s%s%s&device=%s&version=%s", url, path, Long.toString(publisherId), platform, version);
	}
}
