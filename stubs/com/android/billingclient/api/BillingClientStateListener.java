package com.android.billingclient.api;

/** Stand-in for the store's billing library (not served here): see BillingClient. */
public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
