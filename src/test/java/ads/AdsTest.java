/*
 * Robolectric tests of the ad and premium gates, run against a bare Host activity whose content is
 * one FrameLayout holding a banner container. They set the premium and per-placement reward flags
 * through AppPreferences. They then check the rewarded-ad dialog, the fallback to the premium
 * screen when an ad load fails, the interstitial failure callback, banner visibility, and that a
 * purchase attempt leaves the user unpaid. The main looper is idled by hand after each step that
 * posts work, because Robolectric's paused looper runs posted tasks only when idled.
 */
package ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.ProductDetails;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.jalrito.lockhide.file.R;
import com.jalrito.utilscommon.BaseActivity;
import com.jalrito.utilscommon.sharedpreferences.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import app.billing.BillingManager;
import common.PremiumLauncher;
import kotlin.Unit;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    private final AppPreferences prefs = new AppPreferences(RuntimeEnvironment.getApplication());

    public static class Host extends BaseActivity {
        FrameLayout banner;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            FrameLayout root = new FrameLayout(this);
            banner = new FrameLayout(this);
            // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: full width, height of the content.
            root.addView(banner, new FrameLayout.LayoutParams(-1, -2));
            setContentView(root);
        }
    }

    private static Host host() {
        return Robolectric.buildActivity(Host.class).setup().get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void rewardedGateOpensForPremiumAndUnlockedPlacement() {
        RewardedAdController gate = new RewardedAdController(host());
        prefs.setPremium(true);
        // With premium, every placement opens. Without premium, only a placement already marked as
        // rewarded opens.
        assertTrue(gate.tryShow("folder", "Unlock?"));
        prefs.setPremium(false);
        prefs.markRewarded("theme");
        assertTrue(gate.tryShow("theme", "Unlock?"));
        // Neither of these open cases shows a dialog.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void rewardedGateShowsDialogAndRewardRunsListenerAndUnlocks() {
        String[] earned = new String[1];
        RewardedAdController gate = new RewardedAdController(host()).withListener((type, amount) -> earned[0] = type);
        // A locked placement returns false and shows a confirm dialog instead.
        assertFalse(gate.tryShow("folder", "Unlock?"));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Idling before and after the click lets posted ad work and the reward callback finish
        // before the asserts.
        idle();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The listener receives the type "reward", and the placement is then stored as rewarded.
        assertEquals("reward", earned[0]);
        assertTrue(prefs.isRewarded("folder"));
    }

    @Test
    public void rewardedGateOffersPremiumWhenALaterLoadFails() {
        Host host = host();
        RewardedAdController gate = new RewardedAdController(host);
        // The first attempt is declined with the negative button, so the placement is still locked
        // for the second attempt.
        gate.tryShow("folder", "Unlock?");
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Loads fail only inside the try block; finally turns failure off again so later tests
        // load normally.
        RewardedAd.setFailLoads(true);
        try {
            gate.tryShow("folder", "Unlock?");
            idle();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
        } finally {
            RewardedAd.setFailLoads(false);
        }
        // When the load has failed, confirming starts the premium screen.
        assertEquals(PremiumLauncher.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void interstitialSkipsPremiumAndCallsBackWhenLoadFails() {
        Host host = host();
        int[] failed = {0};
        prefs.setPremium(true);
        // With premium, the ad is skipped and onFailed is not called. Without premium, the load
        // fails here and the callback runs exactly once.
        InterstitialAdManager.INSTANCE.tryShowAd(host, true, true, null, () -> { failed[0]++; return Unit.INSTANCE; });
        idle();
        assertEquals(0, failed[0]);
        prefs.setPremium(false);
        InterstitialAdManager.INSTANCE.tryShowAd(host, true, true, null, () -> { failed[0]++; return Unit.INSTANCE; });
        idle();
        assertEquals(1, failed[0]);
    }

    @Test
    public void bannerHiddenForPremiumShownOtherwise() {
        Host host = host();
        Boolean[] told = new Boolean[1];
        BannerAdController banner = new BannerAdController(host, host.banner);
        prefs.setPremium(true);
        // bind hides the container for premium and shows it otherwise, and passes the premium flag
        // to the callback each time.
        AdViewBinder.bind(host, host.banner, banner, premium -> { told[0] = premium; return Unit.INSTANCE; });
        assertEquals(View.GONE, host.banner.getVisibility());
        assertTrue(told[0]);
        prefs.setPremium(false);
        AdViewBinder.bind(host, host.banner, banner, premium -> { told[0] = premium; return Unit.INSTANCE; });
        assertEquals(View.VISIBLE, host.banner.getVisibility());
        assertFalse(told[0]);
    }

    @Test
    public void premiumScreenOpensAndPurchaseLeavesUserUnpaid() {
        Host host = host();
        PremiumLauncher.launch(host);
        Intent started = shadowOf(host).getNextStartedActivity();
        // The screen is built from the intent the launcher produced, so it starts as launch would
        // start it.
        PremiumLauncher screen = Robolectric.buildActivity(PremiumLauncher.class, started).setup().get();
        idle();
        // No products have been fetched in the test, so the empty-list notice shows.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.premium_unavailable).getVisibility());
        // A hand-built subscription product with no offer details. Trying to buy it must grant
        // premium in neither the preferences nor the billing flow.
        BillingManager.INSTANCE.launchPurchaseFlow(new ProductDetails() {
            public String getProductId() { return "monthly_sku"; }
            public String getProductType() { return "subs"; }
            public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() { return null; }
            public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() { return null; }
        }, screen);
        idle();
        assertFalse(prefs.isPremium());
        assertFalse(BillingManager.INSTANCE.getPremiumFlow().getValue());
    }
}
