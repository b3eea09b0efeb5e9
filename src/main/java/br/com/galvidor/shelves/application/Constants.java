/*
 * Event names and action keys exchanged through Event objects. Two of them are typed Object, but
 * each holds a String, so equals() calls on them still compare text.
 */
package br.com.galvidor.shelves.application;

public final class Constants {
	
	private Constants() {}
	
	public static final String ASK_CONFIRM_STOP_DOWNLOAD = "ask_confirm_stop_download_event";
	public static final Object ASK_TO_BUY_JOURNAL = "ask_to_buy_journal_event";
	public static final Object JOURNAL_REMOVED_EVENT_NAME = "journal_removed_event";
	public static final String ASK_REMOVE_JOURNAL = "ask_remove_journal";
	public static final String JOURNAL_DOWNLOAD_STARTED = "journal_download_started";
	public static final String POSITIVE_ACTION = "positive_action";
	public static final String NEGATIVE_ACTION = "negative_action";
	public static final String JOURNAL_DOWNLOADED = "journal_downloaded_event";
	public static final String ASK_TO_LOGIN = "ask_to_login";
	public static final String PRODUCT_NAME = "shelf";

}
