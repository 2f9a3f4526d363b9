package com.android.billingclient.api;

import java.util.List;

/** Stand-in for the store's billing library (not served here): see BillingClient. */
public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
