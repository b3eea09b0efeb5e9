package br.com.galvidor.shelves.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import br.com.galvidor.commons.activity.LoadingActivity;
import br.com.galvidor.commons.activity.WebActivity;
import br.com.galvidor.commons.log.LogU;
import br.com.galvidor.shelves.R;

/**
 * Login screen: user and password fields, a confirm button and optional recover-password and help
 * links. Subclasses give the layout, the links' URLs and the authentication itself, which runs off
 * the main thread behind the loading screen. On success the result is 0 with the login under
 * "login_key"; a refused login shows the message of its LoginResult and stays on screen.
 */
public abstract class AbstractLoginActivity extends Activity {

	private static final String LOG_TAG = "AbstractLoginActivity";

	/** Result that the newsstand answers by showing its help. */
	private static final int RESULT_HELP = 43;

	private EditText login;
	private EditText password;

	/**
	 * Outcome of authenticate: code 0 means success, any other code a refusal.
	 */
	public static class LoginResult {

		public final int code;

		public String login;

		/** Message shown to the user, or null for the default one. */
		public String msg;

		/** Page the user may open about this result, or null. */
		public String redirectUrl;

		public LoginResult(int code) {
			this.code = code;
		}

		/**
		 * Keeps the login only: the password is not stored.
		 */
		public void setCredentials(String login, String pass) {
			this.login = login;
		}

		public String msg() {
			return msg;
		}

		public String redirectUrl() {
			return redirectUrl;
		}
	}

	protected abstract int getLoginLayoutId();

	/** URL of the recover-password page, or null to hide that link. */
	protected abstract String recoverPasswordURL();

	/** URL of the help page, or null to return RESULT_HELP to the caller. */
	protected abstract String helpURL();

	/**
	 * Called off the main thread.
	 */
	public abstract LoginResult authenticate(String login, String pass) throws Exception;

	/**
	 * Request code this screen was started with, as the newsstand puts it in the "requestCode"
	 * extra; -1 when absent.
	 */
	protected int requestCode() {
		return getIntent().getIntExtra("requestCode", -1);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getLoginLayoutId());

		login = (EditText) findViewById(R.id.username_valor);
		password = (EditText) findViewById(R.id.password_valor);

		findViewById(R.id.confirm_valor).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				confirm();
			}
		});

		final View rescue = findViewById(R.id.rescue_pass_valor);
		if (rescue != null) {
			if (recoverPasswordURL() == null) {
				rescue.setVisibility(View.GONE);
			} else {
				rescue.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						openPage(recoverPasswordURL());
					}
				});
			}
		}

		final View help = findViewById(R.id.help_valor);
		if (help != null) {
			help.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (helpURL() == null) {
						setResult(RESULT_HELP);
						finish();
					} else {
						openPage(helpURL());
					}
				}
			});
		}
	}

	private void openPage(String url) {
		final Intent in = new Intent(this, WebActivity.class);
		in.putExtra("URL_TO_LOAD", url);
		startActivity(in);
	}

	private void confirm() {
		final String user = login.getText().toString().trim();
		final String pass = password.getText().toString();
		if (user.length() == 0 || pass.length() == 0) {
			Toast.makeText(this, R.string.insert_login_pass, Toast.LENGTH_SHORT).show();
			return;
		}

		LoadingActivity.openFor(this, getString(R.string.loading_login), true);
		new Thread(new Runnable() {
			public void run() {
				LoginResult result;
				try {
					result = authenticate(user, pass);
				} catch (Exception e) {
					LogU.w(LOG_TAG, e, "Authentication failed");
					result = new LoginResult(1);
				}
				final LoginResult answer = result;
				runOnUiThread(new Runnable() {
					public void run() {
						LoadingActivity.closeFrom(AbstractLoginActivity.this);
						showResult(answer);
					}
				});
			}
		}).start();
	}

	private void showResult(LoginResult result) {
		if (result.code == 0) {
			final Intent data = new Intent();
			data.putExtra("login_key", result.login == null ? "" : result.login);
			setResult(0, data);
			finish();
		} else {
			Toast.makeText(this, result.msg() == null ? getString(R.string.acess_denied) : result.msg(),
					Toast.LENGTH_LONG).show();
		}
	}
}
