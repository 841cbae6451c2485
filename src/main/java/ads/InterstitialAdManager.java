/*
 * Keeps a process-wide queue of preloaded AdMob interstitials and decides when one may be shown.
 * tryShowAd is the entry point: it skips premium users, enforces a capping window from remote
 * config, and shows a queued ad through showQueuedAd when one exists. When the queue is empty it
 * loads one, and can show it as soon as it arrives. LoadCallback pushes loaded ads onto the queue
 * and clears the loading flag, while FullScreenCallback clears the showing flag and restamps the
 * capping time on close. The queue, flags and timestamps are static and shared by all callers.
 */
package ads;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import app.billing.RemoteConfigHolder;

import androidx.core.os.BundleKt;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.jalrito.utilscommon.MainApplication;

import java.util.LinkedList;

import kotlin.TuplesKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.StateFlowKt;

import log.Logger;

public final class InterstitialAdManager {
    public static final InterstitialAdManager INSTANCE = new InterstitialAdManager();
    /**
     * Loaded ads are added with push and taken with poll, both at the head, so the newest ad is
     * shown first.
     */
    private static final LinkedList adQueue = new LinkedList<InterstitialAd>();
    // Whether a loaded interstitial is waiting in the queue.
    private static final MutableStateFlow hasAdsState = StateFlowKt.MutableStateFlow(false);
    private static long lastRequestTime;
    /**
     * Milliseconds since the epoch of the last show; the capping window is measured from it.
     */
    private static long lastShownTime;
    /**
     * True while a load is in flight; LoadCallback clears it on either outcome.
     */
    private static boolean loading;
    /**
     * True from the moment an ad is shown until FullScreenCallback sees it dismissed or failing to
     * show.
     */
    private static boolean showing;

    public static final LinkedList getAdQueue() {
        return adQueue;
    }

    public static final void setLastShownTime(long time) {
        lastShownTime = time;
    }

    public static final void setLoading(boolean value) {
        loading = value;
    }

    public static final void setShowing(boolean value) {
        showing = value;
    }

    /**
     * When capping applies, lastShownTime is stamped before the show, so
     * an ad that fails to show still starts the capping window. The showing flag allows only one
     * ad on screen at a time.
     */
    private final void showQueuedAd(Activity activity, boolean ignoreCapping, Function0<Unit> onClosed, Function0<Unit> onFailed) {
        if (showing) {
            return;
        }
        if (!ignoreCapping) {
            lastShownTime = System.currentTimeMillis();
        }
        InterstitialAd ad = (InterstitialAd) adQueue.poll();
        if (ad != null) {
            showing = true;
            ad.setFullScreenContentCallback(new FullScreenCallback(ignoreCapping, onClosed, onFailed));
            ad.show(activity);
            hasAdsState.setValue(!adQueue.isEmpty());
        }
        // Starts a refill with no callbacks whenever the queue is empty, including when the ad
        // just shown was the last one; the application context is passed rather than the activity.
        if (adQueue.size() < 1) {
            loadInterstitialAd(activity.getApplicationContext(), null, null);
        }
    }

    private static final Unit runCallback(Function0<Unit> callBack) {
        if (callBack != null) {
            callBack.invoke();
        }
        return Unit.INSTANCE;
    }

    /**
     * Serves as the onLoaded callback of tryShowAd: the freshly queued ad is shown only when the
     * caller asked for showWhenLoaded, otherwise it stays in the queue.
     */
    private static final Unit runLoadCallback(boolean showWhenLoaded, Activity activity, boolean ignoreCapping, Function0<Unit> onClosed, Function0<Unit> onFailed) {
        if (showWhenLoaded) {
            INSTANCE.showQueuedAd(activity, ignoreCapping, onClosed, onFailed);
        }
        return Unit.INSTANCE;
    }

    public final MutableStateFlow getHasAdsState() {
        return hasAdsState;
    }

    /**
     * Compares elapsed milliseconds with the configured seconds times 1000; with a 30 s cap and a
     * show 10 000 ms ago, 10 000 < 30 000 returns true.
     */
    public final boolean isInCappingTime() {
        Logger.INSTANCE.info("isInCappingTime() - lastInterstitialShownTime = " + RemoteConfigHolder.INSTANCE.getInterstitialCappingSeconds());
        return System.currentTimeMillis() - lastShownTime < RemoteConfigHolder.INSTANCE.getInterstitialCappingSeconds() * 1000L;
    }

    /**
     * Premium users get onFailed, if given, and no request. Otherwise loading is set before the
     * asynchronous load so tryShowAd calls without showWhenLoaded do not start a second one; the
     * result arrives in LoadCallback.
     */
    public final void loadInterstitialAd(Context context, Function0<Unit> onFailed, Function0<Unit> onLoaded) {
        if (MainApplication.from(context).getPrefs().isPremium()) {
            if (onFailed != null) {
                onFailed.invoke();
                return;
            }
            return;
        }
        loading = true;
        Logger.INSTANCE.debug("loadInterstitialAd");
        AdRequest adRequest = new AdRequest.Builder().build();
        String interstitialAdUnitId = MainApplication.from(context).getPrefs().getInterstitialAdUnitId();
        InterstitialAd.load(context, interstitialAdUnitId, adRequest, new LoadCallback(onFailed, onLoaded, context));
    }

    public final void logPaidImpression(Context context, AdValue adValue, String adUnitId, String network) {
        // The value is also sent in currency units: 2 500 000 micros becomes 2.5. A null network
        // is logged as unknown.
        Bundle bundle = BundleKt.bundleOf(TuplesKt.to("valuemicros", Long.valueOf(adValue.getValueMicros())), TuplesKt.to("value", Float.valueOf(((float) adValue.getValueMicros()) / 1000000.0f)), TuplesKt.to("currency", adValue.getCurrencyCode()), TuplesKt.to("precision", Integer.valueOf(adValue.getPrecisionType())), TuplesKt.to("adunitid", adUnitId), TuplesKt.to("network", network == null ? "unknown" : network));
        FirebaseAnalytics.getInstance(context).logEvent("paid_ad_impression", bundle);
    }

    public final void showAd(Activity activity) {
        tryShowAd(activity, false, false, null, null);
    }

    /**
     * showWhenLoaded shows the ad once a fresh load finishes. onClosed fires on close or on skip,
     * and onFailed fires on failure. Premium users return with no callback at all.
     */
    public final void tryShowAd(Activity activity, boolean ignoreCapping, boolean showWhenLoaded, Function0<Unit> onClosed, Function0<Unit> onFailed) {
        if (MainApplication.from(activity.getApplicationContext()).getPrefs().isPremium()) {
            return;
        }
        // Inside the capping window the request counts as skipped: onClosed runs so the caller can
        // continue, and nothing is shown or loaded.
        if (!ignoreCapping && isInCappingTime()) {
            if (onClosed != null) {
                onClosed.invoke();
                return;
            }
            return;
        }
        // A call within 1000 ms of lastRequestTime is treated the same way as capping.
        if (System.currentTimeMillis() - lastRequestTime <= 1000) {
            if (onClosed != null) {
                onClosed.invoke();
                return;
            }
            return;
        }
        if (!adQueue.isEmpty()) {
            showQueuedAd(activity, ignoreCapping, onClosed, onFailed);
            return;
        }
        // With no ad ready and a load already running, a request without showWhenLoaded returns
        // without any callback.
        if (!showWhenLoaded && loading) {
            return;
        }
        try {
            // onFailed is wrapped so a null callback is tolerated; onLoaded either shows the new
            // ad or leaves it queued, depending on showWhenLoaded.
            loadInterstitialAd(activity, () -> runCallback(onFailed), () -> runLoadCallback(showWhenLoaded, activity, ignoreCapping, onClosed, onFailed));
        } catch (Exception e) {
            Logger.INSTANCE.error(e);
            if (onFailed != null) {
                onFailed.invoke();
            }
        }
    }

    public static final class LoadCallback extends InterstitialAdLoadCallback {
        final Function0<Unit> onFailed;
        final Function0<Unit> onLoaded;
        final Context context;

        LoadCallback(Function0<Unit> onFailed, Function0<Unit> onLoaded, Context context) {
            this.onFailed = onFailed;
            this.onLoaded = onLoaded;
            this.context = context;
        }

        private static void logPaidEvent(Context context, InterstitialAd ad, AdValue adValue) {
            InterstitialAdManager.INSTANCE.logPaidImpression(context, adValue, ad.getAdUnitId(), ad.getResponseInfo().getMediationAdapterClassName());
        }

        @Override
        public void onAdFailedToLoad(LoadAdError loadAdError) {
            Logger.INSTANCE.warn("adError = " + loadAdError.getMessage());
            InterstitialAdManager.setLoading(false);
            if (this.onFailed != null) {
                this.onFailed.invoke();
            }
        }

        @Override
        public void onAdLoaded(InterstitialAd interstitialAd) {
            Logger.INSTANCE.debug("onAdLoaded");
            InterstitialAdManager.setLoading(false);
            // Paid events are logged with the ad's unit id and its mediation adapter class name as
            // the network.
            interstitialAd.setOnPaidEventListener(adValue -> logPaidEvent(this.context, interstitialAd, adValue));
            InterstitialAdManager.getAdQueue().push(interstitialAd);
            if (this.onLoaded != null) {
                this.onLoaded.invoke();
            }
            // Recomputed after onLoaded, so it reflects the queue even when onLoaded has already
            // shown and removed this ad.
            InterstitialAdManager.INSTANCE.getHasAdsState().setValue(!InterstitialAdManager.getAdQueue().isEmpty());
        }
    }

    public static final class FullScreenCallback extends FullScreenContentCallback {
        final boolean ignoreCapping;
        final Function0<Unit> onClosed;
        final Function0<Unit> onFailed;

        FullScreenCallback(boolean ignoreCapping, Function0<Unit> onClosed, Function0<Unit> onFailed) {
            this.ignoreCapping = ignoreCapping;
            this.onClosed = onClosed;
            this.onFailed = onFailed;
        }

        @Override
        public void onAdDismissedFullScreenContent() {
            super.onAdDismissedFullScreenContent();
            Logger.INSTANCE.debug("onAdDismissedFullScreenContent");
            InterstitialAdManager.setShowing(false);
            // Stamped again on close, so the capping window runs from dismissal even though
            // showQueuedAd stamped it at show time.
            if (!this.ignoreCapping) {
                InterstitialAdManager.setLastShownTime(System.currentTimeMillis());
            }
            if (this.onClosed != null) {
                this.onClosed.invoke();
            }
        }

        @Override
        public void onAdFailedToShowFullScreenContent(AdError p0) {
            super.onAdFailedToShowFullScreenContent(p0);
            Logger.INSTANCE.debug("onAdFailedToShowFullScreenContent");
            // Clears showing so a later call can show again; unlike dismissal, no capping
            // timestamp is written here.
            InterstitialAdManager.setShowing(false);
            if (this.onFailed != null) {
                this.onFailed.invoke();
            }
        }
    }

    private InterstitialAdManager() {
    }
}
