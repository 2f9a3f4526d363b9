/*
 * Runs on the main thread once an acknowledgement request finishes. On an OK response it marks the
 * product acknowledged on the owning manager. It notifies the listener only when both
 * isInvalidOrderId and isTampered return true, then calls the manager's two completion hooks. Any
 * other response code changes nothing.
 */
package app.billing;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

class AcknowledgeTask implements Runnable {
    final BillingManager manager;
    final BillingResult result;
    final String sku;
    final String orderId;
    final Purchase purchase;

    AcknowledgeTask(BillingManager manager, BillingResult result, String sku, String orderId, Purchase purchase) {
        this.manager = manager;
        this.result = result;
        this.sku = sku;
        this.orderId = orderId;
        this.purchase = purchase;
    }

    @Override
    public void run() {
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            manager.setSkuState(sku, BillingManager.PurchaseState.SKU_STATE_PURCHASED_AND_ACKNOWLEDGED);
            if (BillingManager.isInvalidOrderId(orderId)) {
                if (manager.isTampered()) {
                    // Passes the manager's purchaseInProgress flag, which launchPurchaseFlow sets
                    // just before opening the purchase screen.
                    manager.listener.onPurchased(sku, manager.purchaseInProgress);
                }
            }
            manager.onSkuGranted(sku, purchase);
            manager.onPurchaseFinished(sku, purchase);
        }
    }
}
