/*
 * Represents one in-app purchase and maps it to and from two SQLite tables: history, with one row
 * per order, and purchased, with one row per product and a count. Rows are built with
 * newHistoryValues and newPurchasedValues and read back with of(Cursor). CipheredOrder is the
 * variant whose text fields are AES-encrypted and Base64-encoded, and whose of(SecretKey, Cursor)
 * decrypts them with the same key. Instances are immutable, and equality covers every field.
 */
package br.com.galvidor.commons.billing;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Base64;

import br.com.galvidor.commons.security.AesCipher;
import br.com.galvidor.commons.util.StringUtils;
import br.com.galvidor.commons.util.Validate;

import javax.crypto.SecretKey;

public class Order {
  /**
   * Table and column names shared with PurchaseDatabase, which builds its schema and queries from
   * them; history is keyed by order id and purchased by product id, both stored in the _id column.
   */
  static class Metadata {
    static final String PURCHASE_HISTORY_TABLE_NAME = "history";
    static final String HISTORY_ORDER_ID_COL = "_id";
    static final String HISTORY_PRODUCT_ID_COL = "productId";
    static final String HISTORY_STATE_COL = "state";
    static final String HISTORY_PURCHASE_TIME_COL = "purchaseTime";
    static final String HISTORY_DEVELOPER_PAYLOAD_COL = "developerPayload";
    /**
     * Projection used for history queries; of(Cursor) finds columns by name, so their order here
     * does not matter.
     */
    static final String[] HISTORY_COLUMNS = {
      HISTORY_ORDER_ID_COL,
      HISTORY_PRODUCT_ID_COL,
      HISTORY_STATE_COL,
      HISTORY_PURCHASE_TIME_COL,
      HISTORY_DEVELOPER_PAYLOAD_COL };

    static final String PURCHASED_ITEMS_TABLE_NAME = "purchased";
    static final String PURCHASED_PRODUCT_ID_COL = "_id";
    static final String PURCHASED_QUANTITY_COL = "quantity";
    static final String[] PURCHASED_COLUMNS = {
      Order.Metadata.PURCHASED_PRODUCT_ID_COL,
      Order.Metadata.PURCHASED_QUANTITY_COL };
  }

  /**
   * Passing a plain Order to the constructor gives a copy whose five string fields hold
   * ciphertext, while purchaseTime and purchaseState are copied unchanged.
   */
  static final class CipheredOrder extends Order {
    public CipheredOrder(SecretKey key, Order order) {
      // Each non-empty field is turned into bytes with the platform default charset, encrypted
      // with the key and Base64-encoded with flags 0 (Base64.DEFAULT); an empty field is stored as
      // "" and is not encrypted.
      super(
          StringUtils.isEmpty(order.notificationId) ? "" : new String(Base64.encode(AesCipher.encrypt(key, order.notificationId.getBytes()), 0)),
          StringUtils.isEmpty(order.orderId) ? "" : new String(Base64.encode(AesCipher.encrypt(key, order.orderId.getBytes()), 0)),
          StringUtils.isEmpty(order.packageName) ? "" : new String(Base64.encode(AesCipher.encrypt(key, order.packageName.getBytes()), 0)),
          StringUtils.isEmpty(order.productId) ? "" : new String(Base64.encode(AesCipher.encrypt(key, order.productId.getBytes()), 0)),
          StringUtils.isEmpty(order.developerPayload) ? "" : new String(Base64.encode(AesCipher.encrypt(key, order.developerPayload.getBytes()), 0)),
          order.purchaseTime,
          order.purchaseState);
    }

    /**
     * Reverses the constructor for one history row: each present text column is Base64-decoded and
     * decrypted with the key, while a missing column gives "" for text and -1 for time and state,
     * as in Order.of. notificationId and packageName come back as "" because the history table has
     * no columns for them.
     */
    static Order of(SecretKey key, Cursor c) {
      Validate.notNull(key, "key cannot be null");
      Validate.notNull(c, "cursor cannot be null");

      int orderIdColumnIndex = c.getColumnIndex(Metadata.HISTORY_ORDER_ID_COL);
      String orderId = orderIdColumnIndex == -1 ? "" : decrypt(key, c.getString(orderIdColumnIndex));

      int productIdColumnIndex = c.getColumnIndex(Metadata.HISTORY_PRODUCT_ID_COL);
      String productId = productIdColumnIndex == -1 ? "" : decrypt(key, c.getString(productIdColumnIndex));

      int developerPayloadColumnIndex = c.getColumnIndex(Metadata.HISTORY_DEVELOPER_PAYLOAD_COL);
      String developerPayload = developerPayloadColumnIndex == -1 ? "" : decrypt(key, c.getString(developerPayloadColumnIndex));

      int purchaseTimeColumnIndex = c.getColumnIndex(Metadata.HISTORY_PURCHASE_TIME_COL);
      long purchaseTime = purchaseTimeColumnIndex == -1 ? -1 : c.getLong(purchaseTimeColumnIndex);

      int stateColumnIndex = c.getColumnIndex(Metadata.HISTORY_STATE_COL);
      int purchaseStateOrdinal = stateColumnIndex == -1 ? -1 : c.getInt(stateColumnIndex);

      return new Order(
          "",
          orderId,
          "",
          productId,
          developerPayload,
          purchaseTime,
          BillingConsts.PurchaseState.of(purchaseStateOrdinal));
    }

    /**
     * Decodes with flags 0 and builds the String with the platform default charset, matching the
     * encoding in the constructor.
     */
    private static String decrypt(SecretKey key, String data) {
      return new String(AesCipher.decrypt(key, Base64.decode(data.getBytes(), 0)));
    }
  }

  private static final int UNSPECIFIED = -1;

  private final String notificationId;
  private final String orderId;
  private final String packageName;
  private final String productId;
  private final String developerPayload;
  private final long purchaseTime;
  private final BillingConsts.PurchaseState purchaseState;

  /**
   * Stores the values as given and checks none of them; PurchaseDatabase.validateOrder checks an
   * order before it is written.
   */
  Order(String notificationId, String orderId, String packageName, String productId,
      String developerPayload, long purchaseTime, BillingConsts.PurchaseState purchaseState) {
    this.notificationId = notificationId;
    this.orderId = orderId;
    this.packageName = packageName;
    this.productId = productId;
    this.developerPayload = developerPayload;
    this.purchaseTime = purchaseTime;
    this.purchaseState = purchaseState;
  }

  static Order newCiphered(SecretKey key, Order o) {
    return new CipheredOrder(key, o);
  }

  /**
   * Reads the current row of a history cursor without decryption; a column absent from the
   * projection gives "" or -1, and the stored state ordinal is turned back into a PurchaseState by
   * PurchaseState.of. notificationId and packageName are always "" here.
   */
  static Order of(Cursor c) {
    Validate.notNull(c, "cursor cannot be null");

    int orderIdColumnIndex = c.getColumnIndex(Metadata.HISTORY_ORDER_ID_COL);
    String orderId = orderIdColumnIndex == -1 ? "" : c.getString(orderIdColumnIndex);

    int productIdColumnIndex = c.getColumnIndex(Metadata.HISTORY_PRODUCT_ID_COL);
    String productId = productIdColumnIndex == -1 ? "" : c.getString(productIdColumnIndex);

    int developerPayloadColumnIndex = c.getColumnIndex(Metadata.HISTORY_DEVELOPER_PAYLOAD_COL);
    String developerPayload = developerPayloadColumnIndex == -1 ? "" : c.getString(developerPayloadColumnIndex);

    int purchaseTimeColumnIndex = c.getColumnIndex(Metadata.HISTORY_PURCHASE_TIME_COL);
    long purchaseTime = purchaseTimeColumnIndex == -1 ? -1 : c.getLong(purchaseTimeColumnIndex);

    int stateColumnIndex = c.getColumnIndex(Metadata.HISTORY_STATE_COL);
    int purchaseStateOrdinal = stateColumnIndex == -1 ? -1 : c.getInt(stateColumnIndex);

    return new Order(
        "",
        orderId,
        "",
        productId,
        developerPayload,
        purchaseTime,
        BillingConsts.PurchaseState.of(purchaseStateOrdinal));
  }

  /**
   * Builds the history row; the state is stored as its enum ordinal, so reordering the
   * PurchaseState constants would change the meaning of rows already stored. notificationId and
   * packageName are not stored.
   */
  ContentValues newHistoryValues() {
    ContentValues values = new ContentValues();
    values.put(Metadata.HISTORY_ORDER_ID_COL, orderId);
    values.put(Metadata.HISTORY_PRODUCT_ID_COL, productId);
    values.put(Metadata.HISTORY_DEVELOPER_PAYLOAD_COL, developerPayload);
    values.put(Metadata.HISTORY_PURCHASE_TIME_COL, purchaseTime);
    values.put(Metadata.HISTORY_STATE_COL, purchaseState.ordinal());
    return values;
  }

  /**
   * Builds the purchased-table row from productId as the key and the count computed by
   * PurchaseDatabase; for example, one PURCHASED and one REFUNDED history row give quantity 2.
   */
  ContentValues newPurchasedValues(int quantity) {
    ContentValues values = new ContentValues();
    values.put(Metadata.PURCHASED_PRODUCT_ID_COL, productId);
    values.put(Metadata.PURCHASED_QUANTITY_COL, quantity);
    return values;
  }

  String notificationId() {
    return notificationId;
  }

  String orderId() {
    return orderId;
  }

  String packageName() {
    return packageName;
  }

  public String productId() {
    return productId;
  }

  String developerPayload() {
    return developerPayload;
  }

  long purchaseTime() {
    return purchaseTime;
  }

  public BillingConsts.PurchaseState purchaseState() {
    return purchaseState;
  }

  @Override
  public String toString() {
    return "VerifiedPurchase [notificationId=" + notificationId + ", orderId=" + orderId
        + ", packageName=" + packageName + ", productId=" + productId + ", developerPayload="
        + developerPayload + ", purchaseTime=" + purchaseTime + ", purchaseState=" + purchaseState
        + "]";
  }

  /**
   * Uses the usual 31-multiplier hash over the same fields that equals compares; purchaseTime is
   * folded as high 32 bits XOR low 32 bits before the int cast, so both halves affect the result.
   */
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((developerPayload == null) ? 0 : developerPayload.hashCode());
    result = prime * result + ((notificationId == null) ? 0 : notificationId.hashCode());
    result = prime * result + ((orderId == null) ? 0 : orderId.hashCode());
    result = prime * result + ((packageName == null) ? 0 : packageName.hashCode());
    result = prime * result + ((productId == null) ? 0 : productId.hashCode());
    result = prime * result + ((purchaseState == null) ? 0 : purchaseState.hashCode());
    result = prime * result + (int) (purchaseTime ^ (purchaseTime >>> 32));
    return result;
  }

  /**
   * Uses instanceof, so a CipheredOrder equals a plain Order with identical field values; the enum
   * state is compared by identity, which is correct for enum constants.
   */
  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (!(obj instanceof Order))
      return false;
    Order other = (Order) obj;
    if (developerPayload == null) {
      if (other.developerPayload != null)
        return false;
    } else if (!developerPayload.equals(other.developerPayload))
      return false;
    if (notificationId == null) {
      if (other.notificationId != null)
        return false;
    } else if (!notificationId.equals(other.notificationId))
      return false;
    if (orderId == null) {
      if (other.orderId != null)
        return false;
    } else if (!orderId.equals(other.orderId))
      return false;
    if (packageName == null) {
      if (other.packageName != null)
        return false;
    } else if (!packageName.equals(other.packageName))
      return false;
    if (productId == null) {
      if (other.productId != null)
        return false;
    } else if (!productId.equals(other.productId))
      return false;
    if (purchaseState != other.purchaseState)
      return false;
    if (purchaseTime != other.purchaseTime)
      return false;
    return true;
  }
}
