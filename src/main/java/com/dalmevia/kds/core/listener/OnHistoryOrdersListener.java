package com.dalmevia.kds.core.listener;

import com.dalmevia.kds.core.payment.FFOrder;

import java.util.List;

/**
 * Result of the paid-orders history query.
 */
public interface OnHistoryOrdersListener {

    void onHistoryOrders(int code, String message, List<FFOrder> orders);
}
