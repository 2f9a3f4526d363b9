/*
 * Wraps the Play Billing client for a fixed set of in-app and subscription products, keeping a
 * purchase state per product and cached product details. Construction registers the products,
 * builds the client and connects. A successful setup posts a product-details query and a purchase
 * refresh; a failed setup or a disconnect reconnects with a doubling delay. Purchase lists from
 * refreshes or from the purchase screen go through processPurchases, which checks signatures and
 * then consumes or acknowledges. Product-details, purchase-update, consume and acknowledge results
 * are re-posted to the main looper before they change any state.
 */
package app.billing;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import app.imaging.Utils;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BillingManager implements ProductDetailsResponseListener, BillingClientStateListener, PurchasesUpdatedListener {
    /**
     * Static, so one main-looper handler serves every instance for both re-posting results and
     * delayed reconnects.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Holds one SkuInfo per registered product ID; IDs missing here are logged as unknown and
     * skipped by processPurchases, setSkuState and updateSkuState.
     */
    private final Map skuStates = new HashMap<>();
    private final List inAppSkus;
    private final List subscriptionSkus;
    private final Set consumableSkus;
    private final List productParams;
    private final BillingClient billingClient;
    /**
     * Counts product-details queries sent but not yet answered; runWhenReady starts a new query
     * only while this is zero, and the response handler decrements it without going below zero.
     */
    private int pendingQueries;
    /**
     * Stays null until the first product-details response, which runWhenReady reads as not ready
     * yet. After that it is cleared and refilled on each response, so a failed response leaves it
     * empty rather than null.
     */
    private HashMap skuDetailsMap = null;
    /**
     * Holds product IDs with a consume request in flight; consumePurchase ignores repeats and
     * ConsumeTask removes the ID whatever the result.
     */
    final Set consumingSkus = new HashSet<>();
    /**
     * Starts at 2000 ms, doubles on each scheduleRetry up to 900000 ms, and is reset to 2000 ms by
     * a successful setup.
     */
    private volatile long retryDelayMs = 2000L;
    private String publicKey = "";
    /**
     * Callbacks queued by runWhenReady; the next product-details response runs all of them and
     * empties the list, whether that response succeeded or not.
     */
    private ArrayList pendingCallbacks = new ArrayList<>();
    /**
     * Both timestamps are elapsedRealtime milliseconds and are compared by refreshIfNeeded.
     */
    private long lastPurchaseRefreshMs;
    private long lastSkuQueryMs;
    boolean purchaseInProgress;
    PurchaseListener listener;

    public BillingManager(Application app, String publicKey, String[] inAppSkus, String[] subscriptionSkus, String[] consumableSkus, PurchaseListener listener) {
        this.publicKey = publicKey;
        this.listener = listener;
        // A null array becomes an empty list, so later code can iterate without null checks.
        this.inAppSkus = inAppSkus == null ? new ArrayList() : Arrays.asList(inAppSkus);
        this.productParams = new ArrayList();

        // Only in-app IDs become query entries, each typed INAPP; subscription IDs get a state
        // slot but no details query.
        for (Object sku : this.inAppSkus) {
            productParams.add(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId((String) sku)
                    .setProductType(BillingClient.ProductType.INAPP).build());
        }

        this.subscriptionSkus = subscriptionSkus == null ? new ArrayList() : Arrays.asList(subscriptionSkus);
        this.consumableSkus = new HashSet();
        if (consumableSkus != null) {
            this.consumableSkus.addAll(Arrays.asList(consumableSkus));
        }

        registerSkus(this.inAppSkus);
        registerSkus(this.subscriptionSkus);
        // Starting both timestamps at now makes refreshIfNeeded wait a full interval before its
        // first refresh.
        lastSkuQueryMs = lastPurchaseRefreshMs = SystemClock.elapsedRealtime();
        // enablePendingPurchases lets pending purchases reach updateSkuState, where they become
        // SKU_STATE_PENDING.
        billingClient = BillingClient.newBuilder(app).setListener(this).enablePendingPurchases().build();
        // The static disposed flag is read after the client is built, so a disposed manager keeps
        // its client but never connects.
        if (disposed) {
            return;
        }
        connect();
    }

    /**
     * Exceptions from startConnection are swallowed, and no retry is scheduled here; retries come
     * from setup failure or disconnect callbacks.
     */
    private void connect() {
        if (billingClient == null) {
            return;
        }
        try {
            billingClient.startConnection(this);
        } catch (Throwable ignored) {

        }
    }

    private void consumePurchase(final String sku, final Purchase purchase, final String orderId) {
        Log.d(logTag, "consume: " + sku);
        // One consume per product at a time; a second call before ConsumeTask runs is dropped.
        if (consumingSkus.contains(sku)) {
            return;
        }
        consumingSkus.add(sku);
        ConsumeParams consumeParams = ConsumeParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build();
        billingClient.consumeAsync(consumeParams, (billingResult, purchaseToken) -> onConsumeResult(sku, orderId, purchase, billingResult, purchaseToken));
    }

    /**
     * Only the first product of a purchase is used; a null or empty product list yields null, and
     * callers then skip the purchase.
     */
    static String firstSku(Purchase purchase) {
        List all = purchase.getProducts();
        return all == null || all.isEmpty() ? null : (String) all.get(0);
    }

    final boolean isTampered() {
        // A fixed, unsigned pair must fail verification; success means the verifier was patched.
        return !verifySignature("189234677423422834", "398743732742");
    }

    /**
     * Returns true for an empty ID, a "GPA" prefix, 32 characters or fewer, any character other
     * than a digit or dot, or a second dot. Example: "12345678901234567890.1234567890123" has 34
     * characters and one dot, so it returns false; "GPA.1234" returns true at the prefix check.
     */
    public static boolean isInvalidOrderId(String orderId) {
        if (Utils.isEmpty(orderId)) {
            return true;
        }
        if (orderId.startsWith("GPA")) {
            return true;
        }
        if (orderId.length() <= 32) {
            return true;
        }
        boolean dotEncountered = false;
        for (int i = 0; i < orderId.length(); i++) {
            char c = orderId.charAt(i);
            if ((c < '0' || c > '9') && c != '.') {
                return true;
            }
            if (c == '.') {
                if (dotEncountered) {
                    return true;
                }
                dotEncountered = true;
            }
        }
        return false;
    }

    /**
     * Checks against the key given to the constructor; SignatureVerifier returns false on any
     * empty argument or unparsable key.
     */
    private boolean verifySignature(String signedData, String signature) {
        return SignatureVerifier.verifyPurchase(signedData, signature, publicKey);
    }

    /**
     * The client invokes this off the main thread; posting ConsumeTask moves the state change onto
     * the main looper. The token argument is not used.
     */
    private void onConsumeResult(final String sku, final String orderId, final Purchase purchase, final BillingResult billingResult, final String ignored) {
        Log.d(logTag, "on consumeAsync: " + Thread.currentThread().getName());
        mainHandler.post(new ConsumeTask(this, sku, billingResult, orderId, purchase));
    }

    private void onAcknowledgeResult(final String sku, final String orderId, final Purchase purchase, final BillingResult billingResult) {
        Log.d(logTag, "on acknowledgePurchase: " + Thread.currentThread().getName());
        mainHandler.post(new AcknowledgeTask(this, billingResult, sku, orderId, purchase));
    }

    /**
     * Records each listed purchase's product ID so it escapes the reset at the end; a pending
     * purchase or one with a failing signature still counts.
     */
    private void processPurchases(List purchases, List allSkus) {
        HashSet skusWithValidPurchases = new HashSet();
        if (purchases != null) {
            for (Object object : purchases) {
                Purchase purchase = (Purchase) object;
                String sku = firstSku(purchase);
                if (sku == null) {
                    continue;
                }
                SkuInfo skuInfo = (SkuInfo) skuStates.get(sku);
                if (skuInfo == null) {
                    Log.e(logTag, "Unknown SKU " + sku + ". Check to make sure SKU matches SKUS in the Play developer console.");
                    continue;
                }
                skusWithValidPurchases.add(sku);
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    final String orderId;
                    String orderIdStr = purchase.getOrderId();
                    final String originalJson;
                    String originalJsonStr = purchase.getOriginalJson();
                    final String signature;
                    String signatureStr = purchase.getSignature();

                    orderId = orderIdStr == null? null : new String(orderIdStr);
                    originalJson = originalJsonStr == null ? null : new String(originalJsonStr) ;
                    signature = signatureStr == null? null : new String(signatureStr);

                    // Only purchases that pass the signature check change state or are consumed or
                    // acknowledged; a failing one keeps its previous state.
                    if (verifySignature(originalJson, signature)) {
                        updateSkuState(purchase);
                        // Consumable products are consumed instead of acknowledged, and
                        // ConsumeTask later resets them to unpurchased so they can be bought
                        // again.
                        if (consumableSkus.contains(sku)) {
                            consumePurchase(sku, purchase, orderId);
                            continue;
                        }
                        // Purchases already acknowledged need no request; updateSkuState has just
                        // notified the listener for them if they were newly acknowledged.
                        if (!purchase.isAcknowledged()) {
                            billingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder()
                                            .setPurchaseToken(purchase.getPurchaseToken())
                                            .build()
                                    , billingResult -> onAcknowledgeResult(sku, orderId, purchase, billingResult));
                        }
                    }
                    continue;
                }
                // Non-purchased states such as pending are recorded without a signature check.
                updateSkuState(purchase);
            }
        } else {
            Log.d(logTag, "Empty purchase list.");
        }
        // Example: allSkus [a, b] with a purchase only for a sets b to SKU_STATE_UNPURCHASED.
        // onPurchasesUpdated passes null here, so products absent from its list keep their states.
        if (allSkus != null) {
            for (Object sku : allSkus) {
                if (!skusWithValidPurchases.contains((String) sku)) {
                    setSkuState((String) sku, PurchaseState.SKU_STATE_UNPURCHASED);
                }
            }
        }
    }

    private void querySkuDetails() {
        if (disposed) {
            return;
        }
        // Only in-app products are queried; with none, the timestamp is still stamped so
        // refreshIfNeeded does not keep retrying.
        if (inAppSkus != null && !inAppSkus.isEmpty()) {
            QueryProductDetailsParams params = QueryProductDetailsParams
                    .newBuilder()
                    .setProductList(productParams)
                    .build();

            // results arrive in onProductDetailsResponse
            billingClient.queryProductDetailsAsync(params, this);
            pendingQueries++;
        }
        lastSkuQueryMs = SystemClock.elapsedRealtime();
    }

    /**
     * Empty hook, called by both task classes after a successful consume or acknowledge.
     */
    final void onSkuGranted(String sku, Purchase purchase) {

    }

    final void onPurchaseFinished(String sku, Purchase purchase) {

    }

    private void scheduleRetry() {
        // The delay used is the value before doubling: 2000, 4000, 8000 ms and so on, capped at
        // 900000 ms.
        mainHandler.postDelayed(this::connect, retryDelayMs);
        retryDelayMs = Math.min(retryDelayMs * 2, 15 * 60 * 1000);
    }

    /**
     * Called from ConsumeTask and AcknowledgeTask as well as processPurchases.
     */
    final void setSkuState(String sku, PurchaseState state) {
        SkuInfo skuInfo = (SkuInfo) skuStates.get(sku);
        if (skuInfo == null) {
            Log.e(logTag, "Unknown SKU " + sku + ". Check to make sure SKU matches SKUS in the Play developer console.");
        } else {
            skuInfo.state = state;
        }
    }

    private void updateSkuState(Purchase purchase) {
        String sku = firstSku(purchase);
        if (sku == null) {
            return;
        }
        SkuInfo skuInfo = (SkuInfo) skuStates.get(sku);
        if (skuInfo == null) {
            Log.e(logTag, "Unknown SKU " + sku + ". Check to make sure SKU matches SKUS in the Play developer console.");
        } else {
            // Cases follow Purchase.PurchaseState: 0 unspecified, 1 purchased, 2 pending.
            switch (purchase.getPurchaseState()) {
                case 0:
                    skuInfo.state = PurchaseState.SKU_STATE_UNPURCHASED;
                    break;
                case 1:
                    if (purchase.isAcknowledged()) {
                        // The listener fires only on the change into acknowledged, so repeated
                        // refreshes of the same purchase do not notify again.
                        if (skuInfo.state != PurchaseState.SKU_STATE_PURCHASED_AND_ACKNOWLEDGED) {
                            skuInfo.state = PurchaseState.SKU_STATE_PURCHASED_AND_ACKNOWLEDGED;
                            listener.onPurchased(sku, false);
                        }
                    } else {
                        skuInfo.state = PurchaseState.SKU_STATE_PURCHASED;
                    }
                    break;
                case 2:
                    skuInfo.state = PurchaseState.SKU_STATE_PENDING;
                    break;
                default:
                    Log.e(logTag, "Purchase in unknown state: " + purchase.getPurchaseState());
            }
        }
    }

    private void registerSkus(List skus) {
        if (skus != null && !skus.isEmpty()) {
            for (Object sku : skus) {
                // A product ID listed twice gets a fresh SkuInfo the second time; state stays null
                // until the first update.
                skuStates.put((String) sku, new SkuInfo());
            }
        }
    }

    public String getPrice(String sku) {
        // Returns null until details have loaded, for unknown IDs, and for anything not typed
        // INAPP.
        ProductDetails details = skuDetailsMap == null ? null : (ProductDetails) skuDetailsMap.get(sku);
        if (details == null) {
            return null;
        }
        if (Utils.stringsEqual(details.getProductType(), BillingClient.ProductType.INAPP)) {
            ProductDetails.OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails = details.getOneTimePurchaseOfferDetails();
            return oneTimePurchaseOfferDetails == null ? null : oneTimePurchaseOfferDetails.getFormattedPrice();
        }
        return null;
    }

    public boolean launchPurchaseFlow(Activity activity, String sku) {
        if (disposed) {
            return false;
        }
        // Details must already be cached, so callers wait on runWhenReady before launching.
        ProductDetails details = skuDetailsMap == null ? null : (ProductDetails) skuDetailsMap.get(sku);
        if (details == null) {
            Log.e(logTag, "SkuDetails not found for: " + sku);
            return false;
        }

        List paramsList = new ArrayList();

        paramsList.add(
                BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(details)
                        .build());

        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(paramsList)
                .build();

        // Set before launching so the listener sees it if the result callback comes back; reset
        // here when the response code is not 0, which is OK.
        purchaseInProgress = true;
        BillingResult billingResult = billingClient.launchBillingFlow(activity, billingFlowParams);
        int response = billingResult.getResponseCode();
        if (response != 0) {
            purchaseInProgress = false;
            Log.e(logTag, "Billing failed: + " + billingResult.getDebugMessage());
            return false;
        }

        lastPurchaseRefreshMs = SystemClock.elapsedRealtime();
        return true;
    }

    public void refreshPurchases() {
        if (disposed) {
            return;
        }
        Log.d(logTag, "Refreshing purchases.");
        // Only in-app purchases are queried; subscriptions are never refreshed here.
        if (!inAppSkus.isEmpty()) {
            billingClient.queryPurchasesAsync(
                    QueryPurchasesParams.newBuilder()
                            .setProductType(BillingClient.ProductType.INAPP)
                            .build(),
                    new PurchasesResponseListener() {
                        @Override
                        public void onQueryPurchasesResponse(BillingResult billingResult, List list) {
                            if (billingResult.getResponseCode() == 0) {
                                // Unlike the other client callbacks, this result is not re-posted
                                // to the main looper before processPurchases runs.
                                processPurchases(list, inAppSkus);
                                Log.d(logTag, "Refreshing purchases finished.");
                            } else {
                                Log.e(logTag, "Problem getting purchases: " + billingResult.getDebugMessage());
                            }
                        }
                    });
        }

        // Stamped when the query is sent, not when it answers, so a failed query still delays the
        // next refresh by five minutes.
        lastPurchaseRefreshMs = SystemClock.elapsedRealtime();
    }

    public void refreshIfNeeded() {
        if (disposed) {
            return;
        }
        // Product details are re-queried after 4 hours (14400000 ms); purchases are refreshed
        // after 5 minutes (300000 ms).
        if (lastSkuQueryMs + 4 * 60 * 60 * 1000 < SystemClock.elapsedRealtime()) {
            querySkuDetails();
        }
        if (lastPurchaseRefreshMs + 5 * 60 * 1000 < SystemClock.elapsedRealtime()) {
            refreshPurchases();
        }
    }

    public void runWhenReady(ReadyCallback obj) {
        // A disposed manager answers at once so callers are never left waiting.
        if (disposed) {
            obj.onReady();
            return;
        }
        if (skuDetailsMap == null) {
            pendingCallbacks.add(obj);
            return;
        }
        // An empty map with a ready client and no query in flight triggers a fresh query and
        // defers the callback. An empty map with the client not ready, or with a query pending,
        // falls through to an immediate callback.
        if (skuDetailsMap.isEmpty() && billingClient != null && billingClient.isReady()) {
            if (pendingQueries == 0) {
                pendingCallbacks.add(obj);
                querySkuDetails();
                return;
            }
        }
        obj.onReady();
    }

    @Override
    public void onProductDetailsResponse(BillingResult billingResult, List skuDetailsList) {
        int responseCode = billingResult.getResponseCode();
        final String debugMessage = billingResult.getDebugMessage();

        Log.d(logTag, "onSkuDetailsResponse: " + Thread.currentThread().getName() + " - " + responseCode + " " + debugMessage);

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Clearing before the response-code check means any failed response empties the
                // cache.
                if (skuDetailsMap == null) {
                    skuDetailsMap = new HashMap();
                } else {
                    skuDetailsMap.clear();
                }


                switch (responseCode) {
                    case BillingClient.BillingResponseCode.OK:
                        if (skuDetailsList != null && !skuDetailsList.isEmpty()) {
                            for (Object object : skuDetailsList) {
                                ProductDetails productDetails = (ProductDetails) object;
                                String sku = productDetails.getProductId();
                                skuDetailsMap.put(sku, productDetails);
                            }
                            break;
                        }
                        Log.e(logTag, "onSkuDetailsResponse: Found null or empty SkuDetails. Check to see if the SKUs you requested are correctly published in the Google Play Console.");
                        break;
                    case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                    case BillingClient.BillingResponseCode.USER_CANCELED:
                    case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                    case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                    case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                    case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                    case BillingClient.BillingResponseCode.ERROR:
                        break;
                    default:
                        Log.d(logTag, "not expected");
                        break;
                }

                if (responseCode == BillingClient.BillingResponseCode.OK) {
                    lastSkuQueryMs = SystemClock.elapsedRealtime();
                } else {
                    // Setting -14400000 makes refreshIfNeeded's check -14400000 + 14400000 = 0 <
                    // elapsedRealtime true, so the next call re-queries at once.
                    lastSkuQueryMs = -4 * 60 * 60 * 1000;
                }
                if (pendingQueries > 0) {
                    pendingQueries--;
                }

                // Waiting callbacks run even after a failed query, with an empty map.
                if (!pendingCallbacks.isEmpty()) {
                    for (Object readyCallback : pendingCallbacks) {
                        ((ReadyCallback) readyCallback).onReady();
                    }
                    pendingCallbacks.clear();
                }
            }
        });
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List purchases) {

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                switch (billingResult.getResponseCode()) {
                    case BillingClient.BillingResponseCode.OK:
                        if (purchases != null && !purchases.isEmpty()) {
                            // Returns before the timestamp and flag updates at the end, so those
                            // run only for the other branches.
                            processPurchases(purchases, null);
                            return;
                        }
                        Log.d(logTag, "Null or empty Purchase List Returned from OK response!");
                        // An OK result without purchases falls back to a full refresh of in-app
                        // purchases.
                        refreshPurchases();
                        break;
                    case BillingClient.BillingResponseCode.USER_CANCELED:
                        Log.i(logTag, "onPurchasesUpdated: User canceled the purchase");
                        break;
                    case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                        Log.i(logTag, "onPurchasesUpdated: The user already owns this item");
                        refreshPurchases();
                        break;
                    case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                        Log.e(logTag, "onPurchasesUpdated: Developer error means that Google Play " +
                                "does not recognize the configuration. If you are just getting started, " +
                                "make sure you have configured the application correctly in the " +
                                "Google Play Console. The SKU product ID must match and the APK you " +
                                "are using must be signed with release keys."
                        );
                        break;
                    default:
                        Log.d(logTag, "BillingResult [" + billingResult.getResponseCode() + "]: " + billingResult.getDebugMessage());
                        break;
                }
                lastPurchaseRefreshMs = SystemClock.elapsedRealtime();
                purchaseInProgress = false;
            }
        });
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();

        Log.d(logTag, "onBillingSetupFinished: " + Thread.currentThread().getName() + " - " + responseCode + " " + debugMessage);

        // A failed setup reconnects after retryDelayMs; a success resets the delay and posts the
        // first details query and purchase refresh onto the main looper.
        if (responseCode != BillingClient.BillingResponseCode.OK) {
            scheduleRetry();
        } else {
            retryDelayMs = 2000L;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    querySkuDetails();
                    refreshPurchases();
                }
            });
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
        scheduleRetry();
    }

    /**
     * state stays null from registration until the first update.
     */
    private static class SkuInfo {
        PurchaseState state;
    }

    enum PurchaseState {
        SKU_STATE_UNPURCHASED,
        SKU_STATE_PENDING,
        SKU_STATE_PURCHASED,
        SKU_STATE_PURCHASED_AND_ACKNOWLEDGED
    }

    public static String logTag = "billing";

    /**
     * Static and public, so one flag governs every instance; most public methods and
     * querySkuDetails return early when it is set.
     */
    public static boolean disposed;

    public interface PurchaseListener {

        /**
         * fromPurchaseFlow is false from updateSkuState and comes from purchaseInProgress in
         * AcknowledgeTask.
         */
        void onPurchased(String sku, boolean fromPurchaseFlow);

        void onConsumed(String sku);
    }

    /**
     * Called by runWhenReady, either at once or after the next product-details response.
     */
    public interface ReadyCallback {
        void onReady();
    }
}
