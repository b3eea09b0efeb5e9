/*
 * Shows a multi-line text field at the given bounds and keeps its text in the app's default shared
 * preferences, with one entry per Sub keyed by its UUID. The constructor restores the stored text.
 * Losing focus writes the text back, and tearDown writes it once more if no focus loss has saved
 * it since the field last gained focus.
 */
package br.com.galvidor.renderer.view;

import android.content.Context;
import android.graphics.RectF;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;

import br.com.galvidor.commons.math.BoundsUtils;
import br.com.galvidor.commons.view.util.LayoutParamsFactory;
import br.com.galvidor.renderer.model.Sub;

public class RichTextView extends ViewContainer {

	private EditText textField;
	private final Sub sub;

	/**
	 * Starts false, so tearDown saves even if the field never gained focus.
	 */
	private boolean isSaved;

	public RichTextView(Context context, Sub sub, RectF bounds){
		super(context);
		this.sub = sub;
		textField = new EditText(context);
		textField.setSingleLine(false);
		textField.setGravity(Gravity.TOP);
		textField.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
		textField.setOnFocusChangeListener(new View.OnFocusChangeListener(){
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					saveContents();
				} else {
					isSaved = false;
				}
			}
		});
		RectF xywh = BoundsUtils.xywh(BoundsUtils.match(bounds));
		addView(textField, LayoutParamsFactory.newAbsolute(xywh));
		restoreStoredValue();		
	}
	
	/**
	 * commit() writes synchronously, and the whole current text replaces the stored entry.
	 */
	private void saveContents(){
		PreferenceManager.getDefaultSharedPreferences(this.getContext())
		.edit()
		.putString(getStoreKey(), this.textField.getText().toString()).commit();
		isSaved = true;
	}
	
	@Override
	public void tearDown(){
		super.tearDown();
		// Writes only if no focus loss has saved since the field last gained focus; isSaved is
		// cleared whenever the field gains focus for editing.
		if (!isSaved) saveContents();
	}
	
	private void restoreStoredValue(){
		// An empty field is shown when nothing has been stored under this key yet.
		this.textField.setText(
				PreferenceManager
				.getDefaultSharedPreferences(this.getContext())
				.getString(this.getStoreKey(), "")
				);
	}
	
	/**
	 * Save and restore both use this key, so two views for the same Sub UUID read and overwrite
	 * one entry.
	 */
	private String getStoreKey(){
		return "subText-" + this.sub.getUuid();
	}
	
}
