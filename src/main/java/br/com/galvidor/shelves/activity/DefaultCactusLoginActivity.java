/*
 * Checks a user name and password against the Cactus service through DefaultCactusWithCredentials,
 * for use by the AbstractLoginActivity login screen. On success, authenticate stores the login
 * start time in the application-wide "_prefs" file and starts the shelf's newsstand activity if
 * one is configured. It returns a LoginResult with code 0, which carries the credentials, or code
 * 1. A Handler reacts to messages with what 0 (logged in), 1 (denied) or 2 (error). It closes the
 * loading screen, shows a toast or dialog, updates LockedContent and sets the activity result.
 */
package br.com.galvidor.shelves.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.widget.Toast;

import br.com.galvidor.commons.activity.LoadingActivity;
import br.com.galvidor.commons.activity.WebActivity;
import br.com.galvidor.commons.util.Registry;
import br.com.galvidor.reader.application.ReaderSpec;
import br.com.galvidor.shelves.R;
import br.com.galvidor.shelves.application.ShelfSpec;
import br.com.galvidor.shelves.content.LockedContent;
import br.com.galvidor.shelves.content.integrator.DefaultCactusWithCredentials;
import br.com.galvidor.shelves.xml.CactusParser;

import java.sql.Timestamp;
import java.util.List;

/**
 * 
 * Login activity for shelves that integrate with Cactus.
 * 
 * It uses the default login layout with user/password fields.
 * 
 */
public class DefaultCactusLoginActivity extends AbstractLoginActivity {

	public static final String PREFERENCES = "DefaultCactusLoginActivity";
	
	public DefaultCactusLoginActivity() {
		super();
		// The caller receives 3 unless the handler later replaces it with 0, 1 or 2.
		setResult(3);
	}

	protected int getLoginLayoutId() {
		return R.layout.login_default;
	}

	@Override
	protected String recoverPasswordURL() {
		return null;
	}

	@Override
	protected String helpURL() {
		return null;
	}

	/**
	 * Runs the Cactus check with a new integrator built from the current ShelfSpec, so each call
	 * starts from fresh credentials.
	 */
	@Override
	public AbstractLoginActivity.LoginResult authenticate(final String login,
			final String pass) throws Exception {
		final DefaultCactusWithCredentials cactus = new DefaultCactusWithCredentials(
				ShelfSpec.get());

		AbstractLoginActivity.LoginResult result;

		// A rejected login gets result code 1 and no credentials, and nothing is written to
		// preferences.
		if (!cactus.authenticate(login, pass)) {
			result = new AbstractLoginActivity.LoginResult(1);
		} else {
			
			ReaderSpec readerSpec = (ReaderSpec) Registry.get(ReaderSpec.KEY);
			
			// The preferences come from the registered application context, not from this
			// activity, so the start time lands in the shared "_prefs" file rather than in
			// PREFERENCES.
			Context context = (Context) Registry
					.get("application_context");
			SharedPreferences pref = context.getSharedPreferences(
					"_prefs",
					Context.MODE_PRIVATE);

			SharedPreferences.Editor edit = pref.edit();

			// The Timestamp only wraps the current epoch milliseconds, so getTime returns the same
			// value as System.currentTimeMillis.
			Timestamp ts = new Timestamp(System.currentTimeMillis());

			edit.putLong("LOGGED_TIME_START", ts.getTime());

			// commit writes synchronously, so the start time is stored before the newsstand
			// activity is launched.
			edit.commit();

			result = new AbstractLoginActivity.LoginResult(0);

			result.setCredentials(login, pass);

			if (ShelfSpec.get().newsstandActivityClass() != null) {
				final Intent in = new Intent(this, ShelfSpec.get()
						.newsstandActivityClass());
				// CLEAR_TOP removes any activities above an existing newsstand instance, and
				// NEW_TASK lets it start in its own task.
				in.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(in);
			}

		
		}
		return result;
	}

	/**
	 * Returns its argument unchanged; the handler calls it with true on success.
	 */
	public boolean wasAuthenticated(boolean respCode) {
		return respCode;
	}

	/**
	 * A no-argument Handler binds to the looper of the thread that constructs the activity, so
	 * handleMessage runs on that thread.
	 */
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			LoadingActivity.closeFrom(DefaultCactusLoginActivity.this);
			if (msg.what == 0) {
				Toast.makeText(DefaultCactusLoginActivity.this,
						R.string.logged_in, Toast.LENGTH_LONG).show();
				wasAuthenticated(true);
				// All content is unlocked on every success, before any entitlement is examined.
				LockedContent.newInstance().unlockContent();
				final Intent result = new Intent();
				AbstractLoginActivity.LoginResult obj = (LoginResult) msg.obj;
				// A null login is sent back as the empty string, so callers always find a non-null
				// "login_key" extra.
				result.putExtra("login_key", obj.login == null ? "":obj.login);
				// When the server sent a message, setResult and finish wait until the user presses
				// "Fechar" in the dialog.
				if (obj.msg != null) {
					final AlertDialog alertDialog = new AlertDialog.Builder(
							DefaultCactusLoginActivity.this).create();
					alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					alertDialog.setMessage(obj.msg);
					alertDialog.setButton2("Fechar",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									setResult(0, result);
									finish();
								}
							});
					alertDialog.show();
				} else {
					CactusParser.Entitlement entitlement = (CactusParser.Entitlement) msg.obj;

					// Access type "2" unlocks everything; any other type unlocks only the listed
					// products temporarily.
					if (entitlement.accessType().equals("2")) {
						LockedContent.newInstance().unlockContent();
					} else {
						List<String> unlockeds = entitlement.products();
						LockedContent.setTempUnlockeds(unlockeds);
					}
					setResult(0, result);
					finish();
				}

			}
			if (msg.what == 1) {
				final AbstractLoginActivity.LoginResult result = (LoginResult) msg.obj;
				if (result.msg() == null) {
					Toast.makeText(DefaultCactusLoginActivity.this,
							R.string.acess_denied, Toast.LENGTH_LONG).show();
					// The activity closes with result 1 only when request code 44 started it;
					// otherwise it stays open for another attempt.
					if (requestCode() == 44) {
						setResult(1);
						finish();
					}
				} else {
					final AlertDialog alertDialog = new AlertDialog.Builder(
							DefaultCactusLoginActivity.this).create();
					alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					alertDialog.setMessage(result.msg());
					// The site button opens the redirect URL in WebActivity but leaves this
					// activity open with its result unchanged.
					if(result.redirectUrl() != null){
					alertDialog.setButton("Acesse o site",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
								        Intent in = new Intent(DefaultCactusLoginActivity.this,WebActivity.class);
										in.putExtra("URL_TO_LOAD",result.redirectUrl());
										startActivity(in);
								}
							});
					}
					alertDialog.setButton2("Fechar",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									if (requestCode() == 44) {
										setResult(1);
										finish();
									}
								}

							});
					alertDialog.show();
				}
			}

			// Shows the text of msg.obj, or "ERROR" when it is null.
			if (msg.what == 2) {
				Toast.makeText(DefaultCactusLoginActivity.this,
						msg.obj == null ? "ERROR" : msg.obj.toString(),
						Toast.LENGTH_SHORT).show();
				if (requestCode() == 44) {
					setResult(2);
					finish();
				}
			}
		}
	};
}
