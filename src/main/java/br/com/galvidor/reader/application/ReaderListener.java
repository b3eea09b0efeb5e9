/*
 * Callbacks for restart, activity result, stop and finish, returned by
 * ReaderSpec.readerListener().
 */
package br.com.galvidor.reader.application;

import android.app.Activity;
import android.content.Intent;

public interface ReaderListener {

	void onRestart(Activity activity);
	void onActivityResult(int requestCode, int resultCode,Intent data);
	void onStop();
	void finish();
}
