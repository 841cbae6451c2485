/* Stand-in for Google Play Billing (not the vendor's code), kept in stubs/. */
package com.android.billingclient.api;

import java.util.List;

/**
 * Never created here: product queries answer with an empty list.
 */
public abstract class ProductDetails {
    /**
     * Abstract here, unlike the library, whose getters return product data sent by Google Play.
     */
    public abstract String getProductId();

    public abstract String getProductType();

    public abstract OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails();

    public abstract List<SubscriptionOfferDetails> getSubscriptionOfferDetails();

    public abstract static class OneTimePurchaseOfferDetails {
        public abstract String getFormattedPrice();
    }

    public abstract static class SubscriptionOfferDetails {
        public abstract String getOfferToken();

        public abstract PricingPhases getPricingPhases();
    }

    public abstract static class PricingPhases {
        public abstract List<PricingPhase> getPricingPhaseList();
    }

    public abstract static class PricingPhase {
        public abstract int getBillingCycleCount();

        public abstract String getBillingPeriod();

        public abstract String getFormattedPrice();

        public abstract long getPriceAmountMicros();

        public abstract int getRecurrenceMode();
    }
}
