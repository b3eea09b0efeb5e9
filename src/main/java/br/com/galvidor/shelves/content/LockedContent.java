/*
 * Decides whether a journal may be opened, using shelf settings, a stored authentication flag, a
 * stored list of temporarily unlocked products and the purchase database. Construction needs an
 * application context, a ReaderSpec and a ShelfSpec in the Registry, and throws
 * IllegalStateException otherwise. The lock flag and the first-launch flag live in a preferences
 * file named after the reader with "_prefs" appended. The static temp-unlock methods use a file
 * named just "_prefs", so that list is shared and does not depend on the reader.
 */
package br.com.galvidor.shelves.content;

import android.content.Context;
import android.content.SharedPreferences;

import br.com.galvidor.commons.billing.PurchaseDatabase;
import br.com.galvidor.commons.io.FileUtils;
import br.com.galvidor.commons.util.Registry;
import br.com.galvidor.commons.util.StringUtils;
import br.com.galvidor.reader.application.ReaderSpec;
import br.com.galvidor.shelves.application.ShelfSpec;
import br.com.galvidor.shelves.content.integrator.Psd;

import java.util.ArrayList;
import java.util.List;

public class LockedContent {

	public static final String PREFERENCES = "_prefs";
	public static final String CONTENT_LOCKED = "content_locked";
	private static final String FIRST_TIME_LAUNCH = "first_time_launch";
	public static final String TEMP_UNLOCKEDS = "temp_unlockeds";
	private final String preferenceName;
	private final ShelfSpec shelfSpec;

	private LockedContent() {
		// Checked in order: context, then ReaderSpec, then ShelfSpec; the first one missing
		// decides the message.
		if (appContext() == null) {
			throw new IllegalStateException(
					"Must initialize and put an application context in the Registry " + "before intantiate a LockedContent");
		}
		ReaderSpec readerSpec = (ReaderSpec) Registry.get(ReaderSpec.KEY);
		if (readerSpec == null) {
			throw new IllegalStateException("Must initialize and put a ReaderSpec in the Registry " + "before intantiate a LockedContent");
		}
		// For example, a reader named "mag" uses the preferences file "mag_prefs".
		preferenceName = readerSpec.name() + PREFERENCES;
		shelfSpec = (ShelfSpec) Registry.get("ShelfSpec");
		if (shelfSpec == null) {
			throw new IllegalStateException("Must initialize and put a ShelfSpec in the Registry " + "before intantiate a LockedContent");
		}
	}

	public static LockedContent newInstance() {
		return new LockedContent();
	}

	/**
	 * The first check that passes wins: global unlock, no price (free), a temporary unlock of the
	 * product, and finally the purchase database. The purchase lookup uses the product, or the
	 * journal id as a decimal string when there is no product, so id 42 with no product checks
	 * "42".
	 */
	public boolean isContentUnlockedFor(Journal journal) {
		if (isContentUnlocked()) {
			return true;
		}
		if (StringUtils.isEmpty(journal.price())) {
			return true;
		}
		for (String unlock : tempUnlockeds()) {
			if (unlock.equals(journal.product()))
				return true;
		}
		PurchaseDatabase purchaseDatabase = PurchaseDatabase.getInstance(appContext());
		if (journal.product() == null) {
			return purchaseDatabase.isPurchased(Long.toString(journal.id()));
		} else {
			return purchaseDatabase.isPurchased(journal.product().toString());
		}
	}

	public final boolean isContentUnlocked() {
		boolean hasAuthentication = shelfSpec.hasAuthentication();
		boolean hasInAppPurchase = shelfSpec.hasInAppPurchase();

		// With neither login nor in-app purchase configured, everything is open. If either is
		// configured, access depends only on the stored flag.
		if (!hasAuthentication && !hasInAppPurchase) {
			return true;
		}

		return isUserAuthenticated();
	}

	public boolean isUserAuthenticated() {
		// Defaults to locked when the flag was never written, so a fresh install counts as not
		// authenticated until unlockContent runs.
		final boolean contentLocked = appContext().getSharedPreferences(preferenceName, Context.MODE_PRIVATE).getBoolean(CONTENT_LOCKED, true);
		return !contentLocked;
	}

	public void lockContent() {
		setContentLocked(true);
	}

	public void unlockContent() {
		setContentLocked(false);
	}

	private void setContentLocked(boolean value) {
		SharedPreferences.Editor editor = appContext().getSharedPreferences(preferenceName, Context.MODE_PRIVATE).edit();
		editor.putBoolean(CONTENT_LOCKED, value);
		// commit writes synchronously, so the new flag is visible as soon as this returns.
		editor.commit();
	}

	public void deleteAppDirIfFirstLaunch() {
		SharedPreferences sharedPreferences = appContext().getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
		// Despite the local name, this reads the first-launch flag, which is true until this
		// method has run once.
		boolean contentLocked = sharedPreferences.getBoolean(FIRST_TIME_LAUNCH, true);

		if (contentLocked) {
			FileUtils.delete(Psd.baseDir());
			// Cleared only after the delete, so later calls leave the directory alone.
			sharedPreferences.edit().putBoolean(FIRST_TIME_LAUNCH, false).commit();
		}
	}

	public static List<String> tempUnlockeds() {
		// Entries are separated by newlines. String.split drops trailing empty strings, so a
		// stored "a\nb\n" reads back as [a, b].
		String[] strings = appContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(TEMP_UNLOCKEDS, "").split("\n");
		List<String> result = new ArrayList<String>();
		for (String string : strings) {
			result.add(string);
		}
		return result;
	}

	public static void deleteTempUnlockeds() {
		SharedPreferences.Editor editor = appContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit();
		editor.putString(TEMP_UNLOCKEDS, "");
		editor.commit();
	}

	public static void setTempUnlockeds(List<String> unlockeds) {
		StringBuilder stringBuilder = new StringBuilder();
		for (String product : unlockeds) {
			// Each product is followed by a newline, matching the split in tempUnlockeds. A
			// product containing a newline would read back as two entries.
			stringBuilder.append(product).append("\n");
		}
		SharedPreferences.Editor editor = appContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit();
		editor.putString(TEMP_UNLOCKEDS, stringBuilder.toString());
		editor.commit();
	}

	/**
	 * The application context that the Registry holds now (the Registry must hold it before a
	 * LockedContent is made, or every constructor call throws).
	 */
	private static Context appContext() {
		return (Context) Registry.get("application_context");
	}
}
