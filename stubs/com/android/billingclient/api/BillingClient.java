/*
 * Stand-in for Google Play Billing's BillingClient (com.android.billingclient:billing), which needs
 * the Play Store app. The "store" is kept per application: it answers product queries from
 * catalog.json beside this file, runs purchase flows and holds the purchases they make until they
 * are consumed. A flow ends unpaid (USER_CANCELED) unless a test has called payNextFlow() first.
 * Every answer reaches its listener on the main looper, as Play Billing's do.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.WeakHashMap;

public class BillingClient {

    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    public static final class FeatureType {
        public static final String SUBSCRIPTIONS = "subscriptions";
    }

    /** The Play Store of each application: purchases held (not yet consumed) and all ever made. */
    private static final class Store {
        final List<Purchase> held = new ArrayList<>();
        final List<Purchase> history = new ArrayList<>();
    }

    private static final Map<Context, Store> STORES = new WeakHashMap<>();
    private static final List<ProductDetails> CATALOG = readCatalog();
    private static volatile boolean payNext;

    private final Context context;
    private final PurchasesUpdatedListener purchasesListener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile boolean ready;

    private BillingClient(Context context, PurchasesUpdatedListener purchasesListener) {
        this.context = context.getApplicationContext();
        this.purchasesListener = purchasesListener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    /** Test-only: the next purchase flow ends paid instead of cancelled. */
    public static void payNextFlow() {
        payNext = true;
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Always answers OK on the next main-looper turn; the real client can fail setup, for example
     * when Play Store is unavailable.
     */
    public void startConnection(BillingClientStateListener listener) {
        main.post(() -> {
            ready = true;
            listener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
        });
    }

    public void endConnection() {
        ready = false;
    }

    /**
     * Any feature is reported OK once connected; Play answers FEATURE_NOT_SUPPORTED where the
     * device or store lacks it.
     */
    public BillingResult isFeatureSupported(String feature) {
        if (!ready) {
            return disconnected();
        }
        return result(BillingResponseCode.OK, "");
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        if (!ready) {
            main.post(() -> listener.onProductDetailsResponse(disconnected(), new ArrayList<>()));
            return;
        }
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.productList) {
            ProductDetails details = catalogEntry(product.productId);
            if (details != null && details.productType.equals(product.productType)) {
                found.add(details);
            }
        }
        main.post(() -> listener.onProductDetailsResponse(result(BillingResponseCode.OK, ""), found));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return disconnected();
        }
        ProductDetails details = params.productDetailsParamsList.get(0).productDetails;
        boolean paid = payNext;
        payNext = false;
        Store store = store();
        synchronized (store) {
            for (Purchase held : store.held) {
                if (held.getProducts().contains(details.getProductId())) {
                    main.post(() -> purchasesListener.onPurchasesUpdated(result(BillingResponseCode.ITEM_ALREADY_OWNED, "Item is already owned."), null));
                    return result(BillingResponseCode.OK, "");
                }
            }
            if (!paid) {
                main.post(() -> purchasesListener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED, "User canceled the purchase."), null));
                return result(BillingResponseCode.OK, "");
            }
            Purchase purchase = buy(details, params.obfuscatedAccountId, params.obfuscatedProfileId);
            store.held.add(purchase);
            store.history.add(purchase);
            List<Purchase> bought = new ArrayList<>();
            bought.add(purchase);
            main.post(() -> purchasesListener.onPurchasesUpdated(result(BillingResponseCode.OK, ""), bought));
        }
        return result(BillingResponseCode.OK, "");
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        List<Purchase> found = new ArrayList<>();
        Store store = store();
        synchronized (store) {
            for (Purchase purchase : store.held) {
                if (typeOf(purchase).equals(params.productType)) {
                    found.add(purchase);
                }
            }
        }
        main.post(() -> listener.onQueryPurchasesResponse(ready ? result(BillingResponseCode.OK, "") : disconnected(), ready ? found : new ArrayList<>()));
    }

    public void queryPurchaseHistoryAsync(QueryPurchaseHistoryParams params, PurchaseHistoryResponseListener listener) {
        List<PurchaseHistoryRecord> found = new ArrayList<>();
        Store store = store();
        synchronized (store) {
            for (Purchase purchase : store.history) {
                if (typeOf(purchase).equals(params.productType)) {
                    // Each record is empty, so its getters carry none of the purchase's data,
                    // unlike Play's records.
                    found.add(new PurchaseHistoryRecord());
                }
            }
        }
        main.post(() -> listener.onPurchaseHistoryResponse(ready ? result(BillingResponseCode.OK, "") : disconnected(), ready ? found : null));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        Purchase purchase = heldPurchase(params.purchaseToken);
        if (ready && purchase != null) {
            Store store = store();
            synchronized (store) {
                store.held.remove(purchase);
            }
        }
        BillingResult answer = !ready ? disconnected()
                : result(purchase != null ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED, purchase != null ? "" : "Item not owned.");
        main.post(() -> listener.onConsumeResponse(answer, params.purchaseToken));
    }

    /**
     * Nothing is marked acknowledged: the held purchase's JSON keeps acknowledged false, whereas
     * Play reports the purchase as acknowledged afterwards.
     */
    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        Purchase purchase = heldPurchase(params.purchaseToken);
        BillingResult answer = !ready ? disconnected()
                : result(purchase != null ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED, purchase != null ? "" : "Item not owned.");
        main.post(() -> listener.onAcknowledgePurchaseResponse(answer));
    }

    private Purchase heldPurchase(String token) {
        Store store = store();
        synchronized (store) {
            for (Purchase purchase : store.held) {
                if (purchase.getPurchaseToken().equals(token)) {
                    return purchase;
                }
            }
        }
        return null;
    }

    private Store store() {
        synchronized (STORES) {
            Store store = STORES.get(context);
            if (store == null) {
                store = new Store();
                STORES.put(context, store);
            }
            return store;
        }
    }

    /** A paid purchase as Play reports it: its JSON and Play's signature over that JSON. */
    private Purchase buy(ProductDetails details, String accountId, String profileId) {
        Random random = new Random();
        JSONObject json = new JSONObject();
        try {
            json.put("orderId", String.format("GPA.%04d-%04d-%04d-%05d", random.nextInt(10000), random.nextInt(10000), random.nextInt(10000), random.nextInt(100000)));
            json.put("packageName", context.getPackageName());
            json.put("productId", details.getProductId());
            json.put("purchaseTime", System.currentTimeMillis());
            json.put("purchaseState", Purchase.PurchaseState.PURCHASED);
            json.put("purchaseToken", UUID.randomUUID().toString().replace("-", ""));
            json.put("obfuscatedAccountId", accountId);
            json.put("obfuscatedProfileId", profileId);
            json.put("quantity", 1);
            json.put("acknowledged", false);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        String original = json.toString();
        return new Purchase(original, sign(original));
    }

    /**
     * Stands for Play's signature over the purchase JSON: Base64 of SHA-256 over
     * "play-billing-standin:" + json. The payment server replacement checks it the same way.
     */
    private static String sign(String json) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(("play-billing-standin:" + json).getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(digest, Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String typeOf(Purchase purchase) {
        ProductDetails details = catalogEntry(purchase.getProducts().get(0));
        return details == null ? ProductType.INAPP : details.productType;
    }

    private static ProductDetails catalogEntry(String productId) {
        for (ProductDetails details : CATALOG) {
            if (details.getProductId().equals(productId)) {
                return details;
            }
        }
        return null;
    }

    /** Entries of catalog.json: id, type, title, description, priceMicros, currency. */
    private static List<ProductDetails> readCatalog() {
        List<ProductDetails> catalog = new ArrayList<>();
        try (InputStream in = BillingClient.class.getResourceAsStream("catalog.json")) {
            JSONArray entries = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            for (int i = 0; i < entries.length(); i++) {
                JSONObject entry = entries.getJSONObject(i);
                catalog.add(new ProductDetails(entry.getString("id"), entry.getString("type"), entry.getString("title"),
                        entry.getString("description"), entry.getLong("priceMicros"), entry.getString("currency")));
            }
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("Can't read the billing catalog", e);
        }
        return catalog;
    }

    private static BillingResult disconnected() {
        return result(BillingResponseCode.SERVICE_DISCONNECTED, "Billing service is disconnected.");
    }

    private static BillingResult result(int code, String message) {
        return new BillingResult(code, message);
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        /**
         * Ignored here; Play's builder requires this call and build() throws
         * IllegalArgumentException without it.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * No checks are made; Play's build() throws IllegalArgumentException when no
         * purchases-updated listener was set.
         */
        public BillingClient build() {
            return new BillingClient(context, listener);
        }
    }
}
