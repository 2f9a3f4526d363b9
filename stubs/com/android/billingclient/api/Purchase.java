package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

/** Stand-in for the store's billing library (not served here): see BillingClient. */
public class Purchase {
    public interface PurchaseState {
        int UNSPECIFIED_STATE = 0;
        int PURCHASED = 1;
        int PENDING = 2;
    }

    private final String productId;
    private final int purchaseState;
    private final String orderId;
    private final String purchaseToken;
    private final String signature;
    boolean acknowledged;

    public Purchase(String productId, int purchaseState, String orderId, String purchaseToken, String signature) {
        this.productId = productId;
        this.purchaseState = purchaseState;
        this.orderId = orderId;
        this.purchaseToken = purchaseToken;
        this.signature = signature;
    }

    public List<String> getProducts() {
        return Collections.singletonList(productId);
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    /** The signed data: what the store says of the purchase. */
    public String getOriginalJson() {
        // Assembled from four fields, whereas the library returns the store's JSON as it came,
        // with more fields such as purchaseTime.
        return String.format("{\"orderId\":\"%s\",\"productId\":\"%s\",\"purchaseState\":%d,\"purchaseToken\":\"%s\"}",
                orderId, productId, purchaseState, purchaseToken);
    }

    public String getSignature() {
        return signature;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }
}
