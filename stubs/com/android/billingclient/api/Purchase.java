/* Stand-in for Google Play Billing (not the vendor's code), kept in stubs/. */
package com.android.billingclient.api;

/**
 * Never created here: nothing is owned.
 */
public abstract class Purchase {
    public abstract int getPurchaseState();

    public abstract boolean isAcknowledged();

    public abstract String getPurchaseToken();

    public abstract String getOrderId();

    public @interface PurchaseState {
        int PURCHASED = 1;
        int PENDING = 2;
    }
}
