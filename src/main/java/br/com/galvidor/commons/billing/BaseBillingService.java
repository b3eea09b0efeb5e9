/*
 * Each billing call is a request object. runRequest sends it at once when the service is bound;
 * otherwise it starts binding and queues the request, and onServiceConnected sends the queue in
 * order. Sent requests with a valid id are kept by that id, so the later response-code broadcast
 * reaches the same object. Notify broadcasts start a purchase-information request, and
 * state-change broadcasts are verified, handed to ResponseHandler and confirmed. setContext must
 * come before any request, since the package name, binding and receiver all use the context.
 */
package br.com.galvidor.commons.billing;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import br.com.galvidor.commons.billing.BillingConsts.ResponseCode;
import br.com.galvidor.commons.log.LogU;

import com.android.vending.billing.IMarketBillingService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Client of the market's in-app billing service (version 2): binds to it, sends the requests, and hands
 * its answers and broadcasts on to {@link ResponseHandler}. Where the device has no billing service,
 * billing is reported as not supported.
 */
public abstract class BaseBillingService implements ServiceConnection {

	private static final String TAG = "BaseBillingService";

	private Context context;
	private IMarketBillingService service;
	private BroadcastReceiver receiver;
	/**
	 * Requests waiting for the binding, sent first in, first out when the service connects.
	 */
	private final LinkedList<BillingRequest> pendingRequests = new LinkedList<BillingRequest>();
	/**
	 * Keyed by the market's request id; an entry leaves when its response-code broadcast arrives.
	 */
	private final Map<Long, BillingRequest> sentRequests = new HashMap<Long, BillingRequest>();

	/**
	 * The application's base64 public key, that signs the market's purchase data.
	 */
	protected abstract String publicKey();

	abstract class BillingRequest {

		private final String method;

		BillingRequest(String method) {
			this.method = method;
		}

		/**
		 * Three outcomes: bound, the result of send; binding started, true although nothing is
		 * sent yet; binding impossible, onUnavailable and false.
		 */
		boolean runRequest() {
			if (service != null) {
				return send();
			}
			if (bindToMarketBillingService()) {
				pendingRequests.add(this);
				return true;
			}
			onUnavailable();
			return false;
		}

		boolean send() {
			final Bundle request = new Bundle();
			request.putString(BillingConsts.BILLING_REQUEST_METHOD, method);
			request.putInt(BillingConsts.BILLING_REQUEST_API_VERSION, 2);
			request.putString(BillingConsts.BILLING_REQUEST_PACKAGE_NAME, context.getPackageName());
			addParams(request);
			try {
				final Bundle response = service.sendBillingRequest(request);
				// A response without an id reads as the invalid id; such a request is not kept, so
				// no later broadcast can reach it.
				final long requestId = response.getLong(BillingConsts.BILLING_RESPONSE_REQUEST_ID,
						BillingConsts.BILLING_RESPONSE_INVALID_REQUEST_ID);
				if (requestId != BillingConsts.BILLING_RESPONSE_INVALID_REQUEST_ID) {
					sentRequests.put(requestId, this);
				}
				onResponse(response, ResponseCode.valueOf(response.getInt(BillingConsts.BILLING_RESPONSE_RESPONSE_CODE)));
				return true;
			} catch (RemoteException e) {
				LogU.w(TAG, e, "Billing request failed:", method);
				// Dropping the service makes the next runRequest bind again; this failure returns
				// false without calling onUnavailable.
				service = null;
				return false;
			}
		}

		void addParams(Bundle request) {
		}

		void onResponse(Bundle response, ResponseCode code) {
		}

		void responseCodeReceived(ResponseCode code) {
		}

		void onUnavailable() {
			responseCodeReceived(ResponseCode.RESULT_SERVICE_UNAVAILABLE);
		}
	}

	class CheckBillingSupported extends BillingRequest {

		CheckBillingSupported() {
			super("CHECK_BILLING_SUPPORTED");
		}

		@Override
		void onResponse(Bundle response, ResponseCode code) {
			// Supported only when the market answers RESULT_OK.
			ResponseHandler.checkBillingSupportedResponse(code == ResponseCode.RESULT_OK);
		}

		@Override
		void onUnavailable() {
			// With no market service to bind, billing is reported unsupported at once, not as a
			// service-unavailable code.
			ResponseHandler.checkBillingSupportedResponse(false);
		}
	}

	public class RequestPurchase extends BillingRequest {

		public final String mProductId;
		public final String mDeveloperPayload;

		RequestPurchase(String productId, String developerPayload) {
			super("REQUEST_PURCHASE");
			mProductId = productId;
			mDeveloperPayload = developerPayload;
		}

		@Override
		void addParams(Bundle request) {
			request.putString(BillingConsts.BILLING_REQUEST_ITEM_ID, mProductId);
			if (mDeveloperPayload != null) {
				request.putString(BillingConsts.BILLING_REQUEST_DEVELOPER_PAYLOAD, mDeveloperPayload);
			}
		}

		@Override
		void onResponse(Bundle response, ResponseCode code) {
			final PendingIntent buyPage = response.getParcelable(BillingConsts.BILLING_RESPONSE_PURCHASE_INTENT);
			if (buyPage == null) {
				// RESULT_OK without a buy page becomes RESULT_ERROR, so a caller never takes it
				// for success; other codes pass on unchanged.
				responseCodeReceived(code == ResponseCode.RESULT_OK ? ResponseCode.RESULT_ERROR : code);
			} else {
				ResponseHandler.buyPageIntentResponse(buyPage, new Intent());
			}
		}

		@Override
		void responseCodeReceived(ResponseCode code) {
			ResponseHandler.responseCodeReceived(context, this, code);
		}
	}

	public class RestoreTransactions extends BillingRequest {

		RestoreTransactions() {
			super("RESTORE_TRANSACTIONS");
		}

		@Override
		void addParams(Bundle request) {
			request.putLong(BillingConsts.BILLING_REQUEST_NONCE, Security.generateAndKeepNonce());
		}

		@Override
		void responseCodeReceived(ResponseCode code) {
			ResponseHandler.responseCodeReceived(context, this, code);
		}
	}

	class GetPurchaseInformation extends BillingRequest {

		private final String[] notifyIds;

		GetPurchaseInformation(String... notifyIds) {
			super("GET_PURCHASE_INFORMATION");
			this.notifyIds = notifyIds;
		}

		@Override
		void addParams(Bundle request) {
			request.putLong(BillingConsts.BILLING_REQUEST_NONCE, Security.generateAndKeepNonce());
			request.putStringArray(BillingConsts.BILLING_REQUEST_NOTIFY_IDS, notifyIds);
		}
	}

	class ConfirmNotifications extends BillingRequest {

		private final String[] notifyIds;

		ConfirmNotifications(String... notifyIds) {
			super("CONFIRM_NOTIFICATIONS");
			this.notifyIds = notifyIds;
		}

		@Override
		void addParams(Bundle request) {
			request.putStringArray(BillingConsts.BILLING_REQUEST_NOTIFY_IDS, notifyIds);
		}
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public boolean checkBillingSupported() {
		return new CheckBillingSupported().runRequest();
	}

	/**
	 * The market shows its buy page; the result arrives later through {@link ResponseHandler}.
	 */
	public boolean requestPurchase(String productId, String developerPayload) {
		return new RequestPurchase(productId, developerPayload).runRequest();
	}

	public boolean restoreTransactions() {
		return new RestoreTransactions().runRequest();
	}

	/**
	 * Each release is guarded and its field cleared, so a second unbind does nothing.
	 */
	public void unbind() {
		if (receiver != null) {
			context.unregisterReceiver(receiver);
			receiver = null;
		}
		if (service != null) {
			context.unbindService(this);
			service = null;
		}
	}

	private boolean bindToMarketBillingService() {
		// A service intent must be explicit (Android 5 and later): the market's package names it.
		final Intent intent = new Intent(BillingConsts.MARKET_BILLING_SERVICE_ACTION).setPackage(BillingConsts.MARKET_PACKAGE);
		boolean bound = false;
		try {
			// resolveService is checked first, so bindService is only tried where a billing
			// service is installed; a SecurityException leaves bound false.
			bound = context.getPackageManager().resolveService(intent, 0) != null
					&& context.bindService(intent, this, Context.BIND_AUTO_CREATE);
		} catch (SecurityException e) {
			LogU.w(TAG, e, "Could not bind to the market's billing service");
		}
		// The receiver is registered on the first successful bind only and kept until unbind;
		// later binds reuse it.
		if (bound && receiver == null) {
			receiver = new BroadcastReceiver() {

				@Override
				public void onReceive(Context ctx, Intent intent) {
					handle(intent);
				}
			};
			final IntentFilter filter = new IntentFilter(BillingConsts.ACTION_RESPONSE_CODE);
			filter.addAction(BillingConsts.ACTION_NOTIFY);
			filter.addAction(BillingConsts.ACTION_PURCHASE_STATE_CHANGED);
			context.registerReceiver(receiver, filter);
		}
		return bound;
	}

	private void handle(Intent intent) {
		final String action = intent.getAction();
		if (BillingConsts.ACTION_RESPONSE_CODE.equals(action)) {
			// A missing id reads as -1 and an unknown one finds nothing, so the broadcast is
			// ignored; removing the entry lets each request get one code at most.
			final BillingRequest request = sentRequests.remove(intent.getLongExtra(BillingConsts.INAPP_REQUEST_ID, -1));
			if (request != null) {
				request.responseCodeReceived(ResponseCode.valueOf(intent.getIntExtra(BillingConsts.INAPP_RESPONSE_CODE, -1)));
			}
		} else if (BillingConsts.ACTION_NOTIFY.equals(action)) {
			// Asks for the purchase data of that one notification; the answer comes back as a
			// purchase-state-changed broadcast.
			new GetPurchaseInformation(intent.getStringExtra(BillingConsts.NOTIFICATION_ID)).runRequest();
		} else if (BillingConsts.ACTION_PURCHASE_STATE_CHANGED.equals(action)) {
			purchaseStateChanged(intent.getStringExtra(BillingConsts.INAPP_SIGNED_DATA),
					intent.getStringExtra(BillingConsts.INAPP_SIGNATURE));
		}
	}

	/**
	 * Only orders that Security accepts reach the purchase database (a purchase only when the application's
	 * key verifies its data); the notifications of those that do are confirmed to the market.
	 */
	private void purchaseStateChanged(String signedData, String signature) {
		final List<Order> orders;
		try {
			// Data that fails verification drops the whole broadcast: no order is reported and
			// nothing is confirmed.
			orders = new Security(publicKey()).verifyPurchase(signedData, signature);
		} catch (IllegalStateException e) {
			LogU.w(TAG, e, "Purchase data not verified");
			return;
		}
		final List<String> notifyIds = new ArrayList<String>();
		for (Order order : orders) {
			// Orders without a notification id are still reported but not confirmed; all ids are
			// confirmed together in one request, and no request is made when there are none.
			if (order.notificationId() != null) {
				notifyIds.add(order.notificationId());
			}
			ResponseHandler.purchaseResponse(context, order);
		}
		if (!notifyIds.isEmpty()) {
			new ConfirmNotifications(notifyIds.toArray(new String[notifyIds.size()])).runRequest();
		}
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		service = IMarketBillingService.Stub.asInterface(binder);
		// Sends in queue order; if a send fails and clears the service, the loop stops and the
		// rest wait for the next connection.
		while (service != null && !pendingRequests.isEmpty()) {
			pendingRequests.removeFirst().send();
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		// Clearing the service makes the next request bind again; sentRequests is kept, so
		// broadcasts for requests already sent still find them.
		service = null;
	}
}
