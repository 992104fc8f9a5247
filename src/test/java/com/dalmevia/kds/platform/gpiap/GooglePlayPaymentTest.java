package com.dalmevia.kds.platform.gpiap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.dalmevia.kds.core.payment.FFOrder;
import com.dalmevia.kds.core.payment.FFProduct;
import com.dalmevia.kds.platform.MainActivity;
import com.dalmevia.kds.platform.gpiap.core.PayHelper;
import com.dalmevia.kds.platform.gpiap.db.OperateDatabase;
import com.dalmevia.kds.unity.CpsUnityBridge;
import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.PlatformServer;

/** Jobs 9-11 on Google Play: products, pay (unpaid, paid) and the repair of stored orders. */
@RunWith(RobolectricTestRunner.class)
public class GooglePlayPaymentTest {
    private static final String PLAYER = "{\"playerId\":\"p1\",\"serverId\":\"s1\",\"playerName\":\"Ann\"}";
    private final CpsUnityBridge bridge = CpsUnityBridge.getInstance();
    private PlatformServer server;

    @Before
    public void setUp() throws Exception {
        server = PlatformServer.start();
        UnityPlayer.messages.clear();
        JSONObject cps = new JSONObject().put("gameId", "1001").put("env", 0).put("offlineEnable", true)
                .put("passportUrl", server.baseUrl()).put("paymentUrl", server.baseUrl());
        bridge.initNativeSDK(Robolectric.buildActivity(MainActivity.class).setup().get(), new JSONObject().put("Cps", cps).toString());
        await("PassportInitCallback");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void productsAnswerTheCatalogAndAnEmptyListGives52001() throws Exception {
        bridge.localizedProducts("[\"gems_100\",\"starter_pack\",\"not_sold\"]");
        JSONObject answer = await("ProductsCallback");
        assertEquals(0, answer.getInt("code"));
        JSONArray products = answer.getJSONArray("products");
        assertEquals(2, products.length());
        assertEquals("gems_100", products.getJSONObject(0).getString("productId"));
        assertEquals("$0.99", products.getJSONObject(0).getString("price"));
        assertEquals(1.99, products.getJSONObject(1).getDouble("amount"), 0.001);

        bridge.localizedProducts("[]");
        assertEquals(52001, await("ProductsCallback").getInt("code"));
    }

    @Test
    public void payWithoutAPlayerGives21001() throws Exception {
        login();
        bridge.enterGame("{\"serverId\":\"s1\"}");
        bridge.pay("{\"productId\":\"gems_100\"}");
        assertEquals(21001, await("PaymentCallback").getJSONObject("result").getInt("code"));
    }

    @Test
    public void unpaidPayGives52002AndRemovesTheLocalOrder() throws Exception {
        login();
        bridge.enterGame(PLAYER);
        bridge.pay("{\"productId\":\"gems_100\",\"payload\":\"chest-1\"}");
        assertEquals(52002, await("PaymentCallback").getJSONObject("result").getInt("code"));

        String orderId = launchedOrderId();
        assertEquals(-1L, OperateDatabase.getInstance().getTimestampForOrderId(orderId));
        assertEquals("pending", serverState(orderId));
    }

    @Test
    public void paidPayIsVerifiedAndConsumed() throws Exception {
        login();
        bridge.enterGame(PLAYER);
        BillingClient.payNextFlow();
        bridge.pay("{\"productId\":\"gems_550\",\"payload\":\"chest-5\"}");

        String orderId = await("PurchasedCallback").getString("orderId");
        JSONObject payment = await("PaymentCallback");
        assertEquals(0, payment.getInt("type"));
        JSONObject result = payment.getJSONObject("result");
        assertEquals(0, result.getInt("code"));
        JSONObject order = result.getJSONObject("order");
        assertEquals(orderId, order.getString("orderId"));
        assertEquals("chest-5", order.getString("payload"));
        assertTrue(order.getString("transactionId").startsWith("GPA."));
        awaitServerState(orderId, "consumed");
    }

    @Test
    public void storedPaidOrderIsRepairedAfterEnterGame() throws Exception {
        login();
        // The server verified the order but its answer never reached the game.
        FFOrder order = serverOrder("gems_100");
        server.payment.markPaid(order.getOrderId(), "GPA.1111-2222-3333-44444");
        storePaidOrder(order, 0);

        bridge.enterGame(PLAYER);
        JSONObject repair = await("PaymentCallback");
        assertEquals(1, repair.getInt("type"));
        assertEquals(0, repair.getJSONObject("result").getInt("code"));
        assertEquals(order.getOrderId(), repair.getJSONObject("result").getJSONObject("order").getString("orderId"));
        awaitServerState(order.getOrderId(), "consumed");
    }

    @Test
    public void storedOrderOlderThanSevenDaysIsDeleted() throws Exception {
        login();
        FFOrder order = serverOrder("gems_100");
        storePaidOrder(order, 8 * 24 * 3600);

        bridge.enterGame(PLAYER);
        long end = System.currentTimeMillis() + 10000;
        while (OperateDatabase.getInstance().getTimestampForOrderId(order.getOrderId()) != -1L && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals(-1L, OperateDatabase.getInstance().getTimestampForOrderId(order.getOrderId()));
        assertNull(find("PaymentCallback"));
        assertEquals("pending", serverState(order.getOrderId()));
    }

    private void login() throws Exception {
        bridge.login(1);
        assertEquals(0, await("PassportCallback").getJSONObject("result").getInt("code"));
        assertFalse(bridge.getCurrentUserId().isEmpty());
    }

    /** An order the server created for the logged-in user and player p1. */
    private FFOrder serverOrder(String productId) throws Exception {
        FFProduct product = new FFProduct();
        product.setProductId(productId);
        product.setRealProductId(productId);
        product.setCurrency("USD");
        product.setAmount(0.99f);
        FFOrder[] created = new FFOrder[1];
        PayHelper.createOrderRequest(product, (code, msg, order) -> created[0] = order);
        long end = System.currentTimeMillis() + 10000;
        while (created[0] == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        created[0].setPlayerId("p1");
        return created[0];
    }

    /** The local row of a paid order, as left when the game stopped before the order was settled. */
    private void storePaidOrder(FFOrder order, long ageSeconds) {
        assertTrue(OperateDatabase.getInstance().insertOrder(order) > 0);
        Context app = RuntimeEnvironment.getApplication();
        try (SQLiteDatabase db = app.openOrCreateDatabase("orders.db", Context.MODE_PRIVATE, null)) {
            ContentValues paid = new ContentValues();
            paid.put("_state", 1);
            paid.put("_time_stamp", System.currentTimeMillis() / 1000 - ageSeconds);
            db.update("orders", paid, "order_id=?", new String[]{order.getOrderId()});
        }
    }

    /** The order the last billing flow was launched for, from its BI report. */
    private String launchedOrderId() throws Exception {
        synchronized (UnityPlayer.messages) {
            for (String[] message : UnityPlayer.messages) {
                if (message[1].equals("BireportCallback")) {
                    JSONObject report = new JSONObject(message[2]);
                    if (report.optString("cps_state").equals("billingclient")) {
                        return report.getString("cps_orderid");
                    }
                }
            }
        }
        throw new AssertionError("no billing flow launched");
    }

    /** The order's state on the payment server, asked through the SDK's own status request. */
    private String serverState(String orderId) throws Exception {
        FFOrder order = new FFOrder();
        order.setUserId(bridge.getCurrentUserId());
        order.setOrderId(orderId);
        return new JSONObject(PayHelper.verifyOrderRequest(order)).getString("data");
    }

    private void awaitServerState(String orderId, String state) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!serverState(orderId).equals(state) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals(state, serverState(orderId));
    }

    /** Runs the main looper until Unity gets this callback; the message is taken off the list. */
    private JSONObject await(String callback) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            String[] message = find(callback);
            if (message != null) {
                UnityPlayer.messages.remove(message);
                return new JSONObject(message[2]);
            }
            Thread.sleep(20);
        }
        throw new AssertionError("Unity got no " + callback);
    }

    private static String[] find(String callback) {
        synchronized (UnityPlayer.messages) {
            for (String[] message : UnityPlayer.messages) {
                if (message[1].equals(callback)) {
                    return message;
                }
            }
        }
        return null;
    }
}
