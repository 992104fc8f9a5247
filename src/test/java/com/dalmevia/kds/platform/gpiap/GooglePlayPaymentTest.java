/*
 * Drives the Google Play payment path end to end through CpsUnityBridge under Robolectric, against
 * the platform server held by the UnityJobs rule. In setUp each test builds MainActivity,
 * initializes the SDK with offline mode on and waits for PassportInitCallback before making any
 * bridge call. The calls then run in order: login, then enterGame with a player, then pay. Results
 * are read from three places: the Unity callbacks, the local orders database through
 * OperateDatabase, and the server's order state fetched with PayHelper.verifyOrderRequest. The
 * repair tests write rows into orders.db directly, to act as orders left behind by a game that
 * stopped early.
 */
package com.dalmevia.kds.platform.gpiap;

import static com.dalmevia.kds.UnityJobs.PLAYER;
import static com.dalmevia.kds.UnityJobs.assertCatalogProducts;
import static com.dalmevia.kds.UnityJobs.assertRepaired;
import static com.dalmevia.kds.UnityJobs.awaitJson;
import static com.dalmevia.kds.UnityJobs.awaitOrder;
import static com.dalmevia.kds.UnityJobs.awaitServerState;
import static com.dalmevia.kds.UnityJobs.login;
import static com.dalmevia.kds.UnityJobs.serverState;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.android.billingclient.api.BillingClient;
import com.dalmevia.kds.UnityJobs;
import com.dalmevia.kds.core.payment.FFOrder;
import com.dalmevia.kds.core.payment.FFProduct;
import com.dalmevia.kds.platform.MainActivity;
import com.dalmevia.kds.platform.gpiap.core.PayHelper;
import com.dalmevia.kds.platform.gpiap.db.OperateDatabase;
import com.dalmevia.kds.unity.CpsUnityBridge;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Google Play: products, pay (unpaid, paid) and the repair of stored orders. */
@RunWith(RobolectricTestRunner.class)
public class GooglePlayPaymentTest {
    /**
     * One bridge instance serves every test; setUp initializes it again rather than creating a new
     * one.
     */
    private final CpsUnityBridge bridge = CpsUnityBridge.getInstance();
    @Rule
    public final UnityJobs unity = new UnityJobs();

    @Before
    public void setUp() throws Exception {
        // Offline mode is on for every test here except the own-server test, which initializes a
        // second time with it off.
        JSONObject cps = unity.cps().put("offlineEnable", true);
        UnityJobs.init(Robolectric.buildActivity(MainActivity.class).setup().get(), new JSONObject().put("Cps", cps));
        // Waiting for passport init first keeps the test's first bridge call from running during
        // the SDK's setup.
        awaitJson("PassportInitCallback");
    }

    @Test
    public void productsAnswerTheCatalogAndAnEmptyListGives52001() throws Exception {
        assertCatalogProducts("$0.99", 1.99);

        // An empty product list is still answered, but with code 52001 and no products.
        bridge.localizedProducts("[]");
        assertEquals(52001, awaitJson("ProductsCallback").getInt("code"));
    }

    @Test
    public void payWithoutAPlayerGives21001() throws Exception {
        login();
        // The enterGame payload has a server id and no player, so the pay that follows is refused
        // with 21001.
        bridge.enterGame("{\"serverId\":\"s1\"}");
        bridge.pay("{\"productId\":\"gems_100\"}");
        assertEquals(21001, awaitJson("PaymentCallback").getJSONObject("result").getInt("code"));
    }

    @Test
    public void payWithAnAmountThatIsNoNumberStillRunsTheFlow() throws Exception {
        login();
        bridge.enterGame(PLAYER);
        // The amount is a string that is not a number; the flow still reaches billing and ends as
        // an unpaid purchase (52002) instead of failing while parsing.
        bridge.pay("{\"productId\":\"gems_100\",\"amount\":\"free\"}");
        assertEquals(52002, awaitJson("PaymentCallback").getJSONObject("result").getInt("code"));
    }

    @Test
    public void unpaidPayGives52002AndRemovesTheLocalOrder() throws Exception {
        login();
        bridge.enterGame(PLAYER);
        // No BillingClient.payNextFlow call comes before this pay (paidPay makes one), so the
        // billing flow ends without a purchase.
        bridge.pay("{\"productId\":\"gems_100\",\"payload\":\"chest-1\"}");
        assertEquals(52002, awaitJson("PaymentCallback").getJSONObject("result").getInt("code"));

        // The callback carries no order id, so the id is taken from the BI report sent when
        // billing launched.
        String orderId = launchedOrderId();
        // -1 means there is no row, so an unpaid purchase leaves nothing for the repair to pick
        // up.
        assertEquals(-1L, OperateDatabase.getInstance().getTimestampForOrderId(orderId));
        // The server still has the order as pending, so it was never consumed.
        assertEquals("pending", serverState(PayHelper::verifyOrderRequest, orderId));
    }

    @Test
    public void paidPayIsVerifiedAndConsumed() throws Exception {
        String orderId = paidPay("{\"productId\":\"gems_550\",\"payload\":\"chest-5\"}");
        JSONObject payment = awaitJson("PaymentCallback");
        assertEquals(0, payment.getInt("type"));
        JSONObject result = payment.getJSONObject("result");
        assertEquals(0, result.getInt("code"));
        JSONObject order = result.getJSONObject("order");
        assertEquals(orderId, order.getString("orderId"));
        assertEquals("chest-5", order.getString("payload"));
        // The transaction id comes from the purchase, so it has the GPA. prefix and is not a copy
        // of the order id.
        assertTrue(order.getString("transactionId").startsWith("GPA."));
        // Consumption finishes after the callback, so the server state is polled until it reads
        // consumed.
        awaitServerState(PayHelper::verifyOrderRequest, orderId, "consumed");
    }

    @Test
    public void paidPayOfAGameWithItsOwnServerIsDeliveredOnce() throws Exception {
        // The game's own server takes delivery of its orders, so the game runs with offlineEnable false.
        unity.server.payment.gameServer.gameIds.add("1001");
        // The game id is added before this second init so the server already knows it when the SDK
        // starts again; setUp's PassportInitCallback has already been read.
        UnityJobs.init(Robolectric.buildActivity(MainActivity.class).setup().get(), new JSONObject().put("Cps", unity.cps().put("offlineEnable", false)));
        awaitJson("PassportInitCallback");
        String orderId = paidPay("{\"productId\":\"gems_550\",\"payload\":\"chest-6\"}");
        JSONObject payment = awaitJson("PaymentCallback");
        assertEquals(0, payment.getInt("type"));
        assertEquals(0, payment.getJSONObject("result").getInt("code"));
        // The SDK polls until the order is consumed, then drops its row: no repair delivers it again.
        assertEquals("consumed", serverState(PayHelper::verifyOrderRequest, orderId));
        // The row is dropped only after the poll sees the order consumed, so the test waits for
        // the row to disappear.
        UnityJobs.awaitNoRow(() -> OperateDatabase.getInstance().getTimestampForOrderId(orderId));
        assertTrue(UnityJobs.messages("PaymentCallback").isEmpty());
    }

    @Test
    public void storedPaidOrderIsRepairedAfterEnterGame() throws Exception {
        login();
        // The server verified the order but its answer never reached the game.
        FFOrder order = serverOrder("gems_100");
        // The order is paid only on the server; storePaidOrder with age 0 writes a fresh local row
        // for it.
        unity.server.payment.markPaid(order.getOrderId(), "GPA.1111-2222-3333-44444");
        storePaidOrder(order, 0);

        // enterGame starts the repair, so the row and the server state must be in place before
        // this call.
        bridge.enterGame(PLAYER);
        assertRepaired(PayHelper::verifyOrderRequest, order.getOrderId());
    }

    @Test
    public void storedOrderOlderThanSevenDaysIsDeleted() throws Exception {
        login();
        FFOrder order = serverOrder("gems_100");
        // 8 * 24 * 3600 = 691200 seconds, which puts the row past the seven-day limit in the
        // test's name.
        storePaidOrder(order, 8 * 24 * 3600);

        bridge.enterGame(PLAYER);
        // The row is deleted without any PaymentCallback, and the server still reports pending, so
        // the order was never verified or consumed.
        UnityJobs.awaitNoRow(() -> OperateDatabase.getInstance().getTimestampForOrderId(order.getOrderId()));
        assertTrue(UnityJobs.messages("PaymentCallback").isEmpty());
        assertEquals("pending", serverState(PayHelper::verifyOrderRequest, order.getOrderId()));
    }

    /** A guest in the game pays for this product; the order id, once Unity got PurchasedCallback. */
    private String paidPay(String product) throws Exception {
        login();
        bridge.enterGame(PLAYER);
        // A player buys after the repair timer's first pass (1 s after enterGame), not during it.
        Thread.sleep(1500);
        // payNextFlow must come before pay, or the flow ends unpaid with 52002 as in the unpaid
        // test.
        BillingClient.payNextFlow();
        bridge.pay(product);
        return awaitJson("PurchasedCallback").getString("orderId");
    }

    /** An order the server created for the logged-in user and player p1. */
    private FFOrder serverOrder(String productId) throws Exception {
        FFProduct product = new FFProduct();
        product.setProductId(productId);
        product.setRealProductId(productId);
        product.setCurrency("USD");
        product.setAmount(0.99f);
        // The one-slot array lets the lambda store the order; awaitOrder waits until the callback
        // fills it.
        FFOrder[] created = new FFOrder[1];
        PayHelper.createOrderRequest(product, (code, msg, order) -> created[0] = order);
        return awaitOrder(created);
    }

    /** The local row of a paid order, as left when the game stopped before the order was settled. */
    private void storePaidOrder(FFOrder order, long ageSeconds) {
        // insertOrder must return a row id above zero before the row's state and timestamp are
        // overwritten below.
        assertTrue(OperateDatabase.getInstance().insertOrder(order) > 0);
        Context app = RuntimeEnvironment.getApplication();
        try (SQLiteDatabase db = app.openOrCreateDatabase("orders.db", Context.MODE_PRIVATE, null)) {
            ContentValues paid = new ContentValues();
            // The paid state is written straight into SQLite because OperateDatabase is used here
            // only for the insert.
            paid.put("_state", 1);
            // Timestamps are in Unix seconds: age 0 gives a fresh row, and 691200 gives a row
            // eight days old.
            paid.put("_time_stamp", System.currentTimeMillis() / 1000 - ageSeconds);
            db.update("orders", paid, "order_id=?", new String[]{order.getOrderId()});
        }
    }

    /** The order the last billing flow was launched for, from its BI report. */
    private String launchedOrderId() throws Exception {
        // A null report means no billing flow was launched, and the assert's message says so.
        JSONObject report = UnityJobs.biReport("cps_state", "billingclient");
        assertNotNull("no billing flow launched", report);
        return report.getString("cps_orderid");
    }
}
