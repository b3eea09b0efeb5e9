/*
 * Shows an image fetched through a pluggable provider without blocking the UI thread. Callers set
 * the provider and the resource URL, then call loadOn with an executor. That runs a task which
 * grabs the bitmap in the background and sets it on this view when it finishes. Both setters must
 * be called before loadOn, because the task reads the fields while it runs, not when it is
 * created.
 */
package br.com.galvidor.commons.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

import br.com.galvidor.commons.concurrent.AsyncTask;
import br.com.galvidor.commons.io.ResourceProvider;
import br.com.galvidor.commons.log.LogU;

import java.util.concurrent.Executor;

public class ASyncImageView extends ImageView {
	
	private static final String LOG_TAG = "ASyncImageView";
	
	private ResourceProvider<Bitmap> provider;
	private String url;
	
	public ASyncImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void setProvider(ResourceProvider<Bitmap> provider) {
		this.provider = provider;
	}

	
	public void setResourceUrl(String url) {
		this.url = url;
	}
	
	public void loadOn(Executor executor) {
		new LoadTask().executeOnExecutor(executor);
	}
	
	private class LoadTask extends AsyncTask<Void, Void, Bitmap> {
		
		@Override
		protected void onPreExecute() {
			LogU.v(LOG_TAG, "Loading image resource from "+url);
		}
		
		@Override
		protected Bitmap doInBackground(Void... params) {
			return provider.grab(url);
		}
		
		@Override
		protected void onPostExecute(Bitmap result) {
			// A null result from the provider leaves whatever image the view already shows.
			if (result != null) {
				setImageBitmap(result);
			}
		}
	}
	
}
