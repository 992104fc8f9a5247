/*
 * Stores payment orders in a local SQLite "orders" table and rebuilds them as FFOrder objects. One
 * shared instance holds the helper made by createDbHelper, which must run first. Until then
 * insertOrder, updateOrder, queryOrder, queryValidOrders and deleteOrder log an error and return
 * -1, -1, null, an empty list or nothing, and getTimestampForOrderId returns 0. Rows move through
 * an integer _state: insertOrder writes a row without setting _state, updateOrder sets the newest
 * _state=0 row of an order to 1 with its transaction id, queryOrder returns only _state=1 rows,
 * and queryValidOrders lists both. Each call stores its database handle in the shared db field,
 * which closeDatabase closes.
 */
package com.dalmevia.kds.platform.gpiap.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.dalmevia.kds.core.payment.FFOrder;
import com.dalmevia.kds.core.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class OperateDatabaseXsolla {

    /**
     * Resolves to this class's simple name through the singleton instance.
     */
    private final static String TAG = getInstance().getClass().getSimpleName();
    /**
     * Overwritten by every method that opens the database, so it holds only the last handle used;
     * closeDatabase acts on that handle.
     */
    private SQLiteDatabase db;
    private OrderDbHelper mDbHelper;

    /**
     * Columns requested by queryOrder and queryValidOrders; fillData reads each of these by name,
     * so a name dropped here breaks fillData.
     */
    private String[] projection = {
        "user_id", "player_id", "game_id",
            "server_id", "package_channel", "channel",
            "order_id", "payload", "amount",
            "currency", "transaction_id",
            "product_id", "product_name",
            "purchase_data", "data_signature"
    };

    private OperateDatabaseXsolla() {
    }

    /**
     * The JVM initialises this holder class once, the first time getInstance reads _INSTANCE,
     * which gives a lazy single instance.
     */
    private static final class OperateDatabaseHolder {
        private static final OperateDatabaseXsolla _INSTANCE = new OperateDatabaseXsolla();
    }

    public static OperateDatabaseXsolla getInstance() {
        return OperateDatabaseHolder._INSTANCE;
    }

    /**
     * Keeps the application context rather than the one passed in; a failure while building the
     * helper is printed and leaves mDbHelper unchanged.
     */
    public void createDbHelper(Context context) {
        synchronized (this) {
            try {
                mDbHelper = new OrderDbHelper(context.getApplicationContext());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 添加订单
     */
    public long insertOrder(FFOrder mOrder) {

        // Holds the row id from SQLiteDatabase.insert, which itself is -1 on failure; -1 is also
        // returned when the helper is missing or an exception is caught.
        long id = -1;
        if (mDbHelper == null) {

            Log.e(TAG, "mDBHelper is null, Please call createDbHelper method before !");
            return id;
        }
        try {
            db = mDbHelper.getWritableDatabase();
            // transaction_id, purchase_data, data_signature and _state are not written here, so
            // they keep the table's defaults.
            ContentValues values = new ContentValues();
            values.put("user_id", mOrder.getUserId());
            values.put("player_id", mOrder.getPlayerId());
            values.put("server_id", mOrder.getServerId());
            values.put("order_id", mOrder.getOrderId());
            values.put("product_id", mOrder.getProductId());
            values.put("product_name", mOrder.getProductName());
            values.put("payload", mOrder.getPayload());
            values.put("amount", mOrder.getAmount());
            values.put("currency", mOrder.getCurrency());
            values.put("game_id", mOrder.getGameId());
            values.put("package_channel", mOrder.getPackage_channel());
            values.put("channel", mOrder.getChannel());
            // Stored in whole seconds, e.g. 12345 ms becomes 12; queryValidOrders sorts on it and
            // getTimestampForOrderId returns it.
            values.put("_time_stamp", System.currentTimeMillis() / 1000);
            id = db.insert("orders", null, values);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return id;
    }

    /**
     * 更新订单状态和信息
     */
    public int updateOrder(FFOrder mOrder) {

        // -1 means no helper or a caught exception; 0 means the lookup found no _state=0 row.
        int count = -1;
        if (mDbHelper == null) {
            Log.e(TAG, "mDBHelper is null, Please call createDbHelper method before !");
            return count;
        }
        try {
            db = mDbHelper.getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("transaction_id", mOrder.getTransactionId());
            cv.put("_time_stamp", System.currentTimeMillis() / 1000);
            // State 1 is what queryOrder requires, so only rows updated here can be returned by
            // it.
            cv.put("_state", 1);
            // The row is picked by order_id: the newest _state=0 row for that order. It must be
            // looked up before the update. With no match the index is -1, "_id=-1" matches
            // nothing, and count comes back 0.
            int index = queryLastInvalidOrderIndex(db, mOrder);
            count = db.update("orders", cv, "_id=?",
                    new String[]{String.valueOf(index)});

            LogUtil.d(TAG, "update 02" + "," + "count" + count + ", + lastInvalidOrderIndex" + index + "getOrderId = "
                    + mOrder.getOrderId());
        } catch (Exception e) {

            e.printStackTrace();
            LogUtil.d(TAG, "e = " + e.getMessage());
        }


        return count;
    }

    /**
     * 通过订单id查询一条订单，只返回_state为1的订单
     */
    public FFOrder queryOrder(FFOrder mOrder) {

        // Stays null when no helper exists, no _state=1 row matches, or the query or fillData
        // throws.
        FFOrder mFFOrder = null;
        if (mDbHelper == null) {
            Log.e(TAG, "mDBHelper is null, Please call createDbHelper method before !");
            return mFFOrder;
        }
        Cursor cursor = null;
        try {
            db = mDbHelper.getReadableDatabase();
            String selection = "_state=1 AND order_id=?";

            String[] selecttionArgs = {mOrder.getOrderId()};
            cursor = db.query("orders", projection, selection, selecttionArgs, null, null, null);
            // The loop runs at most once, acting as an if: with no sort order given, the first
            // matching row is used.
            while (cursor.moveToFirst()) {
                mFFOrder = fillData(cursor);
                break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return mFFOrder;
    }

    /**
     * 查询未处理的订单（包括验证过和未验证过的订单）
     */
    public synchronized List<FFOrder> queryValidOrders() {

        List<FFOrder> mFFOrders = new ArrayList<FFOrder>();
        if (mDbHelper == null) {
            Log.e(TAG, "mDBHelper is null, Please call createDbHelper method before !");
            return mFFOrders;
        }
        Cursor cursor = null;
        try {
            db = mDbHelper.getReadableDatabase();
            // 查询当前未验证或已验证的订单
            String selection = "_state IN (0, 1)";
            cursor = db.query("orders", projection, selection, null, null, null,
                    "_time_stamp DESC");
            // Rows arrive newest first; if fillData throws partway, the rows read so far are still
            // returned.
            while (cursor.moveToNext()) {
                mFFOrders.add(fillData(cursor));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return mFFOrders;
    }

    /**
     * Returns -1 when no _state=0 row exists for the order. Query exceptions are not caught
     * here; they reach the caller.
     */
    private int queryLastInvalidOrderIndex(SQLiteDatabase db, FFOrder mOrder) {

        String selection = "_state=0 AND order_id=?";

        String[] selecttionArgs = {mOrder.getOrderId()};
        Cursor mCursor = db.query("orders", new String[]{"_id"}, selection,
                selecttionArgs, null, null, "_time_stamp DESC");

        if (mCursor == null)
            return -1;
       
        int id = -1;
        // Only the first row is read, which is the newest _state=0 row because of the descending
        // sort.
        while (mCursor.moveToFirst()) {
            id = mCursor.getInt(mCursor.getColumnIndex("_id"));
            break;
        }
       
        mCursor.close();
        return id;
    }

    /**
     * 返回一个填充的订单，包括purchase_data和data_signature
     */
    private FFOrder fillData(Cursor mCursor) {
        FFOrder aOrder = new FFOrder();
        aOrder.setUserId(mCursor.getString(mCursor.getColumnIndex("user_id")));
        aOrder.setPlayerId(mCursor.getString(mCursor.getColumnIndex("player_id")));
        aOrder.setGameId(mCursor.getString(mCursor.getColumnIndex("game_id")));
        aOrder.setServerId(mCursor.getString(mCursor.getColumnIndex("server_id")));
        aOrder.setPackage_channel(mCursor.getString(mCursor.getColumnIndex("package_channel")));
        aOrder.setChannel(mCursor.getString(mCursor.getColumnIndex("channel")));
        aOrder.setOrderId(mCursor.getString(mCursor.getColumnIndex("order_id")));
        aOrder.setPayload(mCursor.getString(mCursor.getColumnIndex("payload")));
        // Amount is read as text and parsed; a null or non-numeric value throws, which queryOrder
        // and queryValidOrders catch.
        aOrder.setAmount(Float.parseFloat(
                mCursor.getString(mCursor.getColumnIndex("amount"))));
        aOrder.setCurrency(mCursor.getString(mCursor.getColumnIndex("currency")));
        aOrder.setTransactionId(mCursor.getString(mCursor.getColumnIndex("transaction_id")));
        aOrder.setProductId(mCursor.getString(mCursor.getColumnIndex("product_id")));
        aOrder.setProductName(mCursor.getString(mCursor.getColumnIndex("product_name")));

        JSONObject mJsonObject = null;
        try {
            // purchase_data and data_signature are wrapped into one receipt object; a null column
            // leaves its key out, since JSONObject.put with a null value removes the mapping.
            mJsonObject = new JSONObject();
            mJsonObject.put("purchase_data",
                    mCursor.getString(mCursor.getColumnIndex("purchase_data")));
            mJsonObject.put("data_signature",
                    mCursor.getString(mCursor.getColumnIndex("data_signature")));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        aOrder.setReceipt(mJsonObject);
        return aOrder;
    }

    /**
     * 根据订单删除订单
     */
    public void deleteOrder(String orderId) {

        if (mDbHelper == null) {
            Log.e(TAG, "mDBHelper is null, Please call createDbHelper method before !");
            return;
        }
        try {
            db = mDbHelper.getWritableDatabase();
            // Deletes every row with this order id, whatever its _state.
            db.delete("orders", "order_id = ?", new String[] {orderId});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes only the handle kept from the last call; later calls get a handle from the helper
     * again.
     */
    public void closeDatabase() {
        if (db != null)
            db.close();
    }

    /**
     * Returns 0 without a helper, -1 when no row matches, else the stored seconds of the first
     * match; nothing is caught, so query errors reach the caller.
     */
    public long getTimestampForOrderId(String orderId) {
        if (mDbHelper == null) {
            return 0;
        }
        db = mDbHelper.getReadableDatabase();
        long ret = -1;
        Cursor c = db.query("orders", new String[]{"_time_stamp"},
                "order_id = ?", new String[]{orderId}, null, null, null);
        try {
            if (c.moveToNext()) {
                ret = c.getLong(c.getColumnIndex("_time_stamp"));
            }
        } finally {
            c.close();
        }

        return ret;
    }
}
