/*
 * A Page whose newView always returns null, so callers must check for null.
 */
package br.com.galvidor.renderer.model;

import android.content.Context;

import br.com.galvidor.renderer.integrator.AnnotationsManager;
import br.com.galvidor.renderer.view.PageView;

public class NullPage implements Page {

	@Override
	public PageView newView(Context context, AnnotationsManager mng) {
		return null;
	}

}
