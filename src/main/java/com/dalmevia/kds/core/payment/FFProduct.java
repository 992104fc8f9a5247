/*
 * Holds a product's ids, display text, price and payload as mutable fields with no validation. The
 * class defines no equals or hashCode, so two instances compare by identity.
 */
package com.dalmevia.kds.core.payment;

/**
 * A store product: either a purchase request from the game or localized details from the store.
 */
public class FFProduct {
    private String productId;
    /**
     * realProductId is independent of productId; nothing here links the two or derives one from
     * the other.
     */
    private String realProductId;
    private String title;
    private String description;
    private String currency;
    /**
     * price is a String while amount is a float, so a formatted price text and a numeric amount
     * are held side by side, each with its own setter, and they can disagree.
     */
    private String price;
    private String payload;
    private float amount;

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getRealProductId() {
        return realProductId;
    }

    public void setRealProductId(String realProductId) {
        this.realProductId = realProductId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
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

    @Override
    public String toString() {
        // Leaves out description; null fields print as the text null.
        return "FFProduct{productId=" + productId + ", realProductId=" + realProductId + ", title=" + title
                + ", price=" + price + ", amount=" + amount + ", currency=" + currency + ", payload=" + payload + "}";
    }
}
