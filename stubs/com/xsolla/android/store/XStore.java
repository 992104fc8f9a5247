/*
 * Stand-in for the Xsolla Store SDK (com.xsolla.android:store), which is not served here. The
 * project's catalog is the data file catalog.json beside this class; a lookup answers the catalog
 * items whose sku was asked for.
 */
package com.xsolla.android.store;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class XStore {

    /** Answer of a catalog lookup. */
    public interface VirtualItemsCallback {
        void onSuccess(List<VirtualItem> items);

        void onError(String errorMessage);
    }

    /** One catalog item: its sku, texts and price (amount as text, e.g. "99.00", and currency). */
    public static class VirtualItem {
        private final String sku;
        private final String name;
        private final String description;
        private final String amount;
        private final String currency;

        VirtualItem(JSONObject item) {
            sku = item.optString("sku");
            name = item.optString("name");
            description = item.optString("description");
            amount = item.optString("amount");
            currency = item.optString("currency");
        }

        public String getSku() {
            return sku;
        }

        public String getName() {
            return name;
        }

        public String getDescription() {
            return description;
        }

        public String getAmount() {
            return amount;
        }

        public String getCurrency() {
            return currency;
        }
    }

    private static int projectId;

    private XStore() {
    }

    /** Sets the project; a later call replaces it. */
    public static void init(int projectId, String token) {
        XStore.projectId = projectId;
    }

    /** Answers the items of the project's catalog whose sku is in skus, in catalog order. */
    public static void getVirtualItems(List<String> skus, VirtualItemsCallback callback) {
        try (InputStream in = XStore.class.getResourceAsStream("catalog.json")) {
            JSONObject catalog = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            if (projectId == 0 || catalog.getInt("projectId") != projectId) {
                callback.onError("Unknown project: " + projectId);
                return;
            }
            List<VirtualItem> items = new ArrayList<>();
            JSONArray all = catalog.getJSONArray("items");
            for (int i = 0; i < all.length(); i++) {
                if (skus.contains(all.getJSONObject(i).optString("sku"))) {
                    items.add(new VirtualItem(all.getJSONObject(i)));
                }
            }
            callback.onSuccess(items);
        } catch (Exception e) {
            callback.onError("Catalog unreadable: " + e.getMessage());
        }
    }
}
