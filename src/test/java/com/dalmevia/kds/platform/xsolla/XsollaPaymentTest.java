package com.dalmevia.kds.platform.xsolla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.dalmevia.kds.core.payment.FFOrder;
import com.dalmevia.kds.core.payment.FFProduct;
import com.dalmevia.kds.platform.MainActivity;
import com.dalmevia.kds.platform.gpiap.db.OperateDatabaseXsolla;
import com.dalmevia.kds.platform.xsolla.core.XsollaManager;
import com.dalmevia.kds.platform.xsolla.core.XsollaPayHelper;
import com.dalmevia.kds.unity.CpsUnityBridge;
import com.unity3d.player.UnityPlayer;
import com.xsolla.android.payments.ui.PayStationActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Timer;

import server.PlatformServer;

/** Jobs 9-11 in the .ru build (Xsolla): products, pay (unpaid, paid) and the timer's repair. */
@RunWith(RobolectricTestRunner.class)
public class XsollaPaymentTest {
    private static final String RU = "com.ddup.zombiewaves.zw.ru";
    private static final String PLAYER = "{\"playerId\":\"p1\",\"serverId\":\"s1\",\"playerName\":\"Ann\"}";
    private final CpsUnityBridge bridge = CpsUnityBridge.getInstance();
    private PlatformServer server;
    private RuActivity activity;

    /** The game's activity as the .ru build runs it: under the package name CpsSdk checks. */
    public static class RuActivity extends MainActivity {
        @Override
        public String getPackageName() {
            return RU;
        }
    }

    @Before
    public void setUp() throws Exception {
        server = PlatformServer.start();
        UnityPlayer.messages.clear();
        // The app is installed under the .ru name too, as that build is.
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        PackageInfo ru = new PackageInfo();
        ru.packageName = RU;
        ru.applicationInfo = new ApplicationInfo(pm.getApplicationInfo(RuntimeEnvironment.getApplication().getPackageName(), PackageManager.GET_META_DATA));
        ru.applicationInfo.packageName = RU;
        shadowOf(pm).installPackage(ru);
        activity = Robolectric.buildActivity(RuActivity.class).setup().get();
        JSONObject cps = new JSONObject().put("gameId", "1001").put("env", 0).put("offlineEnable", true)
                .put("passportUrl", server.baseUrl()).put("paymentUrl", server.baseUrl());
        JSONObject config = new JSONObject().put("Cps", cps).put("Xsolla", new JSONObject().put("appId", "123456"));
        bridge.initNativeSDK(activity, config.toString());
        await("PassportInitCallback");
    }

    /** Robolectric keeps XsollaManager across tests; each test starts as a fresh app, without its timer. */
    @After
    public void tearDown() throws Exception {
        Field timer = XsollaManager.class.getDeclaredField("mTimer");
        timer.setAccessible(true);
        if (timer.get(XsollaManager.getInstance()) != null) {
            ((Timer) timer.get(XsollaManager.getInstance())).cancel();
        }
        Field instance = XsollaManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        server.stop();
    }

    @Test
    public void productsAnswerTheXsollaCatalog() throws Exception {
        bridge.localizedProducts("[\"gems_100\",\"starter_pack\",\"not_sold\"]");
        JSONObject answer = await("ProductsCallback");
        assertEquals(0, answer.getInt("code"));
        JSONArray products = answer.getJSONArray("products");
        assertEquals(2, products.length());
        assertEquals("gems_100", products.getJSONObject(0).getString("productId"));
        assertEquals("99.00 RUB", products.getJSONObject(0).getString("price"));
        assertEquals(199.0, products.getJSONObject(1).getDouble("amount"), 0.001);
    }

    @Test
    public void unpaidPayGives52002AndPollsTheOrderUntilItGivesUp() throws Exception {
        login();
        bridge.enterGame(PLAYER);
        bridge.pay("{\"productId\":\"gems_100\",\"payload\":\"chest-1\"}");
        Robolectric.buildActivity(PayStationActivity.class, awaitPayStation()).setup();
        assertEquals(52002, await("PaymentCallback").getJSONObject("result").getInt("code"));
        String orderId = XsollaPayHelper.currentOrderId;

        // The status is polled while the server answers pending; after the last poll the order goes.
        JSONObject gaveUp = null;
        for (int i = 0; i < 400 && gaveUp == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(10);
            gaveUp = report("52002");
        }
        assertNotNull("the status poll never gave up", gaveUp);
        assertEquals(orderId, gaveUp.getString("cps_orderid"));
        assertEquals("xsolla", gaveUp.getString("cps_channel"));
        assertEquals(-1L, OperateDatabaseXsolla.getInstance().getTimestampForOrderId(orderId));
        assertEquals("pending", serverState(orderId));
    }

    @Test
    public void paidPayGivesPurchasedAndPaymentWithTheOrder() throws Exception {
        login();
        bridge.enterGame(PLAYER);
        bridge.pay("{\"productId\":\"gems_550\",\"payload\":\"chest-5\"}");
        Intent payStation = awaitPayStation();
        // The player pays: Xsolla tells the server, and the pay station answers a DONE invoice.
        server.payment.markPaid(XsollaPayHelper.currentOrderId, "7001");
        PayStationActivity.payNext(7001);
        Robolectric.buildActivity(PayStationActivity.class, payStation).setup();

        String orderId = await("PurchasedCallback").getString("orderId");
        JSONObject payment = await("PaymentCallback");
        assertEquals(0, payment.getInt("type"));
        assertEquals(0, payment.getJSONObject("result").getInt("code"));
        JSONObject order = payment.getJSONObject("result").getJSONObject("order");
        assertEquals(orderId, order.getString("orderId"));
        assertEquals("chest-5", order.getString("payload"));
        assertEquals("xsolla", order.getString("channel"));
        awaitServerState(orderId, "consumed");
    }

    @Test
    public void storedPaidOrderIsRepairedByTheTimer() throws Exception {
        login();
        FFOrder order = serverOrder("gems_100");
        server.payment.markPaid(order.getOrderId(), "7002");
        OperateDatabaseXsolla.getInstance().insertOrder(order);

        bridge.enterGame(PLAYER);
        JSONObject repair = await("PaymentCallback");
        assertEquals(1, repair.getInt("type"));
        assertEquals(0, repair.getJSONObject("result").getInt("code"));
        assertEquals(order.getOrderId(), repair.getJSONObject("result").getJSONObject("order").getString("orderId"));
        awaitServerState(order.getOrderId(), "consumed");
    }

    private void login() throws Exception {
        bridge.login(1);
        assertEquals(0, await("PassportCallback").getJSONObject("result").getInt("code"));
        assertFalse(bridge.getCurrentUserId().isEmpty());
    }

    /** An Xsolla order the server created for the logged-in user, stored for player p1. */
    private FFOrder serverOrder(String productId) throws Exception {
        FFProduct product = new FFProduct();
        product.setProductId(productId);
        product.setCurrency("RUB");
        FFOrder[] created = new FFOrder[1];
        XsollaPayHelper.createOrderRequest(product, (code, msg, order) -> created[0] = order);
        long end = System.currentTimeMillis() + 10000;
        while (created[0] == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        created[0].setPlayerId("p1");
        return created[0];
    }

    /** Runs the main looper until the SDK has started the pay station; its intent. */
    private Intent awaitPayStation() throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(activity).getNextStartedActivity();
            // Other starts (the push init's permission request) are passed over.
            if (started != null && started.getComponent() != null
                    && started.getComponent().getClassName().equals(PayStationActivity.class.getName())) {
                return started;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no pay station started");
    }

    private String serverState(String orderId) throws Exception {
        FFOrder order = new FFOrder();
        order.setUserId(bridge.getCurrentUserId());
        order.setOrderId(orderId);
        return new JSONObject(XsollaPayHelper.verifyOrderRequest(order)).getString("data");
    }

    private void awaitServerState(String orderId, String state) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!serverState(orderId).equals(state) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals(state, serverState(orderId));
    }

    /** The payment BI report with this code, if Unity got one. */
    private static JSONObject report(String code) throws Exception {
        synchronized (UnityPlayer.messages) {
            for (String[] message : UnityPlayer.messages) {
                if (message[1].equals("BireportCallback") && new JSONObject(message[2]).optString("cps_code").equals(code)) {
                    return new JSONObject(message[2]);
                }
            }
        }
        return null;
    }

    /** Runs the main looper until Unity gets this callback; the message is taken off the list. */
    private JSONObject await(String callback) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            synchronized (UnityPlayer.messages) {
                for (String[] message : UnityPlayer.messages) {
                    if (message[1].equals(callback)) {
                        UnityPlayer.messages.remove(message);
                        return new JSONObject(message[2]);
                    }
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("Unity got no " + callback);
    }
}
