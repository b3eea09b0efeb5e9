/*
 * Contract through which a newsstand controller drives a bottom-bar fragment: default publisher,
 * controller injection, reauthentication and view switching by index with a publisher filter.
 */
package br.com.galvidor.shelves.fragment;

import android.app.Activity;

import br.com.galvidor.shelves.activity.newsstand.NewsstandController;

public interface BottomBarFragment {
	public abstract long defaultPublisher();

	public abstract void setNewsstandController(NewsstandController controller);

	public abstract void reauthenticate(Activity activity);

	public abstract void switchToView(int index, long publisherFilter);


}
