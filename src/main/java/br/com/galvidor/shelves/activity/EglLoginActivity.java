/*
 * Shows a login form pre-filled with the last credentials that worked and checks them against the
 * Cactus service on a worker thread. CheckCredentials posts the outcome to a UI Handler. On
 * success the Handler saves the credentials, applies the entitlement to LockedContent, and slides
 * the popup off-screen before finishing. The result starts as LOGIN_NOT_DONE. It becomes
 * LOGIN_SUCCESFULL on success, LOGIN_ERROR on denial or error, and LOGIN_FAILED on back press. Two
 * links open web activation pages in WebActivity.
 */
package br.com.galvidor.shelves.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import br.com.galvidor.commons.activity.LoadingActivity;
import br.com.galvidor.commons.activity.WebActivity;
import br.com.galvidor.commons.anim.AnimationListenerAdapter;
import br.com.galvidor.commons.device.ConnectivityInfo;
import br.com.galvidor.commons.device.ScreenInfo;
import br.com.galvidor.commons.util.Registry;
import br.com.galvidor.shelves.R;
import br.com.galvidor.shelves.application.ShelfSpec;
import br.com.galvidor.shelves.content.LockedContent;
import br.com.galvidor.shelves.content.integrator.Cactus;
import br.com.galvidor.shelves.xml.CactusParser;

import java.lang.ref.WeakReference;
import java.util.List;

public class EglLoginActivity extends Activity {
	/**
	 * These values serve both as activity result codes and as the message "what" codes between
	 * CheckCredentials and the handler.
	 */
	public static final int LOGIN_NOT_DONE = 1;
	public static final int LOGIN_SUCCESFULL = 0;
	private static final int LOGIN_FAILED = 2;
	private static final int LOGIN_ERROR = 3;
	public static final String SHARED_PREFERENCES = "3000";
	public static final String LOGIN_KEY = "login_key";
	public static final String PASS_KEY = "pass_key";
	public static final int REQUEST_LOGIN = 42;
	public static final String PREFERENCES = "EglLoginActivity";
	/**
	 * Resolved from the Registry when the activity is constructed; the two web links build their
	 * URLs from its name and user agent.
	 */
	private ShelfSpec spec = (ShelfSpec) Registry.get("ShelfSpec");
	private EditText user;
	private EditText pass;
	private Button access;
	/**
	 * Holds the most recent dialog opened by showMessageDialog.
	 */
	private WeakReference<AlertDialog> dialogRef;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The keyboard stays hidden when the form opens, even with fields pre-filled.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		setContentView(R.layout.login_egl);
		user = (EditText) findViewById(R.id.username_egl);
		pass = (EditText) findViewById(R.id.password_egl);
		access = (Button) findViewById(R.id.confirm_egl);
		// Mode 0 is MODE_PRIVATE; the handler writes to this same file after a successful login.
		SharedPreferences prefs = getSharedPreferences(EglLoginActivity.PREFERENCES, 0);
		String login = prefs.getString(LOGIN_KEY, "");
		user.setText(login);
		pass.setText(prefs.getString(PASS_KEY, ""));
		// Only an Enter key-down submits. Every editor action is consumed, so an IME action that
		// arrives with a null event does nothing.
		pass.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) && event.getAction() == KeyEvent.ACTION_DOWN) {
					// Offline state is checked before the loading screen opens, so an offline user
					// sees only the notice dialog.
					if (ConnectivityInfo.isOffline()) {
						showMessageDialog(getString(R.string.msg_offline));
						return true;
					}

					LoadingActivity.openFor(EglLoginActivity.this);

					final String username = user.getText().toString();
					final String password = pass.getText().toString();
					// The network check runs off the UI thread; CheckCredentials reports back
					// through handler, which closes the loading screen.
					final CheckCredentials checker = new CheckCredentials(username, password, handler);
					new Thread(checker).start();

				}
				return true;
			}
		});

		findViewById(R.id.forgot_pass_egl).setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				Intent in = new Intent(EglLoginActivity.this, WebActivity.class);
				// The page path is built from the shelf name, and the shelf's user agent is passed
				// to the web view.
				in.putExtra("URL_TO_LOAD", "https://portal.publisher.example/data/" + spec.name() + "/activation/forgot");
				in.putExtra("USER_AGENT", spec.userAgent());
				startActivity(in);
			}
		});
		
		

		findViewById(R.id.activation_egl).setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				Intent in = new Intent(EglLoginActivity.this, WebActivity.class);
				in.putExtra("URL_TO_LOAD", "https://portal.publisher.example/data/" + spec.name() + "/activation");
				in.putExtra("USER_AGENT", spec.userAgent());
				startActivity(in);
			}
		});

		access.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (ConnectivityInfo.isOffline()) {
					showMessageDialog(getString(R.string.msg_offline));
				} else {
					LoadingActivity.openFor(EglLoginActivity.this);
					final String username = user.getText().toString();
					final String password = pass.getText().toString();
					final CheckCredentials checker = new CheckCredentials(username, password, handler);
					new Thread(checker).start();
				}
			}
		});

		// Stays in effect if the user leaves without a handler outcome or a back press.
		setResult(LOGIN_NOT_DONE);
	}

	/**
	 * Created on the main thread, so handleMessage can touch views even though CheckCredentials
	 * sends from a worker thread.
	 */
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			LoadingActivity.closeFrom(EglLoginActivity.this);
			if (msg.what == LOGIN_SUCCESFULL) {
				Toast.makeText(EglLoginActivity.this, "Usuario logado!", Toast.LENGTH_LONG).show();

				// These values come from the message bundle filled by CheckCredentials and shadow
				// the EditText fields of the same names.
				final String user = msg.getData().getString(LOGIN_KEY);
				final String pass = msg.getData().getString(PASS_KEY);
				// Same preferences file that onCreate reads the saved credentials from
				SharedPreferences preferences = getSharedPreferences(EglLoginActivity.PREFERENCES, MODE_PRIVATE);
				// Credentials are stored only after success, so a failed attempt never overwrites
				// the last working pair that onCreate pre-fills.
				preferences.edit().putString(LOGIN_KEY, user).putString(PASS_KEY, pass).commit();
				final CactusParser.Entitlement entitlement = (CactusParser.Entitlement) msg.obj;

				// Access type "2" unlocks all content; any other type temporarily unlocks only the
				// listed products.
				if (entitlement.accessType().equals("2")) {
					LockedContent.newInstance().unlockContent();
				} else {
					final List<String> unlockeds = entitlement.products();
					LockedContent.setTempUnlockeds(unlockeds);
				}

				// The result is set before the animation, so the finish in onAnimationEnd returns
				// success.
				setResult(LOGIN_SUCCESFULL);
				// Moves the popup down by the full screen height in 300 ms; setFillAfter keeps it
				// off-screen until finish runs.
				TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, 0, ScreenInfo.screenHeigth());
				translateAnimation.setDuration(300);
				translateAnimation.setFillAfter(true);
				final View view = findViewById(R.id.login_popup_egl);
				view.startAnimation(translateAnimation);
				translateAnimation.setAnimationListener(new AnimationListenerAdapter() {
					@Override public void onAnimationEnd(Animation animation) { finish(); }
				});

			}
			if (msg.what == LOGIN_FAILED) {
				 // A denial reports LOGIN_ERROR (3), not LOGIN_FAILED, and leaves the form open
				 // for another try.
				 setResult(EglLoginActivity.LOGIN_ERROR);
				 Toast.makeText(EglLoginActivity.this,"Acesso negado!",Toast.LENGTH_LONG).show();
			}

			if (msg.what == LOGIN_ERROR) {			
				setResult(LOGIN_ERROR);
				// Shows the text of msg.obj, or "ERROR" when it is null.
				Toast.makeText(EglLoginActivity.this, msg.obj == null ? "ERROR" : msg.obj.toString(), Toast.LENGTH_SHORT).show();
			}
			
		}
	};

	/**
	 * Runs on a worker thread; it reads the spec from the Registry again and builds a new Cactus
	 * for each attempt.
	 */
	private class CheckCredentials implements Runnable {
		private final String user;
		private final String pass;
		private final Handler handler;

		public CheckCredentials(String user, String pass, Handler handler) {
			this.user = user;
			this.pass = pass;
			this.handler = handler;
		}

		public void run() {
			final ShelfSpec spec = (ShelfSpec) Registry.get("ShelfSpec");
			final Cactus cactus = new Cactus(spec);
			Boolean authorized = cactus.authenticate(user, pass);
			boolean response = authorized;

			if (!response) {
				final Message msg = new Message();
				msg.what = LOGIN_FAILED;
				handler.sendMessage(msg);
			} else {
				final Message msg = new Message();
				msg.what = LOGIN_SUCCESFULL;
				// getData creates the bundle when needed, so the credentials travel with the
				// message to the handler.
				msg.getData().putString(LOGIN_KEY, user);
				msg.getData().putString(PASS_KEY, pass);
				// Products are requested only after a successful authenticate, on the same Cactus
				// instance.
				msg.obj = cactus.products();
				handler.sendMessage(msg);
			}
		}
	}

	class DismissOfflineMessageAction implements DialogInterface.OnClickListener {
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	}

	private void showMessageDialog(final String message) {
		// A new dialog is built on every call, and dialogRef is replaced with it.
		dialogRef = new WeakReference<AlertDialog>(newMessageDialog(message));
		dialogRef.get().show();

	}

	AlertDialog newMessageDialog(final String message) {
		// Because the dialog is not cancelable, only the OK button closes it; back or an outside
		// touch does not.
		return new AlertDialog.Builder(this)
				.setMessage(message).setTitle(getString(R.string.dl_aviso))
				.setCancelable(false)
				.setPositiveButton(R.string.dl_ok, new DismissOfflineMessageAction())
				.create();
	}

	@Override
	public void onBackPressed() {
		// Leaving with back reports LOGIN_FAILED (2) instead of the initial LOGIN_NOT_DONE.
		setResult(EglLoginActivity.LOGIN_FAILED);
		super.onBackPressed();
	}
	
}
