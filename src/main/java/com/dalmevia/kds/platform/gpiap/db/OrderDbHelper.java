package com.dalmevia.kds.platform.gpiap.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The local "orders" table that OperateDatabase (Google Play) and OperateDatabaseXsolla share.
 * A row starts with _state 0 when its order is created and moves to 1 once it is paid;
 * _time_stamp is in seconds.
 */
class OrderDbHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "orders.db";
    private static final int DB_VERSION = 1;

    OrderDbHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE orders ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "user_id TEXT, player_id TEXT, game_id TEXT, server_id TEXT, "
                + "package_channel TEXT, channel TEXT, order_id TEXT, payload TEXT, "
                + "amount REAL, currency TEXT, transaction_id TEXT, product_id TEXT, "
                + "product_name TEXT, purchase_data TEXT, data_signature TEXT, "
                + "_state INTEGER NOT NULL DEFAULT 0, _time_stamp INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only version 1 exists so far.
    }
}
