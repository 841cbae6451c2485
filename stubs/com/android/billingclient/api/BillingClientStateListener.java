/* Stand-in for Google Play Billing (not the vendor's code), kept in stubs/. */
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
