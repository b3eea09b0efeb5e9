/*
 * Inflates the menu layout into itself and keeps its four entry views. Callers attach an Observer
 * to each entry, wrapped in OnClickObserver as its click listener.
 */
package br.com.galvidor.shelves.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import br.com.galvidor.commons.util.Observer;
import br.com.galvidor.shelves.R;
import br.com.galvidor.shelves.util.OnClickObserver;

public class MenuView extends LinearLayout {
	
	private View allPubs;
	
	private View myPubs;
	
	private View myLib;
	
	private View anns;
	
	public MenuView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.menu_view, this, true);
		allPubs = findViewById(R.id.all_pubs);
		myPubs = findViewById(R.id.my_pubs);
		myLib = findViewById(R.id.my_lib);
		anns = findViewById(R.id.anns);
	}
	
	public void setAllPublicationsListener(Observer observer) {
		allPubs.setOnClickListener(new OnClickObserver(observer));
	}
	
	public void setMyPublicationsListener(Observer observer) {
		myPubs.setOnClickListener(new OnClickObserver(observer));
	}
	
	public void setMyLibraryListener(Observer observer) {
		// Setting this listener also hides the library entry with GONE, so it takes no layout
		// space and gets no taps while hidden.
		myLib.setVisibility(View.GONE);
		myLib.setOnClickListener(new OnClickObserver(observer));
	}
	
	public void setAnnotationsListener(Observer observer) {
		anns.setOnClickListener(new OnClickObserver(observer));
	}
}
