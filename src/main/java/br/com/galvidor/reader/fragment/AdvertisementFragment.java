/*
 * Shows an advertisement inside a fragment by hosting an RdpContentView built from the fragment's
 * arguments. Both argument-taking constructors store their inputs in the arguments Bundle, and
 * onCreate reads every key back, so a key a constructor did not set reads as null. onCreateView
 * then builds the view and passes it the fragment's own close and error hooks and the
 * unavailable-content listener. Callers can register close and error commands before the view
 * exists, because the hooks belong to the fragment.
 */
package br.com.galvidor.reader.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import br.com.galvidor.commons.util.Command;
import br.com.galvidor.commons.util.CommandHook;
import br.com.galvidor.commons.util.Observer;
import br.com.galvidor.renderer.util.Size;

/**
 * Advertisement fragment
 */
@SuppressLint("ValidFragment")
public class AdvertisementFragment extends Fragment {

	/**
	 * Bundle keys; BUNDLE_URL, CONFIG_XML_URL and ADVERTISE_ID hold the values written by the
	 * constructors and read back in onCreate.
	 */
	public static final String ADVERTISEMENT_CONTENT_ABOUT = "ADVERTISEMENT_CONTENT_ABOUT", ADVERTISEMENT_CONTENT_ABOUT_IPHONE = "ADVERTISEMENT_CONTENT_ABOUT_IPHONE",
			ADVERTISEMENT_CONTENT_EULA = "ADVERTISEMENT_CONTENT_EULA", CONFIG_XML_URL = "config_xml_url", BUNDLE_URL = "bundle_url",
			ADVERTISE_ID = "advertise_id";
	private static final String CONTAINER_SIZE = "container_size";

	private RdpContentView rdpContentView;
	private String contentUrl, configXmlUrl, advertiseId;
	private Size containerSize;
	/**
	 * Owned by the fragment so that commands added through doOnClose or doOnError before
	 * onCreateView still reach the view, which receives these same hook objects.
	 */
	private final CommandHook closeHook = new CommandHook(), errorHook = new CommandHook();
	private Observer unavailableContentListener;

	/**
	 * A public no-argument constructor lets the framework recreate the fragment; the values then
	 * come from the saved arguments, not from fields.
	 */
	public AdvertisementFragment() {}

	/**
	 * Constructor with content url passed as argument
	 * 
	 * @param contentUrl
	 * @param containerSize
	 */
	public AdvertisementFragment(final String contentUrl, final Size containerSize) {
		// Plain-content mode: only BUNDLE_URL is set, so RdpContentView shows this URL directly
		// and skips the config XML loader.
		super();
		final Bundle b = new Bundle();
		b.putString(BUNDLE_URL, contentUrl);
		b.putParcelable(CONTAINER_SIZE, containerSize);
		setArguments(b);
	}

	/**
	 * Constructor with rich advertise params
	 * 
	 * @param configXmlUrl
	 *        - Advertisement Specification URL
	 * @param advertiseId
	 *        - Advertisement ID
	 * @param containerSize
	 */
	public AdvertisementFragment(final String configXmlUrl, final String advertiseId, final Size containerSize) {
		// Rich mode: with no BUNDLE_URL, contentUrl is null in onCreate, which makes
		// RdpContentView load the config XML and look for the section named advertiseId.
		super();
		final Bundle b = new Bundle();
		b.putString(CONFIG_XML_URL, configXmlUrl);
		b.putString(ADVERTISE_ID, advertiseId);
		b.putParcelable(CONTAINER_SIZE, containerSize);
		setArguments(b);
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// On close, the view's pending load is stopped from displaying anything; the check covers
		// a close that fires before onCreateView has built the view.
		closeHook.doOnHook(new Command() {

			@Override
			public void execute() {
				if (rdpContentView != null) {
					rdpContentView.cancelLoading();
				}
			}
		});
		// getArguments() must be non-null here; both argument-taking constructors call
		// setArguments, while the no-argument one depends on arguments being supplied.
		contentUrl = getArguments().getString(BUNDLE_URL);
		configXmlUrl = getArguments().getString(CONFIG_XML_URL);
		advertiseId = getArguments().getString(ADVERTISE_ID);
		containerSize = getArguments().getParcelable(CONTAINER_SIZE);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		// A new view is built on every call, and the field then refers to the latest one, which
		// the close command and cancelFutureDisplayHook act on.
		rdpContentView = new RdpContentView(getActivity(), contentUrl, configXmlUrl, advertiseId, containerSize);
		rdpContentView.doOnClose(closeHook);
		rdpContentView.doOnError(errorHook);
		// The listener is copied into the view only here, so setOnUnavailableContentListener must
		// be called before onCreateView to take effect.
		rdpContentView.setOnUnavailableContentListener(unavailableContentListener);
		return rdpContentView;
	}

	public void doOnClose(final Command closeCommand) {
		closeHook.doOnHook(closeCommand);
	}

	public void doOnError(final Command error) {
		errorHook.doOnHook(error);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancels any scheduled display on the view when the fragment goes away; it does nothing
		// if no view was ever created.
		cancelFutureDisplayHook();
	}

	public void cancelFutureDisplayHook() {
		if (rdpContentView != null) {
			rdpContentView.cancelFutureDisplayHook();
		}
	}

	/**
	 * Listener notified when the advertise content cannot be found
	 * 
	 * @param observer
	 */
	public void setOnUnavailableContentListener(final Observer observer) {
		unavailableContentListener = observer;
	}

}
