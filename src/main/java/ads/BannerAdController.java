/*
 * Places an adaptive AdMob banner into a host FrameLayout and manages its lifecycle. showBanner
 * checks the premium flag. Premium users get a hidden container. Everyone else gets a new AdView
 * from setupAdView, sized by getAdSize from the container width and loaded with a request from
 * AdRequestFactory. pauseBanner, resumeBanner and destroyBanner forward to the current AdView and
 * do nothing before the first banner exists. BannerAdListener only logs load results.
 */
package ads;

import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.jalrito.lockhide.file.R;
import com.jalrito.utilscommon.sharedpreferences.AppPreferences;

import log.Logger;

import requests.AdRequestFactory;

import ui.ThemeColors;

public final class BannerAdController {
    /**
     * Null until the first setupAdView call, then replaced on every later call.
     */
    private AdView adView;
    private final AppCompatActivity activity;
    private final FrameLayout container;
    /**
     * Source of the premium flag and the banner ad unit id.
     */
    private final AppPreferences prefs;

    public BannerAdController(AppCompatActivity activity, FrameLayout container) {
        this.prefs = new AppPreferences(activity.getApplicationContext());
        this.container = container;
        this.activity = activity;
    }

    /**
     * Each call destroys the previous AdView and replaces the container's children with a fresh
     * one. The container height is set to the adaptive banner height before the views are added.
     */
    private final void setupAdView() {
        destroyBanner();
        AdView adView = new AdView(this.activity);
        this.adView = adView;
        adView.setAdUnitId(this.prefs.getBannerAdUnitId());
        AdSize adSize = getAdSize();
        Logger.INSTANCE.info("adSize: " + adSize.getWidth() + "x" + adSize.getHeightInPixels(this.activity));
        ViewGroup.LayoutParams layoutParams = this.container.getLayoutParams();
        layoutParams.height = adSize.getHeightInPixels(this.activity);
        this.container.setLayoutParams(layoutParams);
        this.adView.setAdSize(adSize);
        this.container.removeAllViews();
        // A 2-pixel strip tinted with the theme's colorPrimary goes into the container before the
        // AdView.
        View view = new View(this.activity);
        view.setBackgroundColor(ThemeColors.INSTANCE.resolveColor(this.activity, R.attr.colorPrimary));
        this.container.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 2));
        this.container.addView(this.adView);
        this.adView.setAdListener(new BannerAdListener());
        this.adView.loadAd(AdRequestFactory.Companion.create());
    }

    /**
     * Converts the available width from pixels to dp, the unit the adaptive size call takes.
     * Before layout the container width is 0, so the display width is used instead; for example
     * 1080 px at density 2.75 gives (int) 392.7 = 392 dp.
     */
    private final AdSize getAdSize() {
        Display defaultDisplay = this.activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        defaultDisplay.getMetrics(displayMetrics);
        float density = displayMetrics.density;
        float width = this.container.getWidth();
        if (width == 0.0f) {
            width = displayMetrics.widthPixels;
        }
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this.activity, (int) (width / density));
    }

    /**
     * Only destroys the view; the field keeps the destroyed AdView until setupAdView replaces it.
     */
    public final void destroyBanner() {
        if (this.adView != null) {
            this.adView.destroy();
        }
    }

    /**
     * For premium users the container is set to GONE and no ad is requested; otherwise each call
     * builds and loads a fresh banner.
     */
    public final void showBanner() {
        if (this.prefs.isPremium()) {
            this.container.setVisibility(View.GONE);
        } else {
            this.container.setVisibility(View.VISIBLE);
            setupAdView();
        }
    }

    public final void initBanner() {
        AdViewBinder.bind(this.activity, this.container, this, null);
    }

    public final void pauseBanner() {
        if (this.adView != null) {
            this.adView.pause();
        }
    }

    public final void resumeBanner() {
        if (this.adView != null) {
            this.adView.resume();
        }
    }

    /**
     * Reports load success and failure to the log only; clicks fall through to the base class.
     */
    public static final class BannerAdListener extends AdListener {
        @Override
        public void onAdFailedToLoad(LoadAdError loadAdError) {
            super.onAdFailedToLoad(loadAdError);
            Logger.INSTANCE.info(": Not display banner Admob " + loadAdError.getMessage());
        }


        @Override
        public void onAdClicked() {
            super.onAdClicked();
        }

        @Override
        public void onAdLoaded() {
            super.onAdLoaded();
            Logger.INSTANCE.info(": Display banner Admob");
        }
    }
}
