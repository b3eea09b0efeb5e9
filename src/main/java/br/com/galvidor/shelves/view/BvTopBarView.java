/*
 * Top bar with a search box and a login/logout button. Input from the search button or the Enter
 * key goes through search, which passes queries of three or more characters to the listener set by
 * setQueryListener. setupLoginButton picks the button's state from the shelf's authentication
 * setting and the LockedContent lock, and rebuilds it after logout. A page index kept between 1
 * and the total is reported to the page selection listener.
 */
package br.com.galvidor.shelves.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import br.com.galvidor.commons.awt.EventListener;
import br.com.galvidor.shelves.R;
import br.com.galvidor.shelves.activity.DefaultCactusLoginActivity;
import br.com.galvidor.shelves.activity.EglLoginActivity;
import br.com.galvidor.shelves.application.ShelfSpec;
import br.com.galvidor.shelves.content.LockedContent;

public class BvTopBarView extends LinearLayout {

	public interface SelectionListener {
		public void pageSelected(int page);
	}
	private static final String LOGIN_KEY = "login_key";
	private final View search;
	private final EditText searchText;
	private int currentIndex = 1;
	private int total;
	private final Button loginButton;
	private View.OnClickListener logout;
	private Activity activity;

	public BvTopBarView(final Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.bv_top_bar, this, true);
		search = (Button) findViewById(R.id.search);
		searchText = (EditText) findViewById(R.id.search_txt);
		loginButton = (Button) findViewById(R.id.loginButton);
		// The context must be an Activity, because it starts the login screen and supplies the
		// saved preferences.
		activity = (Activity) context;
		
		search.setOnClickListener(new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				search(searchText.getText().toString());
			}
		});
		
		// Only an Enter key-down event starts a search, but the listener returns true for every
		// action, so the editor treats each action as handled.
		searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            	if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
            			&& event.getAction() == KeyEvent.ACTION_DOWN) {
            		search(searchText.getText().toString());
            	}
                return true;
            }
		});
		
		// The saved login is read from the activity's private preferences, defaulting to empty,
		// and is only passed back into setupLoginButton on logout.
		final String savedUsername = activity.getPreferences(Context.MODE_PRIVATE).getString(LOGIN_KEY, "");
		setupLoginButton(savedUsername);
		
	}

	/**
	 * There are three states: with no authentication the button is hidden; with unlocked content
	 * it shows "Logout"; otherwise it shows "Login" and opens the login activity for a result
	 * under REQUEST_LOGIN.
	 */
	public void setupLoginButton(final String login){
		final LockedContent lock = LockedContent.newInstance();
		TextView loginText = loginButton;
		if(!ShelfSpec.get().hasAuthentication()) {
			loginText.setVisibility(View.GONE);
		} 
		else if(lock.isContentUnlocked()){
			loginButton.setText("Logout");
			logout = new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					// Locking comes before the call below, so setupLoginButton rebuilds the button
					// from the new lock state.
					lock.lockContent();
					
					loginButton.setText("Login");
					
					activity.startActivityForResult(new Intent(activity, DefaultCactusLoginActivity.class),EglLoginActivity.REQUEST_LOGIN);
					
					setupLoginButton(login);
				}
			};
			
			loginButton.setOnClickListener(logout);
		}else{
			loginText.setText("Login");
			loginButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					activity.startActivityForResult(new Intent(activity, DefaultCactusLoginActivity.class),EglLoginActivity.REQUEST_LOGIN);
				}
			});
		}
	}
	
	private EventListener<Integer> pageSelectListener;
	private EventListener<String> queryListener;

	private void search(String query) {
		// The check reads the field's current length. For example, "ab" shows the minimum-length
		// toast, while "abc" reaches queryListener, which must already be set.
		if(searchText.length() < 3) {
			Toast.makeText(getContext(), R.string.min_search_lenght, Toast.LENGTH_SHORT).show();
		} else {
			queryListener.reactTo(query);
		}
	}

	/**
	 * currentIndex stays within 1..total. With a total of 3 and an index of 3, nextPage changes
	 * nothing and sends no notification.
	 */
	private void nextPage() {
		if(currentIndex < total) {
			currentIndex++;
			notifySelection();
		}
	}
	
	private void previousPage() {
		if(currentIndex != 1) {
			currentIndex--;
			notifySelection();
		}
	}
	
	/**
	 * pageSelectListener must be set through setPageSelectionListener before the page changes.
	 */
	private void notifySelection() {
		pageSelectListener.reactTo(currentIndex);
	}

	public void setTotalItems(int totalItems) {
		this.total = totalItems;
	}

	public void setPageSelectionListener(EventListener<Integer> listener) {
		this.pageSelectListener = listener;
	}

	public void setQueryListener(EventListener<String> searchListener) {
		this.queryListener = searchListener;
	}

	/**
	 * Only the index goes back to page 1; the total stays the same and no listener is notified.
	 */
	public void reset() {
		currentIndex = 1;
	}

	public void clearQuery() {
		searchText.setText("");
	}
}
