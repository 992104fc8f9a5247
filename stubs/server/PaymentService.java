/*
 * Stand-in for the platform's payment server (Google Play and Xsolla orders), which can't be had
 * here. It creates orders, verifies Google Play receipts against the order they were bought for,
 * answers order status, consumes paid orders and hands out Xsolla pay station tokens. Orders live
 * in memory: pending -> verified (paid) -> consumed; a game with its own server (GameServer) has
 * each verified order taken by that server, so it is consumed at once.
 */
package server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static server.PlatformServer.text;

public class PaymentService {
    static final int OK = 0;
    /** Order creation without a user or product. */
    static final int BAD_REQUEST = 30001;
    /** Verify of an order that is already paid: the client asks for its status. */
    static final int ALREADY_VERIFIED = 30006;
    /** Consume of an order that is not paid. */
    static final int NOT_PAID = 30007;
    /** Verify of an unknown order or with a receipt not bought for it: the client drops the order. */
    static final int INVALID_ORDER = 30008;
    /** Status or consume of an unknown order. */
    static final int UNKNOWN_ORDER = 10002;

    static final String PENDING = "pending";
    static final String VERIFIED = "verified";
    static final String CONSUMED = "consumed";

    private static final class Order {
        String orderId;
        String appId;
        String userId;
        String channel;
        String productId;
        String payload;
        String currency;
        String amount = "0";
        String transactionId = "";
        String state = PENDING;
    }

    private final Map<String, Order> orders = new LinkedHashMap<>();
    public final GameServer gameServer = new GameServer();
    private long sequence;

    public void register(HttpServer server) {
        server.createContext("/payment/order/create", this::create);
        server.createContext("/payment/order/verify", this::verify);
        server.createContext("/payment/order/status", this::status);
        server.createContext("/payment/order/consume", this::consume);
        server.createContext("/payment/xsolla/token", this::payStationToken);
    }

    /** The user's paid orders (verified or consumed), oldest first, for the passport's history query. */
    public synchronized List<JsonObject> paidOrders(String userId) {
        List<JsonObject> paid = new ArrayList<>();
        for (Order order : orders.values()) {
            if (order.userId.equals(userId) && !order.state.equals(PENDING)) {
                JsonObject item = new JsonObject();
                item.addProperty("order_id", order.orderId);
                item.addProperty("product_id", order.productId);
                item.addProperty("transaction_id", order.transactionId);
                item.addProperty("payload", order.payload);
                item.addProperty("amount", order.amount);
                item.addProperty("currency", order.currency);
                paid.add(item);
            }
        }
        return paid;
    }

    /**
     * A test's own call: the store's notice that this pending order was paid (Xsolla's pay station
     * took the payment, or a verify whose answer never reached the game).
     */
    public synchronized void markPaid(String orderId, String transactionId) {
        Order order = orders.get(orderId);
        if (order != null && order.state.equals(PENDING)) {
            order.transactionId = transactionId;
            order.state = paidState(order);
        }
    }

    /** userId, gameUid, appId, channel, productId, orderCurrency, developerPayload -> data {orderId[, payParam]}. */
    private synchronized void create(HttpExchange exchange) throws IOException {
        JsonObject request = PlatformServer.readJson(exchange);
        Order order = new Order();
        order.userId = text(request, "userId");
        order.productId = text(request, "productId");
        if (order.userId.isEmpty() || order.productId.isEmpty()) {
            PlatformServer.reply(exchange, BAD_REQUEST, "userId and productId are required", null);
            return;
        }
        order.appId = text(request, "appId");
        order.channel = text(request, "channel");
        order.currency = text(request, "orderCurrency");
        order.payload = text(request, "developerPayload");
        order.orderId = (order.channel.equals("xsolla") ? "XS" : "GP") + System.currentTimeMillis() + (++sequence);
        orders.put(order.orderId, order);
        System.out.println("payment server: order " + order.orderId + " created for user " + order.userId + ", " + order.productId);
        JsonObject data = new JsonObject();
        data.addProperty("orderId", order.orderId);
        if (order.channel.equals("xsolla")) {
            // The token the Xsolla store client is initialised with for this order.
            data.addProperty("payParam", "xs-" + UUID.randomUUID());
        }
        PlatformServer.reply(exchange, OK, "success", data);
    }

    /**
     * userId, orderId, receiptData {purchase_data, data_signature}, amount, currency, is_first.
     * The receipt must carry Play's signature and be bought for this order (its obfuscated account
     * id is the order id) and product. is_first only tells a first try from a repair; both verify
     * the same way.
     */
    private synchronized void verify(HttpExchange exchange) throws IOException {
        JsonObject request = PlatformServer.readJson(exchange);
        Order order = userOrder(exchange, request, INVALID_ORDER);
        if (order == null) {
            return;
        }
        if (!order.state.equals(PENDING)) {
            PlatformServer.reply(exchange, ALREADY_VERIFIED, "Order already verified", null);
            return;
        }
        JsonObject purchase = receiptFor(request, order);
        if (purchase == null) {
            PlatformServer.reply(exchange, INVALID_ORDER, "Receipt does not match the order", null);
            return;
        }
        order.transactionId = text(purchase, "orderId");
        order.amount = request.has("amount") ? request.get("amount").getAsString() : order.amount;
        order.currency = request.has("currency") ? text(request, "currency") : order.currency;
        order.state = paidState(order);
        PlatformServer.reply(exchange, OK, "success", null);
    }

    /** A paid order is verified, or consumed at once when the game's own server takes it. */
    private String paidState(Order order) {
        return gameServer.takes(order.appId) ? CONSUMED : VERIFIED;
    }

    /** The request's order (orderId) if it is its user's (userId); else answers this code and gives null. */
    private Order userOrder(HttpExchange exchange, JsonObject request, int code) throws IOException {
        Order order = orders.get(text(request, "orderId"));
        if (order == null || !order.userId.equals(text(request, "userId"))) {
            PlatformServer.reply(exchange, code, "Order does not exist", null);
            return null;
        }
        return order;
    }

    /** The receipt's purchase data, or null when it is unsigned or bought for another order. */
    private JsonObject receiptFor(JsonObject request, Order order) {
        try {
            JsonElement receiptData = request.get("receiptData");
            JsonObject receipt = receiptData.isJsonObject() ? receiptData.getAsJsonObject()
                    : JsonParser.parseString(receiptData.getAsString()).getAsJsonObject();
            String data = text(receipt, "purchase_data");
            JsonObject purchase = JsonParser.parseString(data).getAsJsonObject();
            boolean signed = playSignature(data).equals(text(receipt, "data_signature"));
            boolean forOrder = order.orderId.equals(text(purchase, "obfuscatedAccountId"))
                    && order.productId.equals(text(purchase, "productId"));
            return signed && forOrder ? purchase : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** appId, userId, orderId -> data "pending" | "verified" | "consumed". */
    private synchronized void status(HttpExchange exchange) throws IOException {
        JsonObject request = PlatformServer.readJson(exchange);
        Order order = userOrder(exchange, request, UNKNOWN_ORDER);
        if (order == null) {
            return;
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("code", OK);
        answer.addProperty("msg", "success");
        answer.addProperty("data", order.state);
        PlatformServer.reply(exchange, 200, answer.toString());
    }

    /** userId, orderId: a paid order is delivered and becomes consumed. */
    private synchronized void consume(HttpExchange exchange) throws IOException {
        JsonObject request = PlatformServer.readJson(exchange);
        Order order = userOrder(exchange, request, UNKNOWN_ORDER);
        if (order == null) {
            return;
        } else if (order.state.equals(PENDING)) {
            PlatformServer.reply(exchange, NOT_PAID, "Order is not paid", null);
        } else {
            order.state = CONSUMED;
            PlatformServer.reply(exchange, OK, "success", null);
        }
    }

    /**
     * orderId[, amount, currency] of a pending Xsolla order -> the pay station token as the raw
     * body; an unknown or settled order gets 404 and no body. The amount is what the pay station
     * will charge, kept for the order history.
     */
    private synchronized void payStationToken(HttpExchange exchange) throws IOException {
        JsonObject request = PlatformServer.readJson(exchange);
        Order order = orders.get(text(request, "orderId"));
        if (order == null || !order.channel.equals("xsolla") || !order.state.equals(PENDING)) {
            PlatformServer.reply(exchange, 404, "");
            return;
        }
        if (request.has("amount")) {
            order.amount = request.get("amount").getAsString();
        }
        if (request.has("currency")) {
            order.currency = text(request, "currency");
        }
        PlatformServer.reply(exchange, 200, "ps-" + UUID.randomUUID());
    }

    /** Base64 of SHA-256 over "play-billing-standin:" + json, as the billing stand-in signs. */
    private static String playSignature(String json) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(("play-billing-standin:" + json).getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(digest);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
