/*
 * Stand-in for the platform's passport (account), payment and anti-addiction servers, which can't be
 * had here. One JDK HttpServer on a loopback port; each service keeps its records in memory for the
 * life of the server. The SDK reaches it only through the init JSON's Cps.passportUrl and
 * Cps.paymentUrl, which are set to baseUrl().
 */
package server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class PlatformServer {
    private final HttpServer server;
    public final PaymentService payment = new PaymentService();

    private PlatformServer(HttpServer server) {
        this.server = server;
        new PassportService(payment).register(server);
        payment.register(server);
        new AntiAddictService().register(server);
    }

    /** Starts the server on a free loopback port. */
    public static PlatformServer start() throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        PlatformServer platform = new PlatformServer(http);
        http.start();
        return platform;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    static String readBody(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** The request body as a JSON object; an empty or unreadable body gives an empty object. */
    static JsonObject readJson(HttpExchange exchange) throws IOException {
        String body = readBody(exchange);
        try {
            return JsonParser.parseString(body).getAsJsonObject();
        } catch (RuntimeException e) {
            return new JsonObject();
        }
    }

    /** The member as text; "" when it is missing or null. */
    static String text(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The platform's answer: {"code":code,"msg":msg,"data":"<data as a JSON string>"}. */
    static void reply(HttpExchange exchange, int code, String msg, JsonObject data) throws IOException {
        JsonObject answer = new JsonObject();
        answer.addProperty("code", code);
        answer.addProperty("msg", msg);
        if (data != null) {
            answer.addProperty("data", data.toString());
        }
        reply(exchange, 200, answer.toString());
    }
}
