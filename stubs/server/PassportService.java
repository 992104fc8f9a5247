/*
 * Stand-in for the platform's passport (account) server: users, session keys and social bindings,
 * kept in memory, behind the endpoints of com.dalmevia.kds.global.account.Constants.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import static server.PlatformServer.text;

/**
 * Answers {"code","msg","payload","env","data"} where data is the user as a JSON string. Codes:
 * 0 ok, 20010 bad request, 20014 unknown or expired session, 20015 id bound to another user, 20017 the user has another id of that type,
 * 20019 not bound.
 */
public class PassportService {
    static final int OK = 0;
    static final int BAD_REQUEST = 20010;
    static final int SESSION_INVALID = 20014;
    static final int BOUND_ELSEWHERE = 20015;
    static final int TYPE_BOUND = 20017;
    static final int NOT_BOUND = 20019;
    static final long SESSION_TTL_MS = 30L * 24 * 3600 * 1000;

    private final PaymentService payment;
    private final Map<String, User> users = new HashMap<>();
    private final Map<String, String> userByClient = new HashMap<>();
    /** "bindType:id" to user id. */
    private final Map<String, String> userByBinding = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private long nextUserId = 10000001L;

    private static final class User {
        String userId;
        String clientUuid;
        long createTimeMs;
        final Map<Integer, JsonObject> bindings = new LinkedHashMap<>();
    }

    private static final class Session {
        String userId;
        long expiresAt;
    }

    /** A failed request: its code goes back to the SDK. */
    private static final class Failure extends Exception {
        final int code;

        Failure(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    private interface Action {
        JsonObject run(JsonObject request) throws Failure;
    }

    public PassportService(PaymentService payment) {
        this.payment = payment;
    }

    public void register(HttpServer server) {
        route(server, "/passport/login/session", this::sessionLogin);
        route(server, "/passport/login/guest", this::guestLogin);
        route(server, "/passport/login/guest/noautobind", this::guestLogin);
        route(server, "/passport/login/social", this::socialLogin);
        route(server, "/passport/login/social/noautobind", this::socialLogin);
        route(server, "/passport/account/new", this::newAccount);
        route(server, "/passport/bind", this::bind);
        route(server, "/passport/unbind", this::unbind);
        route(server, "/passport/history/paid", this::historyPaid);
    }

    private void route(HttpServer server, String path, Action action) {
        server.createContext(path, exchange -> answer(exchange, action));
    }

    private void answer(HttpExchange exchange, Action action) throws IOException {
        JsonObject request = PlatformServer.readJson(exchange);
        JsonObject answer = new JsonObject();
        synchronized (this) {
            try {
                JsonObject data = action.run(request);
                answer.addProperty("code", OK);
                answer.addProperty("msg", "success");
                answer.addProperty("data", data.toString());
            } catch (Failure failure) {
                answer.addProperty("code", failure.code);
                answer.addProperty("msg", failure.getMessage());
            }
        }
        if (request.has("payload")) {
            answer.add("payload", request.get("payload"));
        }
        answer.addProperty("env", "local");
        PlatformServer.reply(exchange, 200, answer.toString());
    }

    private JsonObject sessionLogin(JsonObject request) throws Failure {
        User user = sessionUser(request);
        if (!user.userId.equals(text(request, "userId"))) {
            throw new Failure(SESSION_INVALID, "session does not belong to this user");
        }
        return userData(user, false);
    }

    /** The guest of this client id, made on its first login. */
    private JsonObject guestLogin(JsonObject request) throws Failure {
        String clientUuid = required(request, "clientUuid");
        User user = users.get(userByClient.get(clientUuid));
        boolean isNew = user == null;
        if (isNew) {
            user = newUser(clientUuid);
        }
        return userData(user, isNew);
    }

    /** The user the social id is bound to; an unknown id gets a new user bound to it. */
    private JsonObject socialLogin(JsonObject request) throws Failure {
        int type = request.has("bindType") ? request.get("bindType").getAsInt() : 0;
        JsonObject bindData = bindData(request);
        String id = required(bindData, "id");
        User user = users.get(userByBinding.get(type + ":" + id));
        boolean isNew = user == null;
        if (isNew) {
            user = newUser(required(request, "clientUuid"));
            bindTo(user, type, bindData);
        }
        return userData(user, isNew);
    }

    private JsonObject newAccount(JsonObject request) throws Failure {
        return userData(newUser(required(request, "clientUuid")), true);
    }

    private JsonObject bind(JsonObject request) throws Failure {
        User user = sessionUser(request);
        int type = request.has("bindType") ? request.get("bindType").getAsInt() : 0;
        JsonObject bindData = bindData(request);
        String owner = userByBinding.get(type + ":" + required(bindData, "id"));
        if (owner != null && !owner.equals(user.userId)) {
            throw new Failure(BOUND_ELSEWHERE, "this account is bound to another user");
        }
        JsonObject earlier = user.bindings.get(type);
        if (earlier != null && owner == null) {
            throw new Failure(TYPE_BOUND, "the user is bound to another account of this type");
        }
        bindTo(user, type, bindData);
        return userData(user, false);
    }

    private JsonObject unbind(JsonObject request) throws Failure {
        User user = sessionUser(request);
        int type = request.has("bindType") ? request.get("bindType").getAsInt() : 0;
        JsonObject bound = user.bindings.get(type);
        String id = request.has("bindData") ? text(request.getAsJsonObject("bindData"), "id") : "";
        if (bound == null || (!id.isEmpty() && !id.equals(text(bound, "id")))) {
            throw new Failure(NOT_BOUND, "not bound");
        }
        user.bindings.remove(type);
        userByBinding.remove(type + ":" + text(bound, "id"));
        return userData(user, false);
    }

    /** The user's paid orders, from the payment service. */
    private JsonObject historyPaid(JsonObject request) throws Failure {
        User user = sessionUser(request);
        JsonArray payInfos = new JsonArray();
        for (JsonObject order : payment.paidOrders(user.userId)) {
            payInfos.add(order);
        }
        JsonObject data = new JsonObject();
        data.add("payInfos", payInfos);
        return data;
    }

    private User newUser(String clientUuid) {
        User user = new User();
        user.userId = String.valueOf(nextUserId++);
        user.clientUuid = clientUuid;
        user.createTimeMs = System.currentTimeMillis();
        users.put(user.userId, user);
        userByClient.put(clientUuid, user.userId);
        return user;
    }

    private void bindTo(User user, int type, JsonObject bindData) {
        JsonObject kept = new JsonObject();
        for (String key : new String[]{"id", "name", "email", "avatar"}) {
            kept.addProperty(key, text(bindData, key));
        }
        user.bindings.put(type, kept);
        userByBinding.put(type + ":" + kept.get("id").getAsString(), user.userId);
    }

    /** The user of the request's session key; 20014 when it is unknown or expired. */
    private User sessionUser(JsonObject request) throws Failure {
        Session session = sessions.get(text(request, "sessionKey"));
        if (session == null || session.expiresAt <= System.currentTimeMillis()) {
            throw new Failure(SESSION_INVALID, "session invalid");
        }
        return users.get(session.userId);
    }

    /** The user as the SDK reads it, with a new session key. */
    private JsonObject userData(User user, boolean isNew) {
        Session session = new Session();
        session.userId = user.userId;
        session.expiresAt = System.currentTimeMillis() + SESSION_TTL_MS;
        String sessionKey = UUID.randomUUID().toString().replace("-", "");
        sessions.put(sessionKey, session);

        JsonObject data = new JsonObject();
        data.addProperty("userId", user.userId);
        data.addProperty("sessionKey", sessionKey);
        data.addProperty("createTimeMs", user.createTimeMs);
        data.addProperty("clientUuid", user.clientUuid);
        data.addProperty("new", isNew);
        JsonArray bindInfos = new JsonArray();
        for (Map.Entry<Integer, JsonObject> binding : user.bindings.entrySet()) {
            JsonObject bindInfo = new JsonObject();
            bindInfo.addProperty("bindType", binding.getKey());
            bindInfo.add("bindData", binding.getValue().deepCopy());
            bindInfos.add(bindInfo);
        }
        data.add("bindInfos", bindInfos);
        return data;
    }

    private static JsonObject bindData(JsonObject request) throws Failure {
        JsonElement bindData = request.get("bindData");
        if (bindData == null || !bindData.isJsonObject()) {
            throw new Failure(BAD_REQUEST, "bindData missing");
        }
        return bindData.getAsJsonObject();
    }

    private static String required(JsonObject object, String key) throws Failure {
        String value = text(object, key);
        if (value.isEmpty()) {
            throw new Failure(BAD_REQUEST, key + " missing");
        }
        return value;
    }
}
