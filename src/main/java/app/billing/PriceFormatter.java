/*
 * Builds the display price string for a Play Billing product. One-time products return their
 * offer's formatted price unchanged. Subscriptions use only the first subscription offer. Its
 * pricing phases are scanned for a free trial length, an intro price (recurrence mode 2 or 3) and
 * a recurring price (mode 1), with period strings turned into day counts by
 * BillingManager.parsePeriodToDays. The chosen price gets a weekly, yearly or monthly suffix from
 * string resources, and is wrapped in a trial message when a free phase was found; missing or
 * empty data yields an empty string.
 */
package app.billing;

import android.content.Context;

import com.android.billingclient.api.ProductDetails;
import com.jalrito.lockhide.file.R;

import java.text.MessageFormat;
import java.util.Iterator;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import log.Logger;

public abstract class PriceFormatter {
    public static final String getFormattedPrice(ProductDetails productDetails, Context context) {
        String firstPaidPeriod;
        String formattedPrice;
        String firstPaidPrice;
        // Both arguments are checked first, so a null one throws before any billing data is read.
        Intrinsics.checkNotNullParameter(productDetails, "<this>");
        Intrinsics.checkNotNullParameter(context, "context");
        int trialDays = 0;
        // Product type "inapp" is a one-time purchase; when it has no offer details or no
        // formatted price, control falls through to the empty return at the end.
        if (Intrinsics.areEqual(productDetails.getProductType(), "inapp")) {
            ProductDetails.OneTimePurchaseOfferDetails offerDetails = productDetails.getOneTimePurchaseOfferDetails();
            if (offerDetails != null && (formattedPrice = offerDetails.getFormattedPrice()) != null) {
                return formattedPrice;
            }
        } else {
            List<ProductDetails.SubscriptionOfferDetails> offers = productDetails.getSubscriptionOfferDetails();
            // Only the first subscription offer is read; a null or empty offer list also ends in
            // the final empty return.
            ProductDetails.SubscriptionOfferDetails next = offers != null ? (ProductDetails.SubscriptionOfferDetails) CollectionsKt.firstOrNull(offers) : null;
            if (next != null) {
                ProductDetails.PricingPhases pricingPhases = next.getPricingPhases();
                // Missing pricing phases, a null phase list and an empty phase list each give an
                // empty string.
                if (pricingPhases == null) {
                    return "";
                }
                List<ProductDetails.PricingPhase> paid = pricingPhases.getPricingPhaseList();
                if (paid == null) {
                    return "";
                }
                if (paid.isEmpty()) {
                    return "";
                }
                String trialPrice = "";
                String introPrice = "";

                // billingPeriodDays holds the intro phase period and basePeriodDays the mode 1
                // phase period until the two are reconciled after the loop.
                int billingPeriodDays = 0;
                int basePeriodDays = 0;
                // Each phase can set trialDays (zero-priced phase), introPrice (first priced phase
                // with recurrence mode 2 or 3) or trialPrice (first priced phase with mode 1). trialDays
                // is overwritten on each match, so the last zero-priced phase with a period wins.
                for (ProductDetails.PricingPhase phase : paid) {
                    Logger.DEFAULT.debug("getFormattedPrice - Phase: " + phase.getFormattedPrice() + ", micros " + phase.getPriceAmountMicros() + ", period " + phase.getBillingPeriod() + ", recurrence " + phase.getBillingCycleCount());

                    // A free phase with a billing period is the trial
                    if (phase.getPriceAmountMicros() == 0) {
                        String period = phase.getBillingPeriod();
                        Intrinsics.checkNotNullExpressionValue(period, "getBillingPeriod(...)");
                        // A blank period leaves trialDays unchanged, so such a free phase does not
                        // count as a trial.
                        if (!StringsKt.isBlank(period)) {
                            BillingManager billingManager = BillingManager.INSTANCE;
                            String periodValue = phase.getBillingPeriod();
                            Intrinsics.checkNotNullExpressionValue(periodValue, "getBillingPeriod(...)");
                            trialDays = billingManager.parsePeriodToDays(periodValue);
                        }
                    }

                    if (phase.getPriceAmountMicros() > 0) {
                        String period2 = phase.getBillingPeriod();
                        Intrinsics.checkNotNullExpressionValue(period2, "getBillingPeriod(...)");
                        if (!StringsKt.isBlank(period2)) {
                            // Only the first priced phase with mode 2 or 3 becomes the intro
                            // price; later ones are skipped because introPrice is then non-empty.
                            if (introPrice.length() == 0) {
                                if (phase.getRecurrenceMode() == 2 || phase.getRecurrenceMode() == 3) {
                                    introPrice = phase.getFormattedPrice();
                                    BillingManager billingManager2 = BillingManager.INSTANCE;
                                    String periodValue2 = phase.getBillingPeriod();
                                    Intrinsics.checkNotNullExpressionValue(periodValue2, "getBillingPeriod(...)");
                                    billingPeriodDays = billingManager2.parsePeriodToDays(periodValue2);
                                }
                            }
                            // Likewise only the first priced mode 1 phase is kept, with its period
                            // stored as basePeriodDays.
                            if (trialPrice.length() == 0 && phase.getRecurrenceMode() == 1) {
                                trialPrice = phase.getFormattedPrice();
                                BillingManager billingManager3 = BillingManager.INSTANCE;
                                String periodValue3 = phase.getBillingPeriod();
                                Intrinsics.checkNotNullExpressionValue(periodValue3, "getBillingPeriod(...)");
                                basePeriodDays = billingManager3.parsePeriodToDays(periodValue3);
                            }
                        }
                    }
                }

                // When only an intro phase matched, its price and period are used. Otherwise the
                // period of the recurrence mode 1 phase applies, and it is 0 when no such phase was found.
                if (trialPrice.length() == 0 && introPrice.length() > 0) {
                    trialPrice = introPrice;
                } else {
                    billingPeriodDays = basePeriodDays;
                }
                // Neither kind matched, for example because every priced phase has a blank period
                // or another recurrence mode; the first phase with a positive price then supplies
                // both price and period, and with no priced phase the price stays empty and an
                // empty period string is parsed.
                if (trialPrice.length() == 0 && introPrice.length() == 0) {
                    Intrinsics.checkNotNullExpressionValue(next.getPricingPhases().getPricingPhaseList(), "getPricingPhaseList(...)");
                    Iterable phaseList = (Iterable) next.getPricingPhases().getPricingPhaseList();
                    Object firstPaidPhase = null;
                    Iterator<Object> iterator = phaseList.iterator();
                    while (iterator.hasNext()) {
                        Object element = iterator.next();
                        if (((ProductDetails.PricingPhase) element).getPriceAmountMicros() > 0) {
                            firstPaidPhase = element;
                            break;
                        }
                    }
                    ProductDetails.PricingPhase pricingPhase = (ProductDetails.PricingPhase) firstPaidPhase;
                    if (pricingPhase != null && (firstPaidPrice = pricingPhase.getFormattedPrice()) != null) {
                        trialPrice = firstPaidPrice;
                    }

                    BillingManager billingManager4 = BillingManager.INSTANCE;
                    Intrinsics.checkNotNullExpressionValue(next.getPricingPhases().getPricingPhaseList(), "getPricingPhaseList(...)");
                    Iterable phaseList2 = (Iterable) next.getPricingPhases().getPricingPhaseList();
                    Object firstPaidPhase2 = null;
                    Iterator<Object> iterator2 = phaseList2.iterator();
                    while (iterator2.hasNext()) {
                        Object element2 = iterator2.next();
                        if (((ProductDetails.PricingPhase) element2).getPriceAmountMicros() > 0) {
                            firstPaidPhase2 = element2;
                            break;
                        }
                    }
                    ProductDetails.PricingPhase pricingPhase2 = (ProductDetails.PricingPhase) firstPaidPhase2;
                    billingPeriodDays = billingManager4.parsePeriodToDays((pricingPhase2 == null || (firstPaidPeriod = pricingPhase2.getBillingPeriod()) == null) ? "" : firstPaidPeriod);
                }
                // A zero day count leaves the price without a suffix. Example: one mode 1 phase
                // "$4.99" whose period parses to 30 gets the monthly resource, since only exactly
                // 7 selects weekly and exactly 365 selects yearly.
                if (billingPeriodDays != 0) {
                    String format;
                    if (billingPeriodDays != 7) {
                        if (billingPeriodDays != 365) {
                            String string = context.getString(R.string.price_with_monthly_suffix);
                            // trialPrice is the first format argument; apostrophes in the resource
                            // pattern are read as MessageFormat quoting, not printed literally.
                            format = MessageFormat.format(string, trialPrice);

                        } else {
                            String string1 = context.getString(R.string.price_with_yearly_suffix);
                            format = MessageFormat.format(string1, trialPrice);
                        }

                    } else {
                        String string2 = context.getString(R.string.price_with_weekly_suffix);
                        format = MessageFormat.format(string2, trialPrice);
                    }
                    trialPrice = format;
                }

                // A positive trial length takes precedence, with the suffixed price as argument 0
                // and the day count as argument 1. Example: a free phase parsing to 3 days, then a
                // mode 1 phase "$4.99" parsing to 30, gives the monthly "$4.99" text inside the
                // 3-day trial message.
                if (trialDays > 0) {
                    String string = context.getString(R.string.price_after_number_days_trial);

                    String format;

                    format = MessageFormat.format(string, trialPrice, trialDays);
                    return format;

                } else {
                    // Without a trial, the suffixed price is returned in every case.
                    if (introPrice.length() > 0) {
                        if (!Intrinsics.areEqual(introPrice, trialPrice)) {
                            return trialPrice;
                        }
                    }
                    return trialPrice;
                }
            }
        }
        // Reached for one-time products without a price and for subscriptions without offers.
        return "";
    }
}
