/*
 * Stand-in for the market's in-app billing service (version 2), which the market app ran on the device
 * and which is shut down: the binder that the host hands the app where it binds
 * com.android.vending.billing.MarketBillingService.BIND, answering the requests of sendBillingRequest
 * (CHECK_BILLING_SUPPORTED, REQUEST_PURCHASE, GET_PURCHASE_INFORMATION, CONFIRM_NOTIFICATIONS,
 * RESTORE_TRANSACTIONS) and then broadcasting RESPONSE_CODE, IN_APP_NOTIFY and PURCHASE_STATE_CHANGED to
 * the app, as the market did. Its buy page is a broadcast to itself that shows nothing and reports at
 * once. It answers unpaid: a purchase ends cancelled (purchase state 1) and a restore brings nothing, unless
 * a test's own call sets a product bought (setBought), and it signs the purchase data (SHA1withRSA,
 * base64) only with a private key that a test's own call gives it (signWith); with none the signature is
 * empty, which grants nothing. refund(productId) then refunds a bought product.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Base64;

import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MarketBillingService extends IMarketBillingService.Stub {

	private static final String BUY_PAGE = "com.android.vending.billing.stand_in.BUY_PAGE";
	private static final String ACTION = "com.android.vending.billing.";

	private final Context context;
	private final Map<String, JSONObject> bought = new LinkedHashMap<String, JSONObject>();
	private final Map<String, JSONObject> notifications = new HashMap<String, JSONObject>();
	private final List<String> received = new ArrayList<String>();
	private PrivateKey key;
	private long lastId;

	public MarketBillingService(Context context) {
		this.context = context;
		context.registerReceiver(new BroadcastReceiver() {

			@Override
			public void onReceive(Context ctx, Intent page) {
				final String product = page.getStringExtra("ITEM_ID");
				JSONObject order = bought.get(product);
				if (order == null) {
					order = order(product, 1, page.getStringExtra("DEVELOPER_PAYLOAD"));
				}
				context.sendBroadcast(new Intent(ACTION + "RESPONSE_CODE").putExtra("request_id", page.getLongExtra("REQUEST_ID", -1)).putExtra("response_code", 0));
				notifyApp(order);
			}
		}, new IntentFilter(BUY_PAGE));
	}

	/** The methods of the requests received, in their order. */
	public List<String> received() {
		return received;
	}

	/** A test's own call: the market signs its purchase data with this key. */
	public void signWith(PrivateKey key) {
		this.key = key;
	}

	/** A test's own call: the account has paid for the product, so its purchase ends bought and a restore brings it. */
	public void setBought(String productId) {
		bought.put(productId, order(productId, 0, null));
	}

	/** A test's own call: the bought product is refunded, and the app is told. */
	public void refund(String productId) throws Exception {
		notifyApp(bought.remove(productId).put("purchaseState", 2));
	}

	@Override
	public Bundle sendBillingRequest(Bundle request) {
		final String method = request.getString("BILLING_REQUEST");
		received.add(method);
		final Bundle response = new Bundle();
		final long id = ++lastId;
		response.putLong("REQUEST_ID", id);
		response.putInt("RESPONSE_CODE", 0);
		try {
			if ("REQUEST_PURCHASE".equals(method)) {
				final Intent page = new Intent(BUY_PAGE).putExtra("REQUEST_ID", id).putExtras(request);
				response.putParcelable("PURCHASE_INTENT", PendingIntent.getBroadcast(context, (int) id, page, PendingIntent.FLAG_IMMUTABLE));
				return response;
			} else if ("GET_PURCHASE_INFORMATION".equals(method)) {
				final JSONArray orders = new JSONArray();
				for (String notifyId : request.getStringArray("NOTIFY_IDS")) {
					orders.put(new JSONObject(notifications.get(notifyId).toString()).put("notificationId", notifyId));
				}
				purchaseStateChanged(request.getLong("NONCE"), orders);
			} else if ("RESTORE_TRANSACTIONS".equals(method) && !bought.isEmpty()) {
				purchaseStateChanged(request.getLong("NONCE"), new JSONArray(bought.values()));
			} else if ("CONFIRM_NOTIFICATIONS".equals(method)) {
				for (String notifyId : request.getStringArray("NOTIFY_IDS")) {
					notifications.remove(notifyId);
				}
			} else if (!"CHECK_BILLING_SUPPORTED".equals(method) && !"RESTORE_TRANSACTIONS".equals(method)) {
				response.putInt("RESPONSE_CODE", 5);
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		context.sendBroadcast(new Intent(ACTION + "RESPONSE_CODE").putExtra("request_id", id).putExtra("response_code", response.getInt("RESPONSE_CODE")));
		return response;
	}

	private JSONObject order(String productId, int state, String developerPayload) {
		try {
			return new JSONObject().put("orderId", "stand-in." + ++lastId).put("packageName", context.getPackageName())
					.put("productId", productId).put("purchaseTime", System.currentTimeMillis())
					.put("purchaseState", state).putOpt("developerPayload", developerPayload);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private void notifyApp(JSONObject order) {
		final String notifyId = String.valueOf(++lastId);
		notifications.put(notifyId, order);
		context.sendBroadcast(new Intent(ACTION + "IN_APP_NOTIFY").putExtra("notification_id", notifyId));
	}

	private void purchaseStateChanged(long nonce, JSONArray orders) throws Exception {
		final String data = new JSONObject().put("nonce", nonce).put("orders", orders).toString();
		String signature = "";
		if (key != null) {
			final Signature signer = Signature.getInstance("SHA1withRSA");
			signer.initSign(key);
			signer.update(data.getBytes());
			signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
		}
		context.sendBroadcast(new Intent(ACTION + "PURCHASE_STATE_CHANGED").putExtra("inapp_signed_data", data).putExtra("inapp_signature", signature));
	}
}
