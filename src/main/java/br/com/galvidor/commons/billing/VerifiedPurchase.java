/*
 * Parses a JSON purchase response into an immutable value holding a nonce and a read-only list of
 * orders. fromJson reads the top-level nonce, turns each element of the orders array into an Order
 * and adds it to a Builder, then calls build. The verified flag controls whether PURCHASED orders
 * are kept. Builder collects orders in a mutable list, which build wraps read-only and hands to
 * the private constructor. JSON errors surface as UnhandledException, so no partial purchase is
 * returned.
 */
package br.com.galvidor.commons.billing;

import br.com.galvidor.commons.log.LogU;
import br.com.galvidor.commons.util.UnhandledException;
import br.com.galvidor.commons.util.Validate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Verified purchase.
 * 
 * <p>Instances are immutable and are created through the {@link Builder}.</p>
 */
public final class VerifiedPurchase {

    private static final String LOG_TAG = "Purchase";
    
    private final long nonce;
    private final List<Order> orders;
    
    private VerifiedPurchase(Builder builder) {
        this.nonce = builder.nonce;
        // This is the read-only wrapper made in build, so callers of orders() can't add or remove
        // entries.
        this.orders = builder.orders;
    }

    /**
     * When verified is false, orders in the PURCHASED state are logged and dropped, while orders
     * in every other state are still kept.
     */
    public static VerifiedPurchase fromJson(String json, boolean verified) {
        Builder builder = new Builder();
        
        try {
            JSONObject jObject = new JSONObject(json);
            // optLong yields 0 when the nonce key is absent, so a missing nonce is not an error.
            long nonce = jObject.optLong("nonce");
            builder.nonce(nonce);
            
            // A missing orders array leaves numTransactions at 0, which gives a purchase with an
            // empty order list rather than a failure.
            JSONArray ordersArray = jObject.optJSONArray("orders");
            int numTransactions = 0;
            if (ordersArray != null) {
                numTransactions = ordersArray.length();
            }
            for (int i = 0; i < numTransactions; i++) {
                // getJSONObject throws if an element isn't an object, and that aborts the whole
                // parse instead of skipping the element.
                JSONObject orderElement = ordersArray.getJSONObject(i);
                
                // purchaseState, productId, packageName and purchaseTime are required, and a
                // missing key throws. orderId falls back to the productId (an order with no id is
                // kept under its product), while notificationId and developerPayload fall back to null.
                int response = orderElement.getInt("purchaseState");
                BillingConsts.PurchaseState purchaseState = BillingConsts.PurchaseState.of(response);
                String productId = orderElement.getString("productId");
                String packageName = orderElement.getString("packageName");
                long purchaseTime = orderElement.getLong("purchaseTime");
                String orderId = orderElement.optString("orderId", productId);
                String notifyId = null;
                if (orderElement.has("notificationId")) {
                    notifyId = orderElement.getString("notificationId");
                }
                
                String developerPayload = orderElement.optString("developerPayload", null);
                
                //a PURCHASED item can't be used if the nonce can't be verified
                if (purchaseState == BillingConsts.PurchaseState.PURCHASED && !verified) {
                    LogU.w(LOG_TAG, productId, "not included in the order because a verified nonce is required for a PURCHASED item");
                } else {
                    builder.addOrder(new Order(notifyId, orderId, packageName, productId, developerPayload, purchaseTime, purchaseState));
                }
            }
        } catch (JSONException e) {
            // Any JSONException, whether from malformed text or a missing required key, is
            // rethrown unchecked.
            throw new UnhandledException(e);
        }
        
        return builder.build();
    }
    
    long nonce() {
        return nonce;
    }
    
    public List<Order> orders() {
        return orders;
    }
    
    @Override
    public String toString() {
        return "VerifiedPurchase [nonce=" + nonce + ", orders=" + orders + "]";
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Folds the 64-bit nonce into 32 bits by XORing its high half into its low half; for
        // example, nonce 0x100000001 gives 0x100000000, which casts to 0.
        result = prime * result + (int) (nonce ^ (nonce >>> 32));
        result = prime * result + ((orders == null) ? 0 : orders.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (!(obj instanceof VerifiedPurchase))
            return false;
        VerifiedPurchase other = (VerifiedPurchase) obj;
        if (nonce != other.nonce)
            return false;
        if (orders == null) {
            if (other.orders != null)
                return false;
        } else if (!orders.equals(other.orders))
            return false;
        return true;
    }

    public static class Builder {
        
        private long nonce;
        private List<Order> orders = new ArrayList<Order>();
        
        public Builder nonce(long nonce) {
            this.nonce = nonce;
            return this;
        }
        
        public Builder addOrder(Order order) {
            Validate.notNull(order, "order cannot be null");
            this.orders.add(order);
            return this;
        }
        
        public VerifiedPurchase build() {
            // Replaces the builder's list with a read-only view, so addOrder on this builder
            // throws UnsupportedOperationException once build has run.
            this.orders = Collections.unmodifiableList(this.orders);
            return new VerifiedPurchase(this);
        }
    }
}
