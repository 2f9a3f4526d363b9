/*
 * Runs on the main thread once a consume request finishes. On an OK result it resets the product
 * to unpurchased so it can be bought again. It notifies the listener under the same two checks
 * AcknowledgeTask uses, then calls the manager's completion hooks. A failed result is only logged.
 */
package app.billing;

import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

class ConsumeTask implements Runnable {
    final BillingManager manager;
    final String sku;
    final BillingResult result;
    final String orderId;
    final Purchase purchase;

    ConsumeTask(BillingManager manager, String sku, BillingResult result, String orderId, Purchase purchase) {
        this.manager = manager;
        this.sku = sku;
        this.result = result;
        this.orderId = orderId;
        this.purchase = purchase;
    }

    @Override
    public void run() {
        // Removed before checking the result, so a failed consume does not block later consume
        // attempts for this product.
        manager.consumingSkus.remove(sku);
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            Log.d(BillingManager.logTag, "Consumption successful. Delivering entitlement.");
            manager.setSkuState(sku, BillingManager.PurchaseState.SKU_STATE_UNPURCHASED);
            if (BillingManager.isInvalidOrderId(orderId)) {
                if (manager.isTampered()) {
                    manager.listener.onConsumed(sku);
                }
            }
            manager.onSkuGranted(sku, purchase);
            manager.onPurchaseFinished(sku, purchase);
        } else {
            Log.e(BillingManager.logTag, "Error while consuming: " + result.getDebugMessage());
        }
        Log.d(BillingManager.logTag, "End consumption flow.");
    }
}
