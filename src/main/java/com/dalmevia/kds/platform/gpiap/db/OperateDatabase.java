/*
 * Keeps a local SQLite table of payment orders and turns its rows back into FFOrder objects. An
 * order is inserted when created; updateOrder then attaches the billing Purchase's transaction id,
 * receipt JSON and signature and sets _state to 1. queryValidOrders and queryOrder read those rows
 * back, and deleteOrder removes one by order id. createDbHelper must run first, because each data
 * method checks for a missing helper and returns -1, null, an empty list, 0 or nothing. The single
 * instance shares the db field, which each call reassigns to the database it opens and which
 * closeDatabase closes.
 */
package com.dalmevia.kds.platform.gpiap.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.Purchase;
import com.dalmevia.kds.core.payment.FFOrder;
import com.dalmevia.kds.core.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class OperateDatabase {
    /**
     * Calling getInstance here makes the holder build the singleton while this class initializes;
     * the tag is the simple class name.
     */
    private static final String TAG = OperateDatabase.getInstance().getClass().getSimpleName();

    private OrderDbHelper mDbHelper;
    private SQLiteDatabase db;
    /**
     * fillData looks up each of these columns by name, so every column it reads must stay listed
     * here.
     */
    private String[] projection = {
            "user_id",
            "player_id",
            "game_id",
            "server_id",
            "package_channel",
            "channel",
            "order_id",
            "payload",
            "amount",
            "currency",
            "transaction_id",
            "product_id",
            "product_name",
            "purchase_data",
            "data_signature"
    };

    /**
     * Initialization-on-demand holder: the instance is created once, the first time getInstance
     * touches this class.
     */
    private static final class OperateDatabaseHolder {
        private final static OperateDatabase _INSTANCE = new OperateDatabase();
    }

    private OperateDatabase() {
    }

    public static OperateDatabase getInstance() {
        return OperateDatabaseHolder._INSTANCE;
    }

    /**
     * Uses the application context so the helper does not hold an Activity. A construction failure
     * is only logged and leaves mDbHelper unchanged.
     */
    public void createDbHelper(Context context) {
        synchronized (OperateDatabase.this) {
            try {
                mDbHelper = new OrderDbHelper(context.getApplicationContext());
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * Returns the new row id, or -1 when the helper is missing, the insert throws, or
     * SQLiteDatabase.insert fails. Transaction id, receipt and signature are left for updateOrder
     * to fill in.
     */
    public long insertOrder(FFOrder order) {

        if(mDbHelper == null) {
            Log.e(TAG, "mDBHelper is null, Please call createDbHelper method before !");
            return -1;
        }

        long rowId = -1;

        try {
            db = mDbHelper.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("user_id", order.getUserId());
            values.put("player_id", order.getPlayerId());
            values.put("server_id", order.getServerId());
            values.put("order_id", order.getOrderId());
            values.put("product_id", order.getProductId());
            values.put("product_name", order.getProductName());
            values.put("payload", order.getPayload());
            values.put("amount", order.getAmount());
            values.put("currency", order.getCurrency());
            values.put("game_id", order.getGameId());
            values.put("package_channel", order.getPackage_channel());
            values.put("channel", order.getChannel());
            // Timestamps are stored in whole seconds, so 12,345 ms becomes 12; later queries sort
            // on this column, newest first.
            values.put("_time_stamp", (System.currentTimeMillis()) / 1000);

            rowId = db.insert("orders", null, values);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return rowId;

    }

    /**
     * Marks one stored order as paid and returns the number of rows changed, or -1 when the helper
     * is missing or an exception occurs.
     */
    public int updateOrder(Purchase purchase) {

        if(mDbHelper == null) {
            Log.e(TAG, "mDBHelper is null, Please call createDbHelper method before !");
            return -1;
        }

        int count = -1;

        try {
            db = mDbHelper.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("transaction_id", purchase.getOrderId());
            values.put("purchase_data", purchase.getOriginalJson());
            values.put("data_signature", purchase.getSignature());
            values.put("_time_stamp", (System.currentTimeMillis()) / 1000);
            // _state 1 is the value queryValidOrders and the fallback branch of queryOrder select
            // on.
            values.put("_state", 1);
            AccountIdentifiers accountIdentifiers = purchase.getAccountIdentifiers();
            if(accountIdentifiers != null && !TextUtils.isEmpty(accountIdentifiers.getObfuscatedAccountId())) {
                String selection = "order_id=?";
                String[] selectionArgs = {accountIdentifiers.getObfuscatedAccountId()};
                count = db.update(
                        "orders",
                        values,
                        selection,
                        selectionArgs);
                LogUtil.d(TAG, "update 01 getOrderId = " + purchase.getOrderId()+ "setObfuscatedAccountId = " + accountIdentifiers.getObfuscatedAccountId());
            }else {
                // Without that id, the newest _state 0 row for the purchase's first product id is
                // updated by its _id. If no such row exists, the index stays -1 and that value is
                // used as the filter.
                int lastInvalidOrderIndex = queryLastInvalidOrderIndex(db, purchase);
                String selection = "_id=?";
                String[] selectionArgs = {String.valueOf(lastInvalidOrderIndex)};
                count = db.update(
                        "orders",
                        values,
                        selection,
                        selectionArgs);

                LogUtil.d(TAG, "update 02,count" + count + ", + lastInvalidOrderIndex"+lastInvalidOrderIndex+"getOrderId = " + purchase.getOrderId());
            }

        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.d(TAG, "e = " +e.getMessage());
        }

        return count;

    }

    /**
     * Returns the first matching row as an order, or null when nothing matches, the helper is
     * missing or reading throws.
     */
    public FFOrder queryOrder(Purchase purchase) {
        FFOrder orderInfo = null;

        if(mDbHelper == null) {
            Log.e(TAG, "mDBHelper is null, Please call createDbHelper method before !");
            return orderInfo;
        }

        Cursor cursor = null;

        try {
            db = mDbHelper.getReadableDatabase();

            String sortOrder = "_time_stamp DESC";

            // A non-empty developer payload is matched as the order id; otherwise the newest row
            // with _state 1 and the same first product id is chosen.
            if (!TextUtils.isEmpty(purchase.getDeveloperPayload())) {

                String selection = "order_id=?";
                String[] selectionArgs = {purchase.getDeveloperPayload()};
                cursor = db.query(
                        "orders",    //table name
                        projection,    //field array
                        selection, //selection
                        selectionArgs, //selection's args
                        null,    //group by
                        null,    //having
                        null     //sort order, null represent default sort
                );
            } else {
                String selection = "_state=1 AND product_id=?";
                // get(0) needs the purchase to list at least one product; an empty list throws,
                // and the catch returns null.
                String[] selectionArgs = {purchase.getProducts().get(0)};
                cursor = db.query(
                        "orders",   //table name
                        projection,    //field array
                        selection, //selection
                        selectionArgs, //selection's args
                        null,    //group by
                        null,    //having
                        sortOrder     //sort order, null represent default sort
                );
            }

            if (cursor.moveToFirst()) {
                orderInfo = fillData(cursor);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return orderInfo;
    }

    /**
     * Returns every row with _state 1, newest first, as a new list that is empty rather than null
     * when the helper is missing. If fillData throws on a row, the loop stops and the orders read
     * before it are still returned.
     */
    public synchronized List<FFOrder> queryValidOrders() {
        List<FFOrder> orders = new ArrayList<FFOrder>();

        if(mDbHelper == null) {
            Log.e(TAG, "mDBHelper is null, Please call createDbHelper method before !");
            return orders;
        }

        Cursor cursor = null;

        try {
            db = mDbHelper.getReadableDatabase();

            String selection = "_state=1";

            cursor = db.query(
                    "orders",   //table name
                    projection,    //field array
                    selection, //selection
                    null, //selection's args
                    null,    //group by
                    null,    //having
                    "_time_stamp DESC"     //sort order, null represent default sort
            );

            while (cursor.moveToNext()) {
                orders.add(fillData(cursor));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return orders;
    }

    /**
     * Returns the _id of the newest row with _state 0 for the purchase's first product, or -1 when
     * there is none.
     */
    private int queryLastInvalidOrderIndex(SQLiteDatabase db, Purchase purchase) {

        int index = -1;

        Cursor cursor = db.query(
                "orders",
                new String[] {"_id"},
                "_state=0 AND product_id=?",
                new String[]{purchase.getProducts().get(0)},
                null,
                null,
                "_time_stamp DESC"     //sort order, null represent default sort
        );
        if (cursor != null) {
            if(cursor.moveToFirst()) {
                index = cursor.getInt(cursor.getColumnIndex("_id"));
            }
            cursor.close();
        }

        return index;
    }

    /**
     * Copies one cursor row into an FFOrder; the cursor must come from a query that uses
     * projection.
     */
    private FFOrder fillData(Cursor cursor) {

        FFOrder orderInfo = new FFOrder();

        orderInfo.setUserId(cursor.getString(cursor.getColumnIndex("user_id")));
        orderInfo.setPlayerId(cursor.getString(cursor.getColumnIndex("player_id")));
        orderInfo.setGameId(cursor.getString(cursor.getColumnIndex("game_id")));
        orderInfo.setServerId(cursor.getString(cursor.getColumnIndex("server_id")));
        orderInfo.setPackage_channel(cursor.getString(cursor.getColumnIndex("package_channel")));
        orderInfo.setChannel(cursor.getString(cursor.getColumnIndex("channel")));
        orderInfo.setOrderId(cursor.getString(cursor.getColumnIndex("order_id")));
        orderInfo.setPayload(cursor.getString(cursor.getColumnIndex("payload")));
        // amount is read as text and then parsed, so a null amount throws here and the caller's
        // catch handles it.
        orderInfo.setAmount(Float.parseFloat(cursor.getString(cursor.getColumnIndex("amount"))));
        orderInfo.setCurrency(cursor.getString(cursor.getColumnIndex("currency")));
        orderInfo.setTransactionId(cursor.getString(cursor.getColumnIndex("transaction_id")));
        orderInfo.setProductId(cursor.getString(cursor.getColumnIndex("product_id")));
        orderInfo.setProductName(cursor.getString(cursor.getColumnIndex("product_name")));
        // The receipt bundles the purchase data and signature into one JSON object. Putting a null
        // value removes the key, so a row not yet updated gives an empty receipt.
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject();
            jsonObject.put("purchase_data", cursor.getString(cursor.getColumnIndex("purchase_data")));
            jsonObject.put("data_signature", cursor.getString(cursor.getColumnIndex("data_signature")));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        orderInfo.setReceipt(jsonObject);

        return orderInfo;
    }

    /**
     * Deletes every row whose order_id equals id; an unknown id deletes nothing, and errors are
     * only logged.
     */
    public void deleteOrder(String id) {

        if(mDbHelper == null) {
            Log.e(TAG, "mDBHelper is null, Please call createDbHelper method before !");
            return;
        }

        try {
            db = mDbHelper.getWritableDatabase();
            String selection = "order_id = ?";
            String[] selectionArgs = {id};
            db.delete("orders", selection, selectionArgs);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Closes only the database most recently stored in the shared db field; later calls open it
     * again through the helper.
     */
    public void closeDatabase() {
        if (db != null)
            db.close();

    }

    /**
     * Returns the stored timestamp in seconds, -1 when no row matches, and 0 when the helper is
     * missing. Unlike the other queries, exceptions from opening or querying reach the caller,
     * while the finally block still closes the cursor.
     */
    public long getTimestampForOrderId(String orderId) {

        if(mDbHelper == null) {
            return 0L;
        }

        db = mDbHelper.getReadableDatabase();

        Cursor cursor = db.query(
                "orders",
                new String[] {"_time_stamp"},
                "order_id = ?",
                new String[]{orderId},
                null,
                null,
                null
        );

        try {
            if (cursor.moveToNext()) {
                return cursor.getLong(cursor.getColumnIndex("_time_stamp"));
            }
            return -1L;
        } finally {
            cursor.close();
        }
    }
}
