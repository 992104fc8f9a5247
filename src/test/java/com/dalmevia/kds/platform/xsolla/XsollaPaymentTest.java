package com.dalmevia.kds.platform.xsolla;

import static com.dalmevia.kds.UnityJobs.PLAYER;
import static com.dalmevia.kds.UnityJobs.assertCatalogProducts;
import static com.dalmevia.kds.UnityJobs.assertRepaired;
import static com.dalmevia.kds.UnityJobs.awaitJson;
import static com.dalmevia.kds.UnityJobs.awaitOrder;
import static com.dalmevia.kds.UnityJobs.awaitServerState;
import static com.dalmevia.kds.UnityJobs.login;
import static com.dalmevia.kds.UnityJobs.serverState;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.dalmevia.kds.UnityJobs;
import com.dalmevia.kds.core.payment.FFOrder;
import com.dalmevia.kds.core.payment.FFProduct;
import com.dalmevia.kds.platform.MainActivity;
import com.dalmevia.kds.platform.gpiap.core.Constant;
import com.dalmevia.kds.platform.gpiap.db.OperateDatabaseXsolla;
import com.dalmevia.kds.platform.xsolla.core.XsollaManager;
import com.dalmevia.kds.platform.xsolla.core.XsollaPayHelper;
import com.dalmevia.kds.unity.CpsUnityBridge;
import com.sun.net.httpserver.HttpServer;
import com.xsolla.android.payments.ui.PayStationActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Timer;

/** The .ru build (Xsolla): products, pay (unpaid, paid) and the timer's repair. */
@RunWith(RobolectricTestRunner.class)
public class XsollaPaymentTest {
    private static final String RU = "com.ddup.zombiewaves.zw.ru";
    private final CpsUnityBridge bridge = CpsUnityBridge.getInstance();
    @Rule
    public final UnityJobs unity = new UnityJobs();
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
        // The app is installed under the .ru name too, as that build is.
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        PackageInfo ru = new PackageInfo();
        ru.packageName = RU;
        ru.applicationInfo = new ApplicationInfo(pm.getApplicationInfo(RuntimeEnvironment.getApplication().getPackageName(), PackageManager.GET_META_DATA));
        ru.applicationInfo.packageName = RU;
        shadowOf(pm).installPackage(ru);
        activity = Robolectric.buildActivity(RuActivity.class).setup().get();
        JSONObject cps = unity.cps().put("offlineEnable", true);
        JSONObject config = new JSONObject().put("Cps", cps).put("Xsolla", new JSONObject().put("appId", "123456"));
        UnityJobs.init(activity, config);
        awaitJson("PassportInitCallback");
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
    }

    @Test
    public void productsAnswerTheXsollaCatalog() throws Exception {
        assertCatalogProducts("99.00 RUB", 199.0);
    }

    @Test
    public void unpaidPayGives52002AndPollsTheOrderUntilItGivesUp() throws Exception {
        login();
        bridge.enterGame(PLAYER);
        bridge.pay("{\"productId\":\"gems_100\",\"payload\":\"chest-1\"}");
        Robolectric.buildActivity(PayStationActivity.class, awaitPayStation()).setup();
        assertEquals(52002, awaitJson("PaymentCallback").getJSONObject("result").getInt("code"));
        String orderId = XsollaPayHelper.currentOrderId;

        // The status is polled while the server answers pending; after the last poll the order goes.
        JSONObject gaveUp = null;
        for (int i = 0; i < 400 && gaveUp == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(10);
            gaveUp = UnityJobs.biReport("cps_code", "52002");
        }
        assertNotNull("the status poll never gave up", gaveUp);
        assertEquals(orderId, gaveUp.getString("cps_orderid"));
        assertEquals("xsolla", gaveUp.getString("cps_channel"));
        assertEquals(-1L, OperateDatabaseXsolla.getInstance().getTimestampForOrderId(orderId));
        assertEquals("pending", serverState(XsollaPayHelper::verifyOrderRequest, orderId));
    }

    @Test
    public void paidPayGivesPurchasedAndPaymentWithTheOrder() throws Exception {
        login();
        bridge.enterGame(PLAYER);
        // A player buys after the repair timer's first pass (1 s after enterGame), not during it.
        Thread.sleep(1500);
        bridge.pay("{\"productId\":\"gems_550\",\"payload\":\"chest-5\"}");
        Intent payStation = awaitPayStation();
        // The player pays: Xsolla tells the server, and the pay station answers a DONE invoice.
        unity.server.payment.markPaid(XsollaPayHelper.currentOrderId, "7001");
        PayStationActivity.payNext(7001);
        Robolectric.buildActivity(PayStationActivity.class, payStation).setup();

        String orderId = awaitJson("PurchasedCallback").getString("orderId");
        JSONObject payment = awaitJson("PaymentCallback");
        assertEquals(0, payment.getInt("type"));
        assertEquals(0, payment.getJSONObject("result").getInt("code"));
        JSONObject order = payment.getJSONObject("result").getJSONObject("order");
        assertEquals(orderId, order.getString("orderId"));
        assertEquals("chest-5", order.getString("payload"));
        assertEquals("xsolla", order.getString("channel"));
        awaitServerState(XsollaPayHelper::verifyOrderRequest, orderId, "consumed");
    }

    @Test
    public void paymentTheStatusPollFindsIsDeliveredOnceAndConsumed() throws Exception {
        login();
        bridge.enterGame(PLAYER);
        // A player buys after the repair timer's first pass (1 s after enterGame), not during it.
        Thread.sleep(1500);
        bridge.pay("{\"productId\":\"starter_pack\",\"payload\":\"chest-2\"}");
        Robolectric.buildActivity(PayStationActivity.class, awaitPayStation()).setup();
        assertEquals(52002, awaitJson("PaymentCallback").getJSONObject("result").getInt("code"));
        // The server learns the order was paid after the pay station closed; the status poll finds it.
        String orderId = XsollaPayHelper.currentOrderId;
        unity.server.payment.markPaid(orderId, "7003");
        for (int i = 0; i < 20 && UnityJobs.messages("PaymentCallback").isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(10);
        }
        JSONObject payment = awaitJson("PaymentCallback");
        assertEquals(0, payment.getInt("type"));
        assertEquals(orderId, payment.getJSONObject("result").getJSONObject("order").getString("orderId"));
        // Consumed and its row gone, the repair timer has nothing left to deliver again.
        awaitServerState(XsollaPayHelper::verifyOrderRequest, orderId, "consumed");
        UnityJobs.awaitNoRow(() -> OperateDatabaseXsolla.getInstance().getTimestampForOrderId(orderId));
        assertTrue(UnityJobs.messages("PaymentCallback").isEmpty());
    }

    @Test
    public void payOfAnItemTheCatalogLacksOpensNoPayStation() throws Exception {
        login();
        bridge.enterGame(PLAYER);
        bridge.pay("{\"productId\":\"rocket_launcher_z\",\"payload\":\"chest-3\"}");
        for (int i = 0; i < 500 && UnityJobs.biReport("cps_state", "billingclient") == null; i++) {
            UnityJobs.idle();
            Thread.sleep(20);
        }
        String unsold = UnityJobs.biReport("cps_state", "billingclient").getString("cps_orderid");
        // No token, so no pay station: the next pay opens one, for its own order.
        bridge.pay("{\"productId\":\"gems_100\",\"payload\":\"chest-4\"}");
        awaitPayStation();
        assertNotEquals(unsold, XsollaPayHelper.currentOrderId);
    }

    @Test
    public void orderWithoutOrderInfoEndsThePaymentAndTheNextPayRuns() throws Exception {
        login();
        bridge.enterGame(PLAYER);
        // A player buys after the repair timer's first pass (1 s after enterGame), not during it.
        Thread.sleep(1500);
        // A payment server that creates the order but sends no order info (payParam) with it.
        HttpServer server = UnityJobs.answering("{\"code\":0,\"msg\":\"success\",\"data\":{\"orderId\":\"XS1\"}}");
        Constant.paymentOrderUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        try {
            bridge.pay("{\"productId\":\"gems_100\",\"payload\":\"chest-7\"}");
            assertEquals(50001, awaitJson("PaymentCallback").getJSONObject("result").getInt("code"));
            bridge.pay("{\"productId\":\"gems_100\",\"payload\":\"chest-8\"}");
            assertEquals(50001, awaitJson("PaymentCallback").getJSONObject("result").getInt("code"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void paidOrderIsSettledByItsOwnIdWithItsOwnTransaction() throws Exception {
        login();
        FFOrder older = serverOrder("gems_100");
        FFOrder newer = serverOrder("gems_100");
        OperateDatabaseXsolla db = OperateDatabaseXsolla.getInstance();
        db.insertOrder(older);
        try (SQLiteDatabase orders = RuntimeEnvironment.getApplication().openOrCreateDatabase("orders.db", Context.MODE_PRIVATE, null)) {
            ContentValues earlier = new ContentValues();
            earlier.put("_time_stamp", System.currentTimeMillis() / 1000 - 60);
            orders.update("orders", earlier, "order_id=?", new String[]{older.getOrderId()});
        }
        db.insertOrder(newer);

        older.setTransactionId("7004");
        assertEquals(1, db.updateOrder(older));
        assertEquals("7004", db.queryOrder(older).getTransactionId());
        assertNull(db.queryOrder(newer));
    }

    @Test
    public void storedPaidOrderIsRepairedByTheTimer() throws Exception {
        login();
        FFOrder order = serverOrder("gems_100");
        unity.server.payment.markPaid(order.getOrderId(), "7002");
        OperateDatabaseXsolla.getInstance().insertOrder(order);

        bridge.enterGame(PLAYER);
        assertRepaired(XsollaPayHelper::verifyOrderRequest, order.getOrderId());
    }

    /** An Xsolla order the server created for the logged-in user, stored for player p1. */
    private FFOrder serverOrder(String productId) throws Exception {
        FFProduct product = new FFProduct();
        product.setProductId(productId);
        product.setCurrency("RUB");
        FFOrder[] created = new FFOrder[1];
        XsollaPayHelper.createOrderRequest(product, (code, msg, order) -> created[0] = order);
        return awaitOrder(created);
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
}
