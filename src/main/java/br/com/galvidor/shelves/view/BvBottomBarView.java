/*
 * Bottom bar with two toggle buttons that switch the newsstand activity between the download
 * catalogue and the user's library. Clicks go to the inner ToolbarGroup, which records the choice
 * in the static sessionActivity, asks the host activity to show the matching screen and marks only
 * that button as selected. Because sessionActivity is static, a bar created later starts with the
 * last chosen button highlighted.
 */
package br.com.galvidor.shelves.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import br.com.galvidor.shelves.R;
import br.com.galvidor.shelves.activity.AbstractCategorizedNewstandActivity;
import br.com.galvidor.shelves.activity.newsstand.NewsstandController;
import br.com.galvidor.shelves.application.ShelfSpec;

public class BvBottomBarView extends LinearLayout {
	
	private final ToolbarGroup listener = new ToolbarGroup();
	private Button downloadBtn;
	public static Button libraryBtn;
	private int openAt;
	private boolean created;
	private LinearLayout layout_2;
	private NewsstandController controller;
	/**
	 * 1 means the download button is chosen and 2 means the library button; any other value
	 * selects neither button at construction.
	 */
	public static int sessionActivity = 1;
	
	public BvBottomBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.default_large_bottom_bar, this, true);
		
		// The download button is bound to R.id.library. The library button is bound to
		// R.id.mlibrary.
		downloadBtn = (Button) findViewById(R.id.library);
		downloadBtn.setOnClickListener(listener);
		libraryBtn = (Button) findViewById(R.id.mlibrary);
		libraryBtn.setOnClickListener(listener);
		
		if(sessionActivity == 1){
			downloadBtn.setSelected(true);
		}
		
		if (sessionActivity == 2) {
			libraryBtn.setSelected(true);
		}
		
		created = true;
		if(openAt > 0) switchToView(openAt, 0);
	}
	
	/**
	 * Once the bar is built, view code 1 goes to the download button and 3 to the library button,
	 * and any other code throws AssertionError. The switch runs the same path as a click, so it
	 * also updates sessionActivity and tells the activity which screen to show.
	 */
	public void switchToView(int view, long pubId) {
		if(created) {
			listener.switchToView(listener.selectedButton(view));
		}
		openAt = view;
	}

	public long defaultPublisher() { return ShelfSpec.get().publisherId(); }
	
	public void setNewsstandController(NewsstandController controller) {
		this.controller = controller;
	}

	public void reauthenticate(Activity from) { }
	
	class ToolbarGroup implements View.OnClickListener {

		public void onClick(View v) {
			switchToView(v);
		}
		private Button selectedButton(int view) { 
			switch(view) { 
			case 1: return downloadBtn;
			case 3: return libraryBtn;
			default: throw new AssertionError("never should get to this point");
			}
		}

		/**
		 * The cast requires the hosting context to be an AbstractCategorizedNewstandActivity.
		 */
		private void switchToView(View v) {
			if(v == downloadBtn)
			{
				sessionActivity = 1;
				
				((AbstractCategorizedNewstandActivity)(getContext())).showLibrary();
			}
			
			if(v == libraryBtn)
			{
				sessionActivity = 2;
				
				((AbstractCategorizedNewstandActivity)(getContext())).showMyLibrary();
			}
			
			setSelectedButton((Button) v);
		}

		/**
		 * When b is one of the two buttons, exactly that one ends up selected and the other is
		 * cleared.
		 */
		private void setSelectedButton(Button b) {
			boolean downloadSelected = b == downloadBtn;
			boolean librarySelected = b == libraryBtn;
			downloadBtn.setSelected(downloadSelected);
			libraryBtn.setSelected(librarySelected);
		}
	}
}
