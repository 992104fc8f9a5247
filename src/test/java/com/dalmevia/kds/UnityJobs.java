package com.dalmevia.kds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.dalmevia.kds.core.payment.FFOrder;
import com.dalmevia.kds.unity.CpsUnityBridge;
import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.rules.ExternalResource;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.LongSupplier;

import server.PlatformServer;

/**
 * What the job tests share: the server replacement, started with no Unity messages before each
 * test and stopped after it (use as a @Rule), the init as Unity calls it, and waits on Unity's messages.
 */
public class UnityJobs extends ExternalResource {
    public static final String PLAYER = "{\"playerId\":\"p1\",\"serverId\":\"s1\",\"playerName\":\"Ann\"}";
    public PlatformServer server;

    @Override
    protected void before() throws Throwable {
        server = PlatformServer.start();
        UnityPlayer.messages.clear();
    }

    @Override
    protected void after() {
        server.stop();
    }

    /** The Cps section of the init JSON, pointed at the server. */
    public JSONObject cps() throws Exception {
        return new JSONObject().put("gameId", "1001").put("env", 0)
                .put("passportUrl", server.baseUrl()).put("paymentUrl", server.baseUrl());
    }

    /** Inits the SDK with this JSON, as Unity does, and runs the main looper. */
    public static void init(Activity activity, JSONObject config) {
        CpsUnityBridge.getInstance().initNativeSDK(activity, config.toString());
        idle();
    }

    /** A started loopback server that answers every request with this body (stop it after use). */
    public static HttpServer answering(byte[] body) throws Exception {
        HttpServer other = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        other.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        other.start();
        return other;
    }

    public static HttpServer answering(String body) throws Exception {
        return answering(body.getBytes(StandardCharsets.UTF_8));
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The messages Unity got to method so far, oldest first. */
    public static List<String[]> messages(String method) {
        List<String[]> found = new ArrayList<>();
        synchronized (UnityPlayer.messages) {
            for (String[] message : UnityPlayer.messages) {
                if (message[1].equals(method)) {
                    found.add(message);
                }
            }
        }
        return found;
    }

    /** The last message Unity got to method, or null. */
    public static String[] last(String method) {
        List<String[]> found = messages(method);
        return found.isEmpty() ? null : found.get(found.size() - 1);
    }

    /** A host's turn while waiting: runs the main looper, and what else the test hosts. */
    public interface Step {
        void run() throws Exception;
    }

    /** Runs the main looper until Unity gets this callback; the message is taken off the list, its payload given. */
    public static String await(String callback) throws Exception {
        return await(callback, UnityJobs::idle);
    }

    public static String await(String callback, Step step) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            step.run();
            List<String[]> found = messages(callback);
            if (!found.isEmpty()) {
                UnityPlayer.messages.remove(found.get(0));
                return found.get(0)[2];
            }
            Thread.sleep(20);
        }
        throw new AssertionError("Unity got no " + callback);
    }

    public static JSONObject awaitJson(String callback) throws Exception {
        return new JSONObject(await(callback));
    }

    /** Asks for two catalog products and one no catalog sells: the two come back, with the catalog's price and amount. */
    public static void assertCatalogProducts(String firstPrice, double secondAmount) throws Exception {
        CpsUnityBridge.getInstance().localizedProducts("[\"gems_100\",\"starter_pack\",\"not_sold\"]");
        JSONObject answer = awaitJson("ProductsCallback");
        assertEquals(0, answer.getInt("code"));
        JSONArray products = answer.getJSONArray("products");
        assertEquals(2, products.length());
        assertEquals("gems_100", products.getJSONObject(0).getString("productId"));
        assertEquals(firstPrice, products.getJSONObject(0).getString("price"));
        assertEquals(secondAmount, products.getJSONObject(1).getDouble("amount"), 0.001);
    }

    /** The first payment BI report Unity got whose key has this value, or null. */
    public static JSONObject biReport(String key, String value) throws Exception {
        for (String[] message : messages("BireportCallback")) {
            JSONObject report = new JSONObject(message[2]);
            if (report.optString(key).equals(value)) {
                return report;
            }
        }
        return null;
    }

    /** A guest login, as Unity calls it, that must answer code 0 and a user. */
    public static void login() throws Exception {
        CpsUnityBridge.getInstance().login(1);
        assertEquals(0, awaitJson("PassportCallback").getJSONObject("result").getInt("code"));
        assertFalse(CpsUnityBridge.getInstance().getCurrentUserId().isEmpty());
    }

    /** Waits for the order a createOrderRequest hands to created[0]; it is stored for player p1. */
    public static FFOrder awaitOrder(FFOrder[] created) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (created[0] == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        created[0].setPlayerId("p1");
        return created[0];
    }

    /** The order's state on the payment server, asked through the SDK's own status request. */
    public static String serverState(Function<FFOrder, String> verifyOrderRequest, String orderId) throws Exception {
        FFOrder order = new FFOrder();
        order.setUserId(CpsUnityBridge.getInstance().getCurrentUserId());
        order.setOrderId(orderId);
        return new JSONObject(verifyOrderRequest.apply(order)).getString("data");
    }

    /** Waits until the order's local row is gone: its stored timestamp reads -1. */
    public static void awaitNoRow(LongSupplier timestamp) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (timestamp.getAsLong() != -1L && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals(-1L, timestamp.getAsLong());
    }

    /** Unity gets the stored order as a successful repair (PaymentCallback type 1), and the server consumes it. */
    public static void assertRepaired(Function<FFOrder, String> verifyOrderRequest, String orderId) throws Exception {
        JSONObject repair = awaitJson("PaymentCallback");
        assertEquals(1, repair.getInt("type"));
        assertEquals(0, repair.getJSONObject("result").getInt("code"));
        assertEquals(orderId, repair.getJSONObject("result").getJSONObject("order").getString("orderId"));
        awaitServerState(verifyOrderRequest, orderId, "consumed");
    }

    public static void awaitServerState(Function<FFOrder, String> verifyOrderRequest, String orderId, String state) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!serverState(verifyOrderRequest, orderId).equals(state) && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(50);
        }
        assertEquals(state, serverState(verifyOrderRequest, orderId));
    }
}
