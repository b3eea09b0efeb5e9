package br.com.galvidor.renderer.model;

import android.content.Context;

import br.com.galvidor.renderer.integrator.AnnotationsManager;
import br.com.galvidor.renderer.view.PageView;

/**
 * Structure for page models.
 */
public interface Page {
	
	/**
	 * Builds a view that will show this page content.
	 * @param context The android context.
	 * @param mng The handlers for events on view.
	 * @return The page view.
	 */
	public PageView newView(Context context, AnnotationsManager mng);

}
