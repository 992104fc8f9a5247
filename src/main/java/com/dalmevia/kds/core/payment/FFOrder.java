/*
 * Holds one payment order as plain mutable fields with getters and setters, and takes its identity
 * from orderId alone. equals and hashCode both read only orderId, so a copy with a different
 * amount or receipt still matches. The object can serve as a key in hash-based collections as long
 * as its orderId is not changed while it is stored.
 */
package com.dalmevia.kds.core.payment;

import org.json.JSONObject;

import java.util.Objects;

/**
 * A payment order shared by the Google Play and Xsolla flows, the local order table and Unity.
 * Two orders are equal when their order ids are, so an order read back from the database matches
 * the one in progress.
 */
public class FFOrder {
    private String userId;
    private String playerId;
    private String serverId;
    private String orderId;
    private String productId;
    private String productName;
    private String payload;
    /**
     * amount is a float, so some decimal prices are not stored exactly; currency is kept in its
     * own field.
     */
    private float amount;
    private String currency;
    private String transactionId;
    private String channel;
    private String gameId;
    /**
     * The underscore carries into the accessor names, getPackage_channel and setPackage_channel.
     */
    private String package_channel;
    private JSONObject receipt;
    private String orderInfo;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getPlayerId() {
        return playerId;
    }

    public void setPlayerId(String playerId) {
        this.playerId = playerId;
    }

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getPayload() {
        return payload;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }

    public float getAmount() {
        return amount;
    }

    public void setAmount(float amount) {
        this.amount = amount;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getGameId() {
        return gameId;
    }

    public void setGameId(String gameId) {
        this.gameId = gameId;
    }

    public String getPackage_channel() {
        return package_channel;
    }

    public void setPackage_channel(String package_channel) {
        this.package_channel = package_channel;
    }

    public JSONObject getReceipt() {
        return receipt;
    }

    public void setReceipt(JSONObject receipt) {
        this.receipt = receipt;
    }

    public String getOrderInfo() {
        return orderInfo;
    }

    public void setOrderInfo(String orderInfo) {
        this.orderInfo = orderInfo;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // instanceof also rejects null, so equals(null) is false.
        if (!(o instanceof FFOrder)) return false;
        // An order whose orderId is null equals only itself: the instance check above covers that
        // case, and this line returns false for any other object.
        return orderId != null && orderId.equals(((FFOrder) o).orderId);
    }

    @Override
    public int hashCode() {
        // Objects.hashCode gives 0 for a null orderId, which stays consistent with equals, since
        // unequal objects may share a hash.
        return Objects.hashCode(orderId);
    }

    @Override
    public String toString() {
        // Prints eleven of the fields and leaves out gameId, package_channel, receipt and
        // orderInfo; null fields appear as the text null.
        return "FFOrder{orderId=" + orderId + ", productId=" + productId + ", productName=" + productName
                + ", amount=" + amount + ", currency=" + currency + ", userId=" + userId + ", playerId=" + playerId
                + ", serverId=" + serverId + ", channel=" + channel + ", transactionId=" + transactionId
                + ", payload=" + payload + "}";
    }
}
