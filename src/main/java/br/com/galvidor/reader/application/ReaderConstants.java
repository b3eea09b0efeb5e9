/*
 * Defines string keys for the current edition's tag, id, thumbnail URI and link name and link, the
 * journal title, the app name and a user cookie, and also the reader's product name.
 */
package br.com.galvidor.reader.application;

public final class ReaderConstants {
	public static final String CURRENT_EDITION_TAG = "current_edition_tag";
	public static final String CURRENT_EDITION_ID = "current_edition_id";
	public static final String CURRENT_JOURNAL_TITLE = "current_title";
	public static final String CURRENT_EDITION = "current_edition";
	public static final String CURRENT_EDITION_THUMB_URI = "current_edition_thumb_uri";
	public static final String CURRENT_APP_NAME = "current_app_name";
	public static final String CURRENT_EDITION_LINK_NAME = "current_edition_link_name";
	public static final String CURRENT_EDITION_LINK = "current_edition_link";
	
	/*
	 * MULTIUsER
	 */
	
	public static final String CURRENT_USER_COOKIE = "current_user_cookie";
	

	public static final String PRODUCT_NAME = "reader";

	/**
	 * The private empty constructor means the class only holds constants and cannot be
	 * instantiated from outside.
	 */
	private ReaderConstants() {
	}
}
