/*
 * Bridges billing responses to an activity: the observer keeps the activity and a Handler, opens
 * the store's buy page through the activity's startIntentSender method found by reflection, and
 * reposts purchase changes onto the Handler's thread. Subclasses implement the abstract callbacks,
 * which ResponseHandler forwards to whichever observer is registered.
 */
package br.com.galvidor.commons.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Handler;

import br.com.galvidor.commons.log.LogU;
import br.com.galvidor.commons.util.UnhandledException;
import br.com.galvidor.commons.util.Validate;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public abstract class AbstractPurchaseObserver {
  private static final String LOG_TAG = "AbstractPurchaseObserver";
  /**
   * Parameter types of Activity.startIntentSender(IntentSender, Intent fillInIntent, int
   * flagsMask, int flagsValues, int extraFlags); getMethod needs this exact list to find the
   * method.
   */
  private static final Class<?>[] START_INTENT_SENDER_SIG = new Class[] {
    IntentSender.class, Intent.class, int.class, int.class, int.class
  };

  private final Activity activity;
  private final Handler handler;
  private final Method startIntentSender;

  protected AbstractPurchaseObserver(Activity activity, Handler handler) {
    this.activity = activity;
    this.handler = handler;

    try {
      // Looked up once per observer on the runtime class of the given activity; a missing method
      // or a denied lookup fails construction with an UnhandledException instead of failing later
      // at purchase time.
      startIntentSender = activity.getClass().getMethod("startIntentSender", START_INTENT_SENDER_SIG);
    } catch (SecurityException e) {
      throw new UnhandledException(e);
    } catch (NoSuchMethodException e) {
      throw new UnhandledException(e);
    }
  }

  void startBuyPageActivity(PendingIntent pendingIntent, Intent intent) {
    Validate.notNull(pendingIntent, "pendingIntent cannot be null");
    Validate.notNull(intent, "intent cannot be null");

    if (startIntentSender == null) {
      throw new IllegalStateException("mStartIntentSender must not be null");
    }

    // The three ints are all zero, so no intent flags are masked, set or added; invoke receives
    // them autoboxed.
    Object[] args = new Object[] { pendingIntent.getIntentSender(), intent, 0, 0, 0 };
    try {
      startIntentSender.invoke(activity, args);
    } catch (IllegalArgumentException e) {
      LogU.e(LOG_TAG, e, "error starting activity");
    } catch (IllegalAccessException e) {
      LogU.e(LOG_TAG, e, "error starting activity");
    } catch (InvocationTargetException e) {
      LogU.e(LOG_TAG, e, "error starting activity");
    }
  }

  /**
   * Called from the worker thread started in ResponseHandler.purchaseResponse; posting makes
   * onPurchaseStateChange run on the Handler's looper thread, such as the UI thread, with the
   * count returned by addPurchase.
   */
  void postPurchaseStateChange(final Order order, final int quantity) {
    handler.post(new Runnable() {
      @Override
      public void run() {
        onPurchaseStateChange(order, quantity);
      }
    });
  }

  public abstract void onBillingSupported(boolean supported);
  public abstract void onPurchaseStateChange(Order order, int quantity);
  public abstract void onRequestPurchaseResponse(BaseBillingService.RequestPurchase request,
      BillingConsts.ResponseCode responseCode);
  public abstract void onRestoreTransactionsResponse(BaseBillingService.RestoreTransactions request,
      BillingConsts.ResponseCode responseCode);
  public abstract void noAvailableAccount();
}
