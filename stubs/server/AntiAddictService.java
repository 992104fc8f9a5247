/*
 * Stand-in for the platform's anti-addiction (real-name) server: POST /addiction/authenticationCheck
 * takes the form name/idNum with the headers gameId and userId (deviceId, which a device may lack,
 * is not needed), checks the ID's form (region, date of birth, check digit; no registry behind it)
 * and records the verified user.
 */
package server;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AntiAddictService {
    private static final int[] WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
    private static final String REGIONS = " 11 12 13 14 15 21 22 23 31 32 33 34 35 36 37 41 42 43 44 45 46 50 51 52 53 54 61 62 63 64 65 71 81 82 ";

    // "gameId:userId" -> the ID number the user was verified with
    private final Map<String, String> verified = new ConcurrentHashMap<>();

    public void register(HttpServer server) {
        server.createContext("/addiction/authenticationCheck", this::authenticationCheck);
    }

    // Answers {"code","msg","data"}: code 0 when the request was complete, data "0" when the ID passed.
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
        } else if (!validId(idNum)) {
            answer.addProperty("code", 0);
            answer.addProperty("msg", "身份信息校验未通过");
            answer.addProperty("data", "1");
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

    // 18 characters: region, date of birth (yyyyMMdd, not in the future), sequence, check digit.
    private static boolean validId(String id) {
        if (!id.matches("\\d{17}[0-9X]") || !REGIONS.contains(" " + id.substring(0, 2) + " ")) {
            return false;
        }
        try {
            LocalDate birth = LocalDate.of(Integer.parseInt(id.substring(6, 10)),
                    Integer.parseInt(id.substring(10, 12)), Integer.parseInt(id.substring(12, 14)));
            if (birth.getYear() < 1900 || birth.isAfter(LocalDate.now())) {
                return false;
            }
        } catch (DateTimeException e) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (id.charAt(i) - '0') * WEIGHTS[i];
        }
        return "10X98765432".charAt(sum % 11) == id.charAt(17);
    }
}
