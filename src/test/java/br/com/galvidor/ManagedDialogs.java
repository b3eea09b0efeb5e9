package br.com.galvidor;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The host's part: Android builds an activity's managed dialog with onCreateDialog(id, args), which
 * Robolectric's ShadowActivity passes over for onCreateDialog(id). robolectric.properties registers
 * it for the start and every test.
 */
@Implements(Activity.class)
public class ManagedDialogs extends ShadowActivity {

	@RealObject
	private Activity activity;

	@Implementation
	@Override
	protected boolean showDialog(int id, Bundle args) {
		final Dialog dialog = ReflectionHelpers.callInstanceMethod(activity, "onCreateDialog", ClassParameter.from(int.class, id),
				ClassParameter.from(Bundle.class, args));
		if (dialog != null) {
			dialog.show();
		}
		return dialog != null;
	}
}
