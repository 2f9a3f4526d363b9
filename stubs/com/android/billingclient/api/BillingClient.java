package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the store's billing client (the real library is not served here). It answers as an
 * unpaid store: its catalogue and purchases start empty, only a test's own call adds a product or
 * a purchase, and a purchase flow ends without payment. Every answer arrives on the main thread,
 * as the real client's do.
 */
public class BillingClient {
    public interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public interface ProductType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public interface ConsumeResponseListener {
        void onConsumeResponse(BillingResult billingResult, String purchaseToken);
    }

    public interface AcknowledgePurchaseResponseListener {
        void onAcknowledgePurchaseResponse(BillingResult billingResult);
    }

    private static final List<ProductDetails> catalogue = new ArrayList<>();
    private static final List<Purchase> purchases = new ArrayList<>();

    /** For tests only: the store offers the product. */
    public static void addProduct(ProductDetails product) {
        catalogue.add(product);
    }

    /** For tests only: the store holds the purchase. */
    public static void addPurchase(Purchase purchase) {
        purchases.add(purchase);
    }

    /** For tests only: the store is empty again. */
    public static void clearStore() {
        catalogue.clear();
        purchases.clear();
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;
    private final boolean pendingPurchases;
    private boolean ready;

    private BillingClient(Builder builder) {
        listener = builder.listener;
        pendingPurchases = builder.pendingPurchases;
    }

    /**
     * The context is ignored, and build() accepts a client with no listener, unlike the Play
     * Billing Library, which throws when no purchases-updated listener is set.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;
        private boolean pendingPurchases;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            pendingPurchases = true;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(this);
        }
    }

    private static BillingResult result(int code, String message) {
        return new BillingResult(code, message);
    }

    private static ProductDetails find(String productId) {
        for (ProductDetails product : catalogue)
            if (product.getProductId().equals(productId))
                return product;
        return null;
    }

    private static Purchase findPurchase(String token) {
        for (Purchase purchase : purchases)
            if (purchase.getPurchaseToken().equals(token))
                return purchase;
        return null;
    }

    /**
     * Always connects on the next main-loop turn and never calls onBillingServiceDisconnected,
     * whereas the library's client can fail to connect and reports lost connections there.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        mainHandler.post(() -> {
            ready = true;
            stateListener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        mainHandler.post(() -> {
            List<ProductDetails> found = new ArrayList<>();
            if (!ready) {
                responseListener.onProductDetailsResponse(result(BillingResponseCode.SERVICE_DISCONNECTED, "not connected"), found);
                return;
            }
            for (QueryProductDetailsParams.Product wanted : params.products) {
                ProductDetails product = find(wanted.productId);
                if (product != null && product.getProductType().equals(wanted.productType))
                    found.add(product);
            }
            responseListener.onProductDetailsResponse(result(BillingResponseCode.OK, ""), found);
        });
    }

    /** The purchases of products of the given type, or of products that the catalogue no longer holds. */
    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        mainHandler.post(() -> {
            List<Purchase> found = new ArrayList<>();
            if (!ready) {
                responseListener.onQueryPurchasesResponse(result(BillingResponseCode.SERVICE_DISCONNECTED, "not connected"), found);
                return;
            }
            for (Purchase purchase : purchases) {
                ProductDetails product = find(purchase.getProducts().get(0));
                boolean typeMatches = product == null || product.getProductType().equals(params.productType);
                if (typeMatches && (pendingPurchases || purchase.getPurchaseState() != Purchase.PurchaseState.PENDING))
                    found.add(purchase);
            }
            responseListener.onQueryPurchasesResponse(result(BillingResponseCode.OK, ""), found);
        });
    }

    /** The flow of an offered product opens and ends unpaid, or as already owned. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready)
            return result(BillingResponseCode.SERVICE_DISCONNECTED, "not connected");
        // The activity is ignored and no purchase screen opens; the library opens the store's
        // screen and reports the buyer's own result to the listener.
        String productId = params.products.get(0).productDetails.getProductId();
        if (find(productId) == null)
            return result(BillingResponseCode.ITEM_UNAVAILABLE, "not offered: " + productId);
        boolean owned = false;
        for (Purchase purchase : purchases)
            owned |= purchase.getProducts().contains(productId) && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED;
        final int outcome = owned ? BillingResponseCode.ITEM_ALREADY_OWNED : BillingResponseCode.USER_CANCELED;
        mainHandler.post(() -> listener.onPurchasesUpdated(result(outcome, "no payment"), null));
        return result(BillingResponseCode.OK, "");
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        // Answers without checking the connection, as consumeAsync does too, unlike the library,
        // which answers SERVICE_DISCONNECTED before the client is connected.
        mainHandler.post(() -> {
            Purchase purchase = findPurchase(params.purchaseToken);
            if (purchase == null) {
                responseListener.onAcknowledgePurchaseResponse(result(BillingResponseCode.ITEM_NOT_OWNED, "unknown token"));
                return;
            }
            purchase.acknowledged = true;
            responseListener.onAcknowledgePurchaseResponse(result(BillingResponseCode.OK, ""));
        });
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        mainHandler.post(() -> {
            Purchase purchase = findPurchase(params.purchaseToken);
            if (purchase == null) {
                responseListener.onConsumeResponse(result(BillingResponseCode.ITEM_NOT_OWNED, "unknown token"), params.purchaseToken);
                return;
            }
            purchases.remove(purchase);
            responseListener.onConsumeResponse(result(BillingResponseCode.OK, ""), params.purchaseToken);
        });
    }
}
