/*
 * Stores purchase records in a local SQLite file through one process-wide instance. addPurchase
 * writes an order's history row, recounts that product's PURCHASED and REFUNDED rows, and keeps
 * the count in the purchased table in step; hasOrdered and isPurchased read the history. Public
 * methods are synchronized on the instance, and the helper reopens the writable database when
 * needed after addPurchase closes it.
 */
package br.com.galvidor.commons.billing;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import br.com.galvidor.commons.log.LogU;
import br.com.galvidor.commons.util.Validate;

public final class PurchaseDatabase {
  private static final String LOG_TAG = "PurchaseDatabase";

  static final String DATABASE_NAME = "purchase.db";
  private static final int DATABASE_VERSION = 1;

  private DatabaseHelper databaseHelper;

  /**
   * Created lazily by getInstance; the first Context passed is the one kept, and later arguments
   * are ignored.
   */
  private static PurchaseDatabase instance;

  private PurchaseDatabase(Context context) {
    Validate.notNull(context, "context cannot be null");
    this.databaseHelper = new DatabaseHelper(context);
  }

  public synchronized static PurchaseDatabase getInstance(Context context) {
    if (instance == null) {
      instance = new PurchaseDatabase(context);
    }

    return instance;
  }

  /**
   * Returns how many history rows for this product are in state PURCHASED or REFUNDED, counting
   * the row just written. An order replayed with the same orderId overwrites its own row, so the
   * count does not grow. An invalid order throws from validateOrder before anything is written.
   */
  public synchronized int addPurchase(Order order) {
    validateOrder(order);

    Cursor c = null;
    int previousPurchases;
    try {
      SQLiteDatabase db = databaseHelper.getWritableDatabase();
      // replace is keyed on the order-id primary key, so a repeat notification for the same order
      // updates its state instead of adding a row; it runs before the query so the new state is
      // counted.
      db.replace(Order.Metadata.PURCHASE_HISTORY_TABLE_NAME, null, order.newHistoryValues());

      c = queryHistoryByProductIdOf(order.productId());
      if (c == null) {
        return 0;
      }

      previousPurchases = timesPurchased(c);
      updatePurchasedItem(order, previousPurchases);

    } finally {
      if (c != null) {
        c.close();
      }
      // Closes the helper even when counting throws; the next call reopens the database through
      // getWritableDatabase.
      close();
    }

    return previousPurchases;
  }

  public synchronized boolean hasOrdered(String productId) {
    Cursor c = queryHistoryByProductIdOf(productId);
    try {
      return c.moveToNext();
    } finally {
      if (c != null) {
        c.close();
      }
    }
  }

  /**
   * Looks only at the newest history row for the product, because the query sorts by purchase time
   * descending; an older PURCHASED row followed by a newer row in another state gives false.
   */
  public synchronized boolean isPurchased(String productId) {
    Cursor c = queryHistoryByProductIdOf(productId);
    try {
      if (!c.moveToNext()) {
        return false;
      }

      Order order = Order.of(c);
      return order.purchaseState() == BillingConsts.PurchaseState.PURCHASED;
    } finally {
      if (c != null) {
        c.close();
      }
    }
  }

  public void close() {
    databaseHelper.close();
  }

  /**
   * Returns an open cursor over every history row for the product, newest first, and the caller
   * must close it; productId is passed as a bound argument, not joined into the SQL text.
   */
  final Cursor queryHistoryByProductIdOf(String productId) {
    SQLiteDatabase db = databaseHelper.getWritableDatabase();
    Cursor history = db.query(
        Order.Metadata.PURCHASE_HISTORY_TABLE_NAME,
        Order.Metadata.HISTORY_COLUMNS,
        Order.Metadata.HISTORY_PRODUCT_ID_COL + "=?",
        new String[] { productId },
        null,
        null,
        Order.Metadata.HISTORY_PURCHASE_TIME_COL + " DESC",
        null);

    return history;
  }

  private void validateOrder(Order order) {
    Validate.notNull(order, "order cannot be null");
    Validate.notEmpty(order.orderId(), "orderId cannot be empty");
    Validate.notEmpty(order.productId(), "productId cannot be empty");
    Validate.notNull(order.purchaseState(), "purchaseState cannot be null");
    // Rejects zero and negative times, which also excludes the -1 that of(Cursor) returns for a
    // missing column.
    Validate.isTrue(order.purchaseTime() > 0, "purchaseTime must be > 0");
  }

  /**
   * Walks the cursor from its current position to the end, and a new cursor starts before the
   * first row, so every row is seen; for example, rows in states PURCHASED, REFUNDED and one other
   * state give 2.
   */
  private int timesPurchased(Cursor c) {
    int purchaseCount = 0;
    while (c.moveToNext()) {
      Order history = Order.of(c);
      BillingConsts.PurchaseState state = history.purchaseState();
      if (state == BillingConsts.PurchaseState.PURCHASED || state == BillingConsts.PurchaseState.REFUNDED) {
        purchaseCount++;
      }
    }

    return purchaseCount;
  }

  private void updatePurchasedItem(Order order, int purchaseCount) {
    try {
      SQLiteDatabase db = databaseHelper.getWritableDatabase();
      // When no history row qualifies, the product's purchased row is deleted instead of being
      // stored with quantity 0.
      if (purchaseCount == 0) {
        db.delete(
            Order.Metadata.PURCHASED_ITEMS_TABLE_NAME,
            Order.Metadata.PURCHASED_PRODUCT_ID_COL + "=?",
            new String[] { order.productId() });
      } else {
        db.replace(
            Order.Metadata.PURCHASED_ITEMS_TABLE_NAME,
            null,
            order.newPurchasedValues(purchaseCount));
      }
    } finally {
      close();
    }
  }

  private class DatabaseHelper extends SQLiteOpenHelper {
    public DatabaseHelper(Context context) {
      super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
      createPurchaseTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      if (newVersion != DATABASE_VERSION) {
        LogU.w(LOG_TAG, "Database upgrade from old: " + oldVersion + " to: " + newVersion);

        db.execSQL("DROP TABLE IF EXISTS " + Order.Metadata.PURCHASE_HISTORY_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + Order.Metadata.PURCHASED_ITEMS_TABLE_NAME);
        createPurchaseTable(db);
      }
    }

    /**
     * Creates both tables together from the Order.Metadata names; purchaseTime is an INTEGER
     * column, so the DESC sort in queries is numeric.
     */
    private void createPurchaseTable(SQLiteDatabase db) {
      db.execSQL("CREATE TABLE " + Order.Metadata.PURCHASE_HISTORY_TABLE_NAME + "("
          + Order.Metadata.HISTORY_ORDER_ID_COL + " TEXT PRIMARY KEY, "
          + Order.Metadata.HISTORY_STATE_COL + " INTEGER, "
          + Order.Metadata.HISTORY_PRODUCT_ID_COL + " TEXT, "
          + Order.Metadata.HISTORY_DEVELOPER_PAYLOAD_COL + " TEXT, "
          + Order.Metadata.HISTORY_PURCHASE_TIME_COL + " INTEGER)");

      db.execSQL("CREATE TABLE " + Order.Metadata.PURCHASED_ITEMS_TABLE_NAME
          + "(" + Order.Metadata.PURCHASED_PRODUCT_ID_COL + " TEXT PRIMARY KEY, "
          + Order.Metadata.PURCHASED_QUANTITY_COL + " INTEGER)");
    }
  }
}
