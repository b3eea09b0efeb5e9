/*
 * Names and codes for talking to the market's in-app billing service: the package and bind action,
 * the broadcast actions, the keys of broadcast extras, the keys of request and reply bundles, and
 * two enums that turn the service's integer codes into named values. Both enums map a code by the
 * constant's position, so the order of their constants must match the service's numbering. An
 * unknown code falls back to RESULT_ERROR or CANCELED instead of throwing.
 */
package br.com.galvidor.commons.billing;

/**
 * The names and codes of the market's in-app billing service (version 2).
 */
public final class BillingConsts {

	/**
	 * Package that the bind intent for the billing service is aimed at.
	 */
	public static final String MARKET_PACKAGE = "com.android.vending";
	public static final String MARKET_BILLING_SERVICE_ACTION = "com.android.vending.billing.MarketBillingService.BIND";
	public static final String ACTION_RESPONSE_CODE = "com.android.vending.billing.RESPONSE_CODE";
	public static final String ACTION_NOTIFY = "com.android.vending.billing.IN_APP_NOTIFY";
	public static final String ACTION_PURCHASE_STATE_CHANGED = "com.android.vending.billing.PURCHASE_STATE_CHANGED";

	/**
	 * Keys of the extras carried by the service's broadcasts.
	 */
	public static final String NOTIFICATION_ID = "notification_id";
	public static final String INAPP_SIGNED_DATA = "inapp_signed_data";
	public static final String INAPP_SIGNATURE = "inapp_signature";
	public static final String INAPP_REQUEST_ID = "request_id";
	public static final String INAPP_RESPONSE_CODE = "response_code";

	/**
	 * Keys put into the request bundle sent to the service.
	 */
	public static final String BILLING_REQUEST_METHOD = "BILLING_REQUEST";
	public static final String BILLING_REQUEST_API_VERSION = "API_VERSION";
	public static final String BILLING_REQUEST_PACKAGE_NAME = "PACKAGE_NAME";
	public static final String BILLING_REQUEST_ITEM_ID = "ITEM_ID";
	public static final String BILLING_REQUEST_DEVELOPER_PAYLOAD = "DEVELOPER_PAYLOAD";
	public static final String BILLING_REQUEST_NOTIFY_IDS = "NOTIFY_IDS";
	public static final String BILLING_REQUEST_NONCE = "NONCE";

	/**
	 * Keys read back from the service's reply bundle.
	 */
	public static final String BILLING_RESPONSE_RESPONSE_CODE = "RESPONSE_CODE";
	public static final String BILLING_RESPONSE_PURCHASE_INTENT = "PURCHASE_INTENT";
	public static final String BILLING_RESPONSE_REQUEST_ID = "REQUEST_ID";
	public static final long BILLING_RESPONSE_INVALID_REQUEST_ID = -1;

	private BillingConsts() {
	}

	/**
	 * The market's answer to a request, in the order of its codes.
	 */
	public enum ResponseCode {
		/**
		 * Each constant's position is its code: RESULT_OK is 0 and RESULT_ERROR is 6, so inserting
		 * or reordering constants changes every mapping.
		 */
		RESULT_OK,
		RESULT_USER_CANCELED,
		RESULT_SERVICE_UNAVAILABLE,
		RESULT_BILLING_UNAVAILABLE,
		RESULT_ITEM_UNAVAILABLE,
		RESULT_DEVELOPER_ERROR,
		RESULT_ERROR;

		/**
		 * An unknown code is an error.
		 */
		public static ResponseCode valueOf(int index) {
			// This overloads the enum's own valueOf(String); valueOf(4) gives
			// RESULT_ITEM_UNAVAILABLE, while valueOf(7) or valueOf(-1) give RESULT_ERROR.
			final ResponseCode[] values = values();
			return index < 0 || index >= values.length ? RESULT_ERROR : values[index];
		}
	}

	/**
	 * The state of an order, in the order of the market's codes.
	 */
	public enum PurchaseState {
		/**
		 * PURCHASED is 0, CANCELED 1 and REFUNDED 2, by position.
		 */
		PURCHASED,
		CANCELED,
		REFUNDED;

		/**
		 * An unknown state counts as canceled.
		 */
		public static PurchaseState of(int index) {
			final PurchaseState[] values = values();
			// of(2) gives REFUNDED; of(3) or of(-1) give CANCELED.
			return index < 0 || index >= values.length ? CANCELED : values[index];
		}
	}
}
