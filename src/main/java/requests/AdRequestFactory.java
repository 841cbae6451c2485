/*
 * Makes ad requests with no custom settings, from one shared instance held in Companion.
 */
package requests;

import com.google.android.gms.ads.AdRequest;

public final class AdRequestFactory {
    public static final AdRequestFactory Companion = new AdRequestFactory();

    private AdRequestFactory() {
    }

    public AdRequest create() {
        return new AdRequest.Builder().build();
    }
}
