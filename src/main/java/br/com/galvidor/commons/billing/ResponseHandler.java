/*
 * Static relay between the billing service and the UI: a static field holds one observer at a
 * time, and each response method either forwards to it or drops the call when none is registered.
 * Purchase results are first written to PurchaseDatabase on a new thread and then handed to the
 * observer, which reposts them to its own Handler.
 */
package br.com.galvidor.commons.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import br.com.galvidor.commons.log.LogU;

public final class ResponseHandler {
  private static final String LOG_TAG = "ResponseHandler";
  private static AbstractPurchaseObserver purchaseObserver;

  private ResponseHandler() {
    // nothing to do.
  }

  /**
   * Replaces any observer already registered, so only the most recent one receives callbacks.
   */
  public static synchronized void register(AbstractPurchaseObserver observer) {
    purchaseObserver = observer;
  }

  public static synchronized void unregister(AbstractPurchaseObserver observer) {
    purchaseObserver = null;
  }

  public static void checkBillingSupportedResponse(boolean supported) {
    if (purchaseObserver != null) {
      purchaseObserver.onBillingSupported(supported);
    }
  }

  public static void buyPageIntentResponse(PendingIntent pendingIntent, Intent intent) {
    if (purchaseObserver == null) {
      LogU.d(LOG_TAG, "UI is not running");
    } else {
      purchaseObserver.startBuyPageActivity(pendingIntent, intent);
    }
  }

  /**
   * Returns at once; the database write and the callback happen later on a separate thread, so the
   * order is recorded even when no observer is registered.
   */
  public static void purchaseResponse(final Context appContext, final Order order) {
    new Thread(new Runnable() {
      @Override
      public void run() {
        PurchaseDatabase db = PurchaseDatabase.getInstance(appContext);
        // addPurchase closes the database under its own lock; a close here could race a query.
        int quantity = db.addPurchase(order);

        // Holding the class lock, as the synchronized register and unregister do, keeps the
        // observer from being swapped between the null check and the call.
        synchronized (ResponseHandler.class) {
          if (purchaseObserver != null) {
            purchaseObserver.postPurchaseStateChange(order, quantity);
          }
        }
      }
    }).start();
  }

  public static void responseCodeReceived(
      Context context, BaseBillingService.RequestPurchase request, BillingConsts.ResponseCode responseCode) {
    if (purchaseObserver != null) {
      purchaseObserver.onRequestPurchaseResponse(request, responseCode);
    }
  }

  public static void responseCodeReceived(
      Context context, BaseBillingService.RestoreTransactions request, BillingConsts.ResponseCode responseCode) {
    if (purchaseObserver != null) {
      purchaseObserver.onRestoreTransactionsResponse(request, responseCode);
    }
  }

  public static void noAvailableAccount() {
    if (purchaseObserver != null) {
      purchaseObserver.noAvailableAccount();
    }
  }
}
