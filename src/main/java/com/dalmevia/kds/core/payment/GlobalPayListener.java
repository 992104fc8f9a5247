package com.dalmevia.kds.core.payment;

import java.util.List;

/**
 * Payment results: product query, purchase finished, repaired order and detected purchase.
 */
public interface GlobalPayListener {

    void onPayFinish(int code, String message, FFOrder order);

    void onLocalizedProducts(int code, String message, List<FFProduct> products);

    void onRepairOrder(int code, String message, FFOrder order);

    void onPurchasedFinish(FFOrder order);
}
