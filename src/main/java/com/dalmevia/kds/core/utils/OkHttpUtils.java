package com.dalmevia.kds.core.utils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Blocking JSON POSTs; call them off the main thread. The last request's url, HTTP status and
 * time in ms are kept for the BI API-cost report.
 */
public class OkHttpUtils {

    private static final String TAG = "OkHttpUtils";
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    private static final long DEFAULT_TIMEOUT_MS = 15000L;
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(DEFAULT_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            .readTimeout(DEFAULT_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            .build();

    public static String url;
    public static String http_status;
    public static String cost;

    public static String syncPostRequest(String url, JSONObject body) {
        return post(CLIENT, url, body);
    }

    public static String syncPostRequest(String url, JSONObject body, long timeoutMs) {
        OkHttpClient client = CLIENT.newBuilder()
                .connectTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .readTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .callTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .build();
        return post(client, url, body);
    }

    /**
     * The response body on a 2xx answer, else "" (the status is still recorded; "-1" when no
     * answer came).
     */
    private static String post(OkHttpClient client, String requestUrl, JSONObject body) {
        url = requestUrl;
        long start = System.currentTimeMillis();
        String result = "";
        try {
            Request request = new Request.Builder()
                    .url(requestUrl)
                    .post(RequestBody.create(body == null ? "{}" : body.toString(), JSON))
                    .build();
            try (Response response = client.newCall(request).execute()) {
                http_status = String.valueOf(response.code());
                if (response.isSuccessful() && response.body() != null) {
                    result = response.body().string();
                }
            }
        } catch (Exception e) {
            http_status = "-1";
            LogUtil.e(TAG, "post " + requestUrl + " failed: " + e);
        }
        cost = String.valueOf(System.currentTimeMillis() - start);
        return result;
    }

    /**
     * The map as a JSON object; org.json wraps maps, lists and arrays in the values.
     */
    public static JSONObject getPostJsonData(Map<String, Object> data) {
        JSONObject json = new JSONObject();
        if (data == null) {
            return json;
        }
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            try {
                json.put(entry.getKey(), JSONObject.wrap(entry.getValue()));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return json;
    }
}
