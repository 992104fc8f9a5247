/*
 * Asks the Xsolla store for the given SKUs and turns each returned item into an FFProduct. The
 * result goes through XsollaManager's payment listener: code 0 with the list on success, or a BI
 * report followed by code 52001 with no list on error.
 */
package com.dalmevia.kds.platform.xsolla.core;

import com.dalmevia.kds.core.BiReportUtil;
import com.dalmevia.kds.core.payment.FFProduct;
import com.xsolla.android.store.XStore;

import java.util.ArrayList;
import java.util.List;

/**
 * Looks product ids up in the Xsolla catalog and answers them through XsollaManager's payment
 * listener: 0 with the items found, or 52001 when the catalog can't be read.
 */
class ViFragment {

    void getProductDetails(List<String> productIds) {
        XStore.getVirtualItems(productIds, new XStore.VirtualItemsCallback() {
            @Override
            public void onSuccess(List<XStore.VirtualItem> items) {
                // Only the items the store returns are listed, so an id it does not know is left
                // out rather than answered as an error.
                List<FFProduct> products = new ArrayList<>();
                for (XStore.VirtualItem item : items) {
                    FFProduct product = new FFProduct();
                    product.setProductId(item.getSku());
                    product.setTitle(item.getName());
                    product.setDescription(item.getDescription());
                    // The price text joins the amount and currency with a space, e.g. amount
                    // "4.99" and currency "USD" give "4.99 USD". The amount is also parsed to a
                    // float, which throws if the store's amount is not a number.
                    product.setPrice(item.getAmount() + " " + item.getCurrency());
                    product.setCurrency(item.getCurrency());
                    product.setAmount(Float.parseFloat(item.getAmount()));
                    products.add(product);
                }
                XsollaManager.getInstance().getPaymentListener().onLocalizedProducts(0,
                        "Acquire product details successful !", products);
            }

            @Override
            public void onError(String errorMessage) {
                BiReportUtil.getInstance().getmBiReportDataListener().OnReportProducts(
                        XsollaManager.BI_PAYMENT_SOURCE, "52001", errorMessage, "1.0.65");
                XsollaManager.getInstance().getPaymentListener().onLocalizedProducts(52001, errorMessage, null);
            }
        });
    }
}
