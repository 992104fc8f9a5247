/*
 * Stand-in for the platform's anti-addiction (real-name) server: POST /addiction/authenticationCheck
 * takes the form name/idNum with the headers gameId and userId (deviceId, which a device may lack,
 * is not needed), and records the verified user (the dialog checks the ID's form before it sends it).
 */
package server;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AntiAddictService {
    // "gameId:userId" -> the ID number the user was verified with
    private final Map<String, String> verified = new ConcurrentHashMap<>();

    public void register(HttpServer server) {
        server.createContext("/addiction/authenticationCheck", this::authenticationCheck);
    }

    // Answers {"code","msg","data"}: code 0 when the request was complete, data "0" when the ID was recorded.
    private void authenticationCheck(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : PlatformServer.readBody(exchange).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String gameId = exchange.getRequestHeaders().getFirst("gameId");
        String userId = exchange.getRequestHeaders().getFirst("userId");
        String name = form.getOrDefault("name", "").trim();
        String idNum = form.getOrDefault("idNum", "").trim().toUpperCase(Locale.ROOT);
        JsonObject answer = new JsonObject();
        if (isBlank(gameId) || isBlank(userId) || name.isEmpty() || idNum.isEmpty()) {
            answer.addProperty("code", 10001);
            answer.addProperty("msg", "参数错误");
        } else {
            // A real-name record can't be changed once made.
            String before = verified.putIfAbsent(gameId + ":" + userId, idNum);
            boolean ok = before == null || before.equals(idNum);
            answer.addProperty("code", 0);
            answer.addProperty("msg", ok ? "实名认证成功" : "该账号已实名认证，不能更改");
            answer.addProperty("data", ok ? "0" : "2");
        }
        PlatformServer.reply(exchange, 200, answer.toString());
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
