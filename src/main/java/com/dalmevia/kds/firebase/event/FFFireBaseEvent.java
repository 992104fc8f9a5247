/*
 * Forwards analytics events to Firebase Analytics. Callers take the shared instance and call init
 * with an Activity, which stores the FirebaseAnalytics handle in a static field only when a
 * FirebaseApp exists. After that, TrackEvent takes an event name and a JSON string. Three named
 * revenue events are read field by field into fixed Bundles. Any other name goes through jsonToMap
 * and then mapToBundle, which turn the JSON into nested Bundles. TrackEvent needs init to have set
 * the handle first; otherwise logEvent fails inside its try block, and the event is printed and
 * dropped.
 */
package com.dalmevia.kds.firebase.event;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * firebase event
 */
public class FFFireBaseEvent {

    private static String TAG = "FFFireBaseEvent";

    private static FFFireBaseEvent instance;

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static FFFireBaseEvent getInstance() {
        if (instance == null)
            instance = new FFFireBaseEvent();
        return instance;
    }

    public void init(Activity mActivity) {
        Log.d(TAG, "isFirebaseInitialized: " + isFirebaseInitialized(mActivity));
        // With no FirebaseApp the handle stays unset, so every later TrackEvent call ends in its
        // catch block.
        if (!isFirebaseInitialized(mActivity)) return;
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(mActivity);
    }

    public static boolean isFirebaseInitialized(Context context) {
        // True once at least one FirebaseApp has been created in this process.
        return !FirebaseApp.getApps(context).isEmpty();
    }

    /**
     * Static, so a single handle is shared by every caller; it is null until init succeeds.
     */
    public static FirebaseAnalytics mFirebaseAnalytics;

    public void TrackEvent(final String eventName, String jsonParam) {
        Log.d(TAG, "FireBaseSDK TrackEvent"
                + ", eventName=" + eventName
                + ";jsonParam=" + jsonParam);
        try {
            // All three fields are required here; a missing fir_value, fir_currency or
            // fir_precisionType makes the getter throw JSONException, and nothing is logged to
            // Firebase.
            if (eventName.equals("Ad_Impression_Revenue")) {
                JSONObject jsonObject = new JSONObject(jsonParam);
                double fir_value = jsonObject.getDouble("fir_value");
                String fir_currency = jsonObject.getString("fir_currency");
                String fir_precision = jsonObject.getString("fir_precisionType");
                Log.d(TAG, "fir_value: "+fir_value+" ;fir_currency: "+fir_currency+" ;fir_precisionType: "+fir_precision);
                Bundle params = new Bundle();
                params.putDouble("value", fir_value);
                // The currency parameter is always sent as "USD"; the parsed fir_currency appears
                // only in the debug log.
                params.putString("currency", "USD");
                params.putString("precisionType", fir_precision);
                mFirebaseAnalytics.logEvent(eventName, params);
            } else if (eventName.equals("Total_Ads_Revenue_001")) {
                JSONObject jsonObject = new JSONObject(jsonParam);
                double fir001_value = jsonObject.getDouble("fir_value");
                String fir001_currency = jsonObject.getString("fir_currency");
                Log.d(TAG, "fir_value: "+fir001_value+" ;fir_currency: "+fir001_currency);
                Bundle params = new Bundle();
                params.putDouble("value", fir001_value);
                params.putString("currency", "USD");
                mFirebaseAnalytics.logEvent(eventName, params);
            } else if (eventName.equals("af_zw_ad_t_10_revenue")) {
                JSONObject jsonObject = new JSONObject(jsonParam);
                double af_t10_value = jsonObject.getDouble("fir_value");
                String af_t10_currency = jsonObject.getString("fir_currency");
                // ad_count is required to be present and is logged locally, but it is not added to
                // the Firebase parameters.
                String af_t10_ad_count = jsonObject.getString("ad_count");
                Log.d(TAG, "fir_value: "+af_t10_value+" ;fir_currency: "+af_t10_currency+" ;ad_count: "+af_t10_ad_count);
                Bundle params = new Bundle();
                params.putDouble("value", af_t10_value);
                params.putString("currency", "USD");
                mFirebaseAnalytics.logEvent(eventName, params);
            } else {
                // If jsonToMap returns null for malformed JSON, or throws on empty input, the
                // failure lands in the catch below and the event is skipped.
                Map<String, Object> map = jsonToMap(jsonParam);
                Bundle bundle = mapToBundle(map);
                printBundle(bundle);
                mFirebaseAnalytics.logEvent(eventName, bundle);
            }
        } catch (Exception e) {
            // Any failure is printed and the event is dropped; the END log below still runs.
            e.printStackTrace();
        }
        Log.d(TAG, "FireBaseSDK TrackEvent END");
    }

    /**
     *
     * @param map mapData
     * @return BundleData
     */
    private Bundle mapToBundle(Map<String, Object> map) {
        // Walks the map recursively: a nested map becomes a child Bundle under the same key, and
        // key "value" is parsed as a double. For example, "9.99" becomes 9.99, while "abc" is kept
        // as a string. Every other value is stored as a string.
        Bundle bundle = new Bundle();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            try {
                if (value instanceof Map) {
                    // jsonToMap turns both JSON objects and arrays into maps, so an array such as
                    // [1,2] arrives here as a child Bundle keyed "0" and "1".
                    bundle.putBundle(key, mapToBundle((Map<String, Object>) value));
                } else if ("value".equals(key)) {
                    try {
                        double doubleValue = Double.parseDouble(String.valueOf(value));
                        bundle.putDouble(key, doubleValue);
                    } catch (NumberFormatException e) {
                        Log.e(TAG, "Failed to parse value for key: " + key + " to Double", e);
                        bundle.putString(key, String.valueOf(value));
                    }
                } else {
                    bundle.putString(key, String.valueOf(value));
                }
            } catch (ClassCastException e) {
                // An error on one key is logged and that key is left out; the remaining entries
                // are still converted.
                Log.e(TAG, "Failed to cast value for key: " + key + " to Double", e);
            } catch (Exception e) {
                Log.e(TAG, "Unexpected error while putting value for key: " + key, e);
            }
        }
        return bundle;
    }

    /**
     * Logs every entry of the finished Bundle for debugging. It does not change the Bundle.
     */
    private void printBundle(Bundle bundle) {
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            Log.d(TAG, "Bundle content: key=" + key + ", value=" + value);
        }
    }

    /**
     *
     * @param str jsonString
     * @return mapData
     * */
    public static Map<String, Object> jsonToMap(String str) {
        // A null str throws NullPointerException, and an empty or blank string throws at
        // charAt(0). Neither is caught here, because only JSONException is handled.
        String cleanedStr = str.trim();
        Map<String, Object> map = new HashMap<>();
        try {
            char firstChar = cleanedStr.charAt(0);
            // Array indices become string keys: ["a",{"b":1}] gives {"0":"a","1":{"b":"1"}}.
            if (firstChar == '[') {
                JSONArray jsonArray = new JSONArray(cleanedStr);
                for (int i = 0; i < jsonArray.length(); i++) {
                    Object value = jsonArray.get(i);
                    if (value instanceof JSONArray || value instanceof JSONObject) {
                        map.put(String.valueOf(i), jsonToMap(value.toString().trim()));
                    } else {
                        // getString turns numbers and booleans into their text, so every leaf
                        // value in the map is a String.
                        map.put(String.valueOf(i), jsonArray.getString(i));
                    }
                }
            } else if (firstChar == '{') {
                JSONObject jsonObject = new JSONObject(cleanedStr);
                Iterator<String> iterator = jsonObject.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    Object value = jsonObject.get(key);
                    if (value instanceof JSONArray || value instanceof JSONObject) {
                        map.put(key, jsonToMap(value.toString().trim()));
                    } else {
                        // Scalars are stored as trimmed text; a JSON null becomes the string
                        // "null".
                        map.put(key, value.toString().trim());
                    }
                }
            } else {
                // Input that starts with neither '[' nor '{' is logged and yields an empty map,
                // not null.
                Log.e(TAG, "json2Map: 字符串格式错误");
            }
        } catch (JSONException e) {
            Log.e(TAG, "json2Map: " + e);
            // Parse errors return null. Callers must tell this apart from the empty map returned
            // for unrecognised input.
            return null;
        }
        return map;
    }
}
