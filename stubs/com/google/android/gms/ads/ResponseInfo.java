/* Stand-in for Google AdMob (not the vendor's code), kept in stubs/. */
package com.google.android.gms.ads;

/**
 * Never created here: only loaded interstitials carry one, and none loads.
 */
public abstract class ResponseInfo {
    public abstract String getMediationAdapterClassName();
}
