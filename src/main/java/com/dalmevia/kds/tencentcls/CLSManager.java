package com.dalmevia.kds.tencentcls;

import com.dalmevia.kds.core.utils.LogUtil;
import com.dalmevia.kds.global.util.ThreadPoolManager;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import services.CloudLog;

/**
 * Network diagnostics against a host. Each runs on a ThreadPoolManager.EXECUTOR thread; its result,
 * a JSON text {"method","host",...} with "error" when it could not run to the end, goes to the
 * cloud-log topic and then to the listener, on that thread. Times are milliseconds.
 * - ping: COUNT echo requests as the JVM can send them (InetAddress.isReachable: ICMP echo where
 *   the process may open a raw socket, else a TCP connection to the echo port, a refusal counting as
 *   an answer).
 * - tcpping: COUNT TCP connections to the port.
 * - traceroute: isReachable with a time-to-live of 1, 2, ... until the host answers; the JVM can't
 *   see which router dropped a probe, so the hops before the host are "*".
 * - httpping: one GET of the URL ("http://" is added to a bare host).
 */
public class CLSManager {
    private static final String TAG = "CLSManager";
    private static final int COUNT = 4;
    private static final int TIMEOUT_MS = 1000;
    private static final int MAX_HOPS = 30;

    public interface PingResultListener {
        void onResult(String result);
    }

    /** Fills the result of one diagnostic. */
    private interface Diagnostic {
        void run(JSONObject result) throws Exception;
    }

    private final CloudLog mProducer;
    private final String mTopicId;
    private final OkHttpClient mClient = new OkHttpClient.Builder()
            .connectTimeout(TIMEOUT_MS, TimeUnit.MILLISECONDS)
            .readTimeout(TIMEOUT_MS, TimeUnit.MILLISECONDS)
            .build();

    public CLSManager(String endpoint, String secretId, String secretKey, String topicId) {
        mProducer = new CloudLog(endpoint, secretId, secretKey);
        mTopicId = topicId;
    }

    public void ping(final String host, PingResultListener listener) {
        run("ping", host, listener, result -> {
            InetAddress address = InetAddress.getByName(host);
            result.put("ip", address.getHostAddress());
            List<Double> times = new ArrayList<>();
            for (int i = 0; i < COUNT; i++) {
                long start = System.nanoTime();
                if (address.isReachable(TIMEOUT_MS)) {
                    times.add(since(start));
                }
            }
            putStats(result, times);
        });
    }

    public void tcpPing(final String host, final int port, PingResultListener listener) {
        run("tcpping", host, listener, result -> {
            InetAddress address = InetAddress.getByName(host);
            result.put("ip", address.getHostAddress()).put("port", port);
            List<Double> times = new ArrayList<>();
            String error = null;
            for (int i = 0; i < COUNT; i++) {
                long start = System.nanoTime();
                try (Socket socket = new Socket()) {
                    socket.connect(new InetSocketAddress(address, port), TIMEOUT_MS);
                    times.add(since(start));
                } catch (IOException e) {
                    error = e.getMessage();
                }
            }
            putStats(result, times);
            if (error != null) {
                result.put("error", error);
            }
        });
    }

    public void traceroute(final String host, PingResultListener listener) {
        run("traceroute", host, listener, result -> {
            InetAddress address = InetAddress.getByName(host);
            result.put("ip", address.getHostAddress());
            JSONArray hops = new JSONArray();
            boolean reached = false;
            for (int ttl = 1; ttl <= MAX_HOPS && !reached; ttl++) {
                long start = System.nanoTime();
                reached = address.isReachable(null, ttl, TIMEOUT_MS);
                JSONObject hop = new JSONObject().put("ttl", ttl);
                if (reached) {
                    hop.put("ip", address.getHostAddress()).put("time", since(start));
                } else {
                    hop.put("ip", "*");
                }
                hops.put(hop);
            }
            result.put("hops", hops).put("reached", reached);
        });
    }

    public void httpPing(final String domain, PingResultListener listener) {
        run("httpping", domain, listener, result -> {
            String url = domain.contains("://") ? domain : "http://" + domain;
            result.put("url", url);
            long start = System.nanoTime();
            try (Response response = mClient.newCall(new Request.Builder().url(url).build()).execute()) {
                int size = response.body().bytes().length;
                result.put("code", response.code()).put("time", since(start)).put("bytes", size);
            }
        });
    }

    private void run(final String method, final String host, final PingResultListener listener, final Diagnostic diagnostic) {
        ThreadPoolManager.EXECUTOR.execute(() -> {
            JSONObject result = new JSONObject();
            try {
                result.put("method", method).put("host", host);
                diagnostic.run(result);
            } catch (Exception e) {
                try {
                    result.put("error", e.toString());
                } catch (JSONException ignored) {
                    // the key and value are plain strings
                }
            }
            String text = result.toString();
            LogUtil.d(TAG, text);
            mProducer.send(mTopicId, text);
            listener.onResult(text);
        });
    }

    /** count, received, loss (0 to 1) and, when some answered, min, avg and max time. */
    private static void putStats(JSONObject result, List<Double> times) throws JSONException {
        result.put("count", COUNT).put("received", times.size()).put("loss", (COUNT - times.size()) / (double) COUNT);
        if (!times.isEmpty()) {
            double min = Double.MAX_VALUE, max = 0, sum = 0;
            for (double time : times) {
                min = Math.min(min, time);
                max = Math.max(max, time);
                sum += time;
            }
            result.put("min", min).put("avg", round(sum / times.size())).put("max", max);
        }
    }

    private static double since(long startNanos) {
        return round((System.nanoTime() - startNanos) / 1e6);
    }

    private static double round(double ms) {
        return Math.round(ms * 1000) / 1000.0;
    }
}
