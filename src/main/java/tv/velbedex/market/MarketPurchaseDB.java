/*
 * Keeps a local SQLite record of in-app purchases, one row per user, product type and product,
 * moving through the states purchasing, purchased and complete. startPurchase inserts a purchasing
 * row. setPurchasedState and setPurchaseId find that row by user, type and product, inserting one
 * if none exists, and attach the notification and purchase ids; finalizePurchase then marks it
 * complete by notification id. The getPending methods list rows in one state, and purge drops rows
 * that never got a notification id. Each public data method opens its own database handle and
 * closes it before returning.
 */
package tv.velbedex.market;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.google.common.base.MoreObjects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MarketPurchaseDB extends SQLiteOpenHelper {
    private final static Logger logger    = LoggerFactory.getLogger(MarketPurchaseDB.class);

    /**
     * One row read back by getPendingPurchases; as a non-static inner class it needs an owning
     * MarketPurchaseDB, and every field is raw column text, the numeric id included.
     */
    public class StoredPurchase {
        String rowId;
        String productId;
        String userId;
        String purchaseId;
        String notificationId;

        /**
         * Argument order matches the column order selected in getPendingPurchases (id, product_id,
         * user_id, purchase_id, notification_id), so reordering either side silently swaps values.
         */
        public StoredPurchase(String rowId, String productId, String userId,
                String purchaseId, String notificationId) {

            this.rowId = rowId;
            this.productId = productId;
            this.userId = userId;
            this.purchaseId = purchaseId;
            this.notificationId = notificationId;
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this)
                    .add("rowId", rowId).
                    add("productId", productId).
                    add("userId", userId).
                    add("purchaseId", purchaseId).
                    add("notificationId", notificationId).
                    toString();
        }
    }

    private static final String DATABASE_NAME = "purchase.db";
    /**
     * Raising this number makes onUpgrade run on existing installs, which drops the table and
     * every stored purchase.
     */
    private static final int DATABASE_VERSION = 9;

    private static final String DATABASE_TABLE_NAME = "purchase";
    private static final String DATABASE_TABLE_COLUMN_ID = "id";
    private static final String DATABASE_TABLE_COLUMN_USER_ID = "user_id";
    private static final String DATABASE_TABLE_COLUMN_PRODUCT_TYPE = "product_type";
    private static final String DATABASE_TABLE_COLUMN_PRODUCT_ID = "product_id";
    private static final String DATABASE_TABLE_COLUMN_NOTIFICATION_ID = "notification_id";
    private static final String DATABASE_TABLE_COLUMN_PURCHASE_ID = "purchase_id";
    private static final String DATABASE_TABLE_COLUMN_STATE = "state";
    private static final String DATABASE_TABLE_COLUMN_CREATED = "created";

    /**
     * SQLite fills created with UTC time as "YYYY-MM-DD HH:MM:SS" text, the same format datetime()
     * returns, so purge can compare the two as strings.
     */
    private static final String DATABASE_CREATE_SQL = "create table "
            + DATABASE_TABLE_NAME + "(" + DATABASE_TABLE_COLUMN_ID
            + " integer primary key autoincrement, "
            + DATABASE_TABLE_COLUMN_USER_ID + " text, "
            + DATABASE_TABLE_COLUMN_PRODUCT_TYPE + " text, "
            + DATABASE_TABLE_COLUMN_PRODUCT_ID + " text, "
            + DATABASE_TABLE_COLUMN_NOTIFICATION_ID + " text, "
            + DATABASE_TABLE_COLUMN_PURCHASE_ID + " text, "
            + DATABASE_TABLE_COLUMN_STATE + " text, "
            + DATABASE_TABLE_COLUMN_CREATED
            + " text default (CURRENT_TIMESTAMP) )";
    /**
     * States in order of progress: startPurchase writes purchasing, setPurchasedState writes
     * purchased, finalizePurchase writes complete.
     */
    private static final String STATE_PURCHASING = "purchasing";
    private static final String STATE_PURCHASED = "purchased";
    private static final String STATE_COMPLETE = "complete";
    /**
     * 5 × 60 = 300 seconds, the age after which purge removes a row with no notification id.
     */
    private static final int DEFAULT_PURGE_SECS = 5 * 60;

    public MarketPurchaseDB(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Creation errors are logged, not rethrown, so opening the helper still succeeds and the
        // failure only shows on a later query of the table.
        try {
            db.execSQL(DATABASE_CREATE_SQL);
        } catch (Exception e) {
            logger.error("Database creation error: {}", DATABASE_NAME, e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        logger.debug("Upgrading database {} from version {} to {}. All data will be destroyed.", DATABASE_NAME, oldVersion, newVersion);
        // No migration: any version change recreates the table empty.
        db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_NAME);
        onCreate(db);
    }

    public void purge() {
        SQLiteDatabase db = getWritableDatabase();
        // A row created at 12:00:00 and never notified is deleted by a purge run after 12:05:00; a
        // row with a notification id is kept at any age.
        int deleted = db.delete(DATABASE_TABLE_NAME, DATABASE_TABLE_COLUMN_NOTIFICATION_ID + " is null AND "
                + DATABASE_TABLE_COLUMN_CREATED + " < datetime('now','-" + Integer.toString(DEFAULT_PURGE_SECS) + " seconds'" + ")", null);
        logger.debug("Purge deleted {} rows.", deleted);
        db.close();
    }

    /**
     * True when the user has a purchase of this type still in progress, i.e. a row in state
     * purchasing or purchased; complete rows are ignored.
     */
    public boolean hasPurchaseRecord(String userId, String productType) {
        logger.debug("hasPurchaseRecord: userId: {}, productType: {}", userId, productType);

        long ret = 0;
        SQLiteDatabase db = getReadableDatabase();
        // An empty or null userId is looked up as "0", while the other methods pass userId
        // unchanged. Empty group, having and order arguments add no clauses. Autoincrement ids
        // start at 1, so any match gives ret > 0.
        Cursor cur = db.query(DATABASE_TABLE_NAME , new String[] { DATABASE_TABLE_COLUMN_ID } ,
                DATABASE_TABLE_COLUMN_USER_ID + " = ? AND " + DATABASE_TABLE_COLUMN_PRODUCT_TYPE + " = ? AND " + DATABASE_TABLE_COLUMN_STATE + " IN (?,?)",
                new String[] { (TextUtils.isEmpty(userId) ? "0" : userId), productType, STATE_PURCHASING, STATE_PURCHASED }, "", "", "" );
        if( cur.moveToFirst()) {
            ret = cur.isNull(0) ? 0 : cur.getLong(0);
        }
        cur.close();
        db.close();
        logger.debug("hasPurchaseRecord: result: {}, userId: {}, productType: {}", ret > 0, userId, productType);
        return (ret > 0);
    }

    /**
     * Returns the id of a row for this user, type and product in any state, or 0 when none exists;
     * with several matches no order is set, so which id returns is up to SQLite.
     */
    public long getPurchaseRecord(String userId, String productType, String productId) {
        logger.debug("getPurchaseRecord: userId: {}, productType: {}, productId: {}", userId, productType, productId );
        long ret = 0;
        SQLiteDatabase db = getReadableDatabase();
        Cursor cur = db.query(DATABASE_TABLE_NAME, new String[] { DATABASE_TABLE_COLUMN_ID } ,
                DATABASE_TABLE_COLUMN_USER_ID + " = ? AND " + DATABASE_TABLE_COLUMN_PRODUCT_TYPE + " = ? AND " + DATABASE_TABLE_COLUMN_PRODUCT_ID + " = ?",
                new String[] { userId, productType, productId }, "", "", "");
        if (cur.moveToFirst()) {
            ret = cur.isNull(0) ? 0 : cur.getLong(0);
        }
        cur.close();
        db.close();
        logger.debug("getPurchaseRecord: result: {}, userId: {}, productType: {}, productId: {}", ret, userId, productType, productId );
        return ret;
    }

    /**
     * Inserts without checking for an existing row and returns the new id, or -1 on an insert
     * error; notification and purchase ids stay null, so purge may delete the row after 300
     * seconds.
     */
    public long startPurchase(String userId, String productType, String productId) {
        logger.debug("startPurchase: userId: {}, productType: {}, productId: {}", userId, productType, productId );
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(DATABASE_TABLE_COLUMN_USER_ID, userId );
        values.put(DATABASE_TABLE_COLUMN_PRODUCT_TYPE, productType);
        values.put(DATABASE_TABLE_COLUMN_PRODUCT_ID, productId);
        values.put(DATABASE_TABLE_COLUMN_STATE, STATE_PURCHASING);
        long ret = db.insert(DATABASE_TABLE_NAME, null, values);
        db.close();
        return ret;
    }

    /**
     * getPurchaseRecord closes its own handle before startPurchase or the update opens another. A
     * lookup result of 0 means no row, so one is inserted first and then set to purchased with the
     * notification id.
     */
    public long setPurchasedState(String userId, String productType, String productId, String notificationId) {
        Long row = getPurchaseRecord(userId, productType, productId);
        logger.debug("notifyPurchase: row: {}, userId: {}, productType: {}, productId: {}, notificationId: {}", row, userId, productType, productId, notificationId );
        if (row == 0) {
            row = startPurchase(userId, productType, productId);
        }
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(DATABASE_TABLE_COLUMN_STATE, STATE_PURCHASED);
        values.put(DATABASE_TABLE_COLUMN_NOTIFICATION_ID, notificationId);
        db.update( DATABASE_TABLE_NAME, values, "id = ?", new String[] { row.toString() });
        db.close();
        return row;
    }

    /**
     * Same lookup-or-insert as setPurchasedState, but only the ids are written, so a row created
     * here stays purchasing.
     */
    public long setPurchaseId(String userId, String productType, String productId, String notificationId, String purchaseId) {
        Long row = getPurchaseRecord(userId, productType, productId);
        logger.debug("setPurchaseId: row: {}, userId: {}, productType: {}, productId: {}, notificationId: {}, purchaseId: {}", row, userId, productType, productId, notificationId, purchaseId );

        if (row == 0) {
            row = startPurchase(userId, productType, productId);
        }
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(DATABASE_TABLE_COLUMN_NOTIFICATION_ID, notificationId);
        values.put(DATABASE_TABLE_COLUMN_PURCHASE_ID, purchaseId);
        db.update(DATABASE_TABLE_NAME, values, "id = ?", new String[] { row.toString() });
        db.close();
        return row;
    }

    /**
     * Removes every row for this user and product, whatever its type or state.
     */
    public void deletePurchase(String userId, String productId) {
        logger.debug("deletePurchase: userId: {}, productId: {}", userId, productId);
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(DATABASE_TABLE_COLUMN_PRODUCT_ID, productId);
        db.delete(DATABASE_TABLE_NAME, DATABASE_TABLE_COLUMN_USER_ID + " = ? AND " +
                DATABASE_TABLE_COLUMN_PRODUCT_ID + " = ?",
                new String[] { userId, productId });
        db.close();
    }

    /**
     * Returns every row for the user and product type in the given state, in no set order, and an
     * empty array rather than null when nothing matches.
     */
    public StoredPurchase[] getPendingPurchases(String userId, String productType, String state) {
        logger.debug("getPendingPurchases: userId: {}, productType: {}, state: {}", userId, productType, state);

        SQLiteDatabase db = getReadableDatabase();
        Cursor cur = db.query(DATABASE_TABLE_NAME, new String[] {
                        DATABASE_TABLE_COLUMN_ID,
                        DATABASE_TABLE_COLUMN_PRODUCT_ID,
                        DATABASE_TABLE_COLUMN_USER_ID,
                        DATABASE_TABLE_COLUMN_PURCHASE_ID,
                        DATABASE_TABLE_COLUMN_NOTIFICATION_ID
        },
                DATABASE_TABLE_COLUMN_USER_ID + " = ? AND " +
                        DATABASE_TABLE_COLUMN_PRODUCT_TYPE + " = ? AND " +
                        DATABASE_TABLE_COLUMN_STATE + " = ? "
                , new String[] { userId, productType, state }, "", "", "");
        StoredPurchase[] purchases;
        // The array is sized from getCount before the do-while walks each row once from
        // moveToFirst, filling indexes 0 to recordcount - 1.
        int recordcount = cur.getCount();
        logger.debug("getPurchases: recordcount: {}", recordcount);
        if (cur.moveToFirst()) {
            purchases = new StoredPurchase[recordcount];
            int index = 0;
            do {
                purchases[index] = new StoredPurchase(
                        cur.getString(0), cur.getString(1), cur.getString(2),
                        cur.getString(3), cur.getString(4));
                index++;
            } while (cur.moveToNext());
        } else {
            purchases = new StoredPurchase[0];
        }

        cur.close();
        db.close();
        return purchases;
    }

    /**
     * Rows started but not yet marked purchased.
     */
    public StoredPurchase[] getPendingMarketPurchases(String userId, String productType) {
        return getPendingPurchases(userId, productType, STATE_PURCHASING);
    }

    /**
     * Rows marked purchased but not yet finalized.
     */
    public StoredPurchase[] getPendingGatewayPurchases(String userId, String productType) {
        return getPendingPurchases(userId, productType, STATE_PURCHASED);
    }

    public void finalizePurchase(String userId, String productId, String notificationId) {
        logger.debug("finalizePurchase: userId: {}, productId: {}, notificationId: {}", userId, productId, notificationId );

        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(DATABASE_TABLE_COLUMN_STATE, STATE_COMPLETE);
        // Product type is not part of the match, and an update of zero rows is only logged, not
        // reported.
        int rows = db.update(DATABASE_TABLE_NAME,values,
                DATABASE_TABLE_COLUMN_USER_ID + " = ? AND " +
                        DATABASE_TABLE_COLUMN_PRODUCT_ID + " = ? AND " +
                        DATABASE_TABLE_COLUMN_NOTIFICATION_ID + " = ?",
                new String[] {
                        userId, productId, notificationId
                });
        db.close();
        logger.debug("finalizePurchase update {} rows.", rows);
    }

    /**
     * True when the table holds no rows at all, for any user or state.
     */
    public boolean isEmpty() {
        logger.debug("isEmpty");
        SQLiteDatabase db = getReadableDatabase();
        Cursor cur = db.query(DATABASE_TABLE_NAME, new String[] { DATABASE_TABLE_COLUMN_ID } ,
                null, null, "", "", "" );
        boolean result = !cur.moveToFirst();
        cur.close();
        db.close();
        logger.debug("isEmpty: result: {}", result);
        return result;
    }
}
