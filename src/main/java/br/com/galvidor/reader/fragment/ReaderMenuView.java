/*
 * Inflates the reader menu layout into this LinearLayout and exposes its seven buttons as public
 * fields. Each set...Listener method wraps an Observer in an OnClickObserver and attaches it to
 * one button; setAnnotationsListener targets the pins button.
 */
package br.com.galvidor.reader.fragment;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import br.com.galvidor.commons.util.Observer;
import br.com.galvidor.reader.R;
import br.com.galvidor.reader.util.OnClickObserver;

/**
 * View for the menu reader layout
 */
public class ReaderMenuView extends LinearLayout {

	/**
	 * Assigned once in the constructor from the inflated layout; the setters below depend on these
	 * being set.
	 */
	public View pages, section, favorites, help, pins, back, search;

	public ReaderMenuView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		// Passing true attaches the inflated children to this view, so findViewById below searches
		// within them.
		LayoutInflater.from(context).inflate(R.layout.reader_menu_view, this, true);
		back = findViewById(R.id.back_button);
		pages = findViewById(R.id.pages_button);
		section = findViewById(R.id.sections_button);
		favorites = findViewById(R.id.fav_button);
		pins = findViewById(R.id.pins_button);
		search = findViewById(R.id.search_button);
		help = findViewById(R.id.help_button);
	}

	public void setBackButtonListener(final Observer observer) {
		// setOnClickListener replaces any previous listener, so each call here replaces the
		// observer set by an earlier one.
		back.setOnClickListener(new OnClickObserver(observer));
	}

	public void setPagesListener(final Observer observer) {
		pages.setOnClickListener(new OnClickObserver(observer));
	}

	public void setSectionsListener(final Observer observer) {
		section.setOnClickListener(new OnClickObserver(observer));
	}

	public void setFavoritesListener(final Observer observer) {
		favorites.setOnClickListener(new OnClickObserver(observer));
	}

	public void setAnnotationsListener(final Observer observer) {
		pins.setOnClickListener(new OnClickObserver(observer));
	}

	public void setSearchListener(final Observer observer) {
		search.setOnClickListener(new OnClickObserver(observer));
	}

	public void setHelpListener(final Observer observer) {
		help.setOnClickListener(new OnClickObserver(observer));
	}
}
