package com.dalmevia.kds.platform.xsolla.core;

import android.app.Application;
import android.os.Handler;

import com.dalmevia.kds.global.util.ThreadPoolManager;
import com.xsolla.android.store.XStore;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Starts the Xsolla purchase of the order just created (XsollaPayHelper.currentOrderId): prices the
 * item from the catalog and asks the payment server for the pay station token. The token is
 * answered on the main thread, "" when it could not be had.
 */
class VmPurchase {
    private final Handler mainHandler;

    VmPurchase(Application application) {
        mainHandler = new Handler(application.getMainLooper());
    }

    void startPurchase(boolean sandbox, String sku, int quantity, Function1<String, Unit> onToken) {
        String orderId = XsollaPayHelper.currentOrderId;
        XStore.getVirtualItems(Collections.singletonList(sku), new XStore.VirtualItemsCallback() {
            @Override
            public void onSuccess(List<XStore.VirtualItem> items) {
                // An item missing from the catalog is not sold: no token.
                if (items.isEmpty()) {
                    answer(onToken, "");
                    return;
                }
                JSONObject request = new JSONObject();
                try {
                    request.put("orderId", orderId);
                    request.put("amount", String.valueOf(Float.parseFloat(items.get(0).getAmount()) * quantity));
                    request.put("currency", items.get(0).getCurrency());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // getTokenRequest blocks, so it runs on the pool.
                ThreadPoolManager.EXECUTOR.execute(() -> answer(onToken, XsollaPayHelper.getTokenRequest(request)));
            }

            @Override
            public void onError(String errorMessage) {
                answer(onToken, "");
            }
        });
    }

    private void answer(Function1<String, Unit> onToken, String token) {
        mainHandler.post(() -> onToken.invoke(token));
    }
}
