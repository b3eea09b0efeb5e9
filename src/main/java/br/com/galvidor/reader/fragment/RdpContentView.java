/*
 * Displays either a direct content URL or a rich advertisement taken from an edition XML, inside a
 * RichContentView that fills this frame. In rich mode, a loader runs on a pool shared by all
 * instances. Before it starts, it shows any XML cached in the activity preferences under the
 * config URL. In the background it downloads fresh XML when connected, otherwise it reuses the
 * cache. The XML is saved back, parsed, and the first section whose display name matches
 * advertiseId (ignoring case) gives the page set to show. The closed flag and the context are
 * checked before the result is displayed, and close and error events from the inner view go to
 * this view's hooks.
 */
package br.com.galvidor.reader.fragment;

import android.app.Activity;
import android.content.Context;
import android.util.Pair;
import android.widget.FrameLayout;

import br.com.galvidor.commons.activity.LoadingActivity;
import br.com.galvidor.commons.concurrent.AsyncTask;
import br.com.galvidor.commons.device.ConnectivityInfo;
import br.com.galvidor.commons.log.LogU;
import br.com.galvidor.commons.net.ContentGrabber;
import br.com.galvidor.commons.util.Command;
import br.com.galvidor.commons.util.CommandHook;
import br.com.galvidor.commons.util.Observer;
import br.com.galvidor.commons.util.StringUtils;
import br.com.galvidor.commons.view.util.LayoutParamsFactory;
import br.com.galvidor.reader.application.ReaderSpec;
import br.com.galvidor.reader.content.Edition;
import br.com.galvidor.reader.content.PageSet;
import br.com.galvidor.reader.content.Section;
import br.com.galvidor.reader.view.RichContentView;
import br.com.galvidor.renderer.util.Size;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Content view showing either a content url or a rich advertise loaded from a config xml
 */
public class RdpContentView extends FrameLayout {

	/**
	 * Static, so all instances share at most two concurrent loads; any further tasks wait in the
	 * pool's queue.
	 */
	private static final Executor advertiseLoader = Executors.newFixedThreadPool(2);
	private final CommandHook closeHook = new CommandHook(), errorHook = new CommandHook();
	private final String configXmlUrl, advertiseId;
	private Observer unavailableContentListener;
	private RichContentView richAdvertiseContainer;
	/**
	 * Set by cancelLoading and checked in onPostExecute, so a user close stops a later result from
	 * being displayed; the running task itself is not stopped.
	 */
	private boolean closed;
	private Context context;

	/**
	 * @param context
	 * @param contentUrl
	 * @param configXmlUrl
	 * @param advertiseId
	 * @param containerSize
	 */
	public RdpContentView(final Context context, final String contentUrl, final String configXmlUrl, final String advertiseId, final Size containerSize) {
		super(context);
		this.configXmlUrl = configXmlUrl;
		this.advertiseId = advertiseId;
		this.context = context;
		richAdvertiseContainer = new RichContentView(context, containerSize);
		// A non-null contentUrl takes priority, and configXmlUrl and advertiseId are then ignored.
		if (contentUrl != null) {
			richAdvertiseContainer.show(contentUrl);
		}
		else {
			// The loader starts from the constructor; listeners set afterwards are still seen,
			// since onPostExecute reads unavailableContentListener only when it runs.
			new RichAdvertiseLoader().executeOnExecutor(advertiseLoader);
		}
		richAdvertiseContainer.doOnClose(closeHook);
		richAdvertiseContainer.doOnError(errorHook);
		addView(richAdvertiseContainer, LayoutParamsFactory.newMatchFrame());
	}

	/**
	 * Reads the whole stream as a string, ending each line with "\n", and closes it
	 * 
	 * @param input
	 * @return the content read from the stream
	 * @throws Exception
	 */
	private static String asString(InputStream input) throws Exception {
		// For example, input "a\r\nb" yields "a\nb\n", and an empty stream yields "", which the
		// caller treats as no content. The stream is closed even if reading fails.
		String result = "";
		BufferedReader reader = new BufferedReader(new InputStreamReader(input));
		StringBuilder sb = new StringBuilder();
		String line = null;
		try {
			do {
				line = reader.readLine();
				if (line != null) {
					sb.append(line).append("\n");
				}
			} while (line != null);
		}
		finally {
			input.close();
		}
		result = sb.toString();
		return result;
	}

	public void doOnClose(final Command closeCommand) {
		closeHook.doOnHook(closeCommand);
	}

	public void doOnError(final Command error) {
		errorHook.doOnHook(error);
	}

	/**
	 * Listener notified when the advertise content cannot be found
	 * 
	 * @param observer
	 */
	public void setOnUnavailableContentListener(final Observer observer) {
		unavailableContentListener = observer;
	}

	/**
	 * Cancel settings for a future display hook
	 */
	public void cancelFutureDisplayHook() {
		richAdvertiseContainer.cancelFutureDisplayHook();
	}

	/**
	 * Prevents from remaining content being updated (userclose)
	 */
	public void cancelLoading() {
		closed = true;
	}

	/**
	 * Load for rich advertise ad
	 */
	private class RichAdvertiseLoader extends AsyncTask<Void, Void, Pair<Edition, PageSet>> {

		private static final String TAG = "RichAdvertiseLoader";

		@Override
		protected void onPreExecute() {
			// The loading screen opens only when the context's class name contains "Help". It is
			// closed in onPostExecute.
			if (context.getClass().toString().contains("Help")) {
				LoadingActivity.openFor((Activity)context, "Carregando conte\u00fado...", false);
			}
			// Shows the cached edition right away, if there is one
			String xmlString = cachedEditionXml();
			// On a cache hit the result path runs now with the cached edition, and it can run
			// again in onPostExecute once the background load finishes.
			if (!StringUtils.isEmpty(xmlString)) {
				Edition edition = null;
				try {
					edition = Edition.fromXml(new ByteArrayInputStream(xmlString.getBytes()));
				}
				catch (final Exception e) {
					LogU.e(TAG, e);
					// A bad cached XML only skips the early display; the background load still
					// runs.
					return;
				}
				for (final Section section : edition.allSections()) {
					if (section.displayName().equalsIgnoreCase(advertiseId)) {
						onPostExecute(new Pair<Edition, PageSet>(edition, section.firstPageSet()));
						break;
					}
				}
			}
		}

		@Override
		protected Pair<Edition, PageSet> doInBackground(Void... params) {
			InputStream input = null;
			try {
				if (ConnectivityInfo.isConnected()) {
					input = new ContentGrabber().grab(configXmlUrl, ReaderSpec.get().headerToRequestSunflower());
				}
				else {
					// Offline with an empty cache, this becomes an empty stream, so doInBackground
					// returns null and the unavailable listener is notified.
					input = new ByteArrayInputStream(cachedEditionXml().getBytes());
				}
			}
			catch (Throwable e) {
				// Any failure of the download, including a Throwable that is not an Exception,
				// falls back to the cached XML.
				LogU.e(TAG, e, "Error retrieving edition.xml from intenet, trying to return last stored edition.xml");
				input = new ByteArrayInputStream(cachedEditionXml().getBytes());
			}
			try {
				final String xml = asString(input);
				if (StringUtils.isEmpty(xml)) {
					return null;
				}
				else {
					// The raw XML is stored under configXmlUrl, which becomes the cache read by
					// later onPreExecute and offline runs; commit writes it synchronously.
					if (getContext() != null) {
						((Activity)getContext()).getPreferences(0).edit().putString(configXmlUrl, xml).commit();
					}
				}
				// If no section name matches advertiseId, the loop ends without returning and the
				// method returns null.
				final Edition edition = Edition.fromXml(new ByteArrayInputStream(xml.getBytes()));
				for (final Section section : edition.allSections()) {
					if (section.displayName().equalsIgnoreCase(advertiseId)) {
						return new Pair<Edition, PageSet>(edition, section.firstPageSet());
					}
				}
			}
			catch (final Exception e) {
				LogU.e(TAG, e);
			}
			return null;
		}


		/**
		 * The context must be an Activity because of the cast; with no context, "" is returned,
		 * which reads as no cache.
		 */
		private String cachedEditionXml() {
			if (getContext() == null) {
				return "";
			}
			else {
				return ((Activity)getContext()).getPreferences(0).getString(configXmlUrl, "");
			}
		}

		@Override
		protected void onPostExecute(final Pair<Edition, PageSet> result) {
			if (!closed && getContext() != null) {
				// null covers empty XML, parse errors and a missing section; each one is reported
				// to the listener with a null argument.
				if (result == null) {
					if (context.getClass().toString().contains("Help")) {
						LoadingActivity.closeFrom((Activity)context);
					}
					if (unavailableContentListener != null) {
						unavailableContentListener.reactTo(null);
					}
				}
				else {
					richAdvertiseContainer.show(result.first, result.second);
					if (context.getClass().toString().contains("Help")) {
						LoadingActivity.closeFrom((Activity)context);
					}
				}

			}
		}
	}

}
