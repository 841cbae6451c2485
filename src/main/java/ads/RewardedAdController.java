/*
 * Gates a feature placement behind a rewarded AdMob ad. tryShow returns true when the placement
 * was already rewarded. Otherwise it opens a dialog with a progress bar and a disabled positive
 * button while loadRewardedAd runs. A successful load enables the button, and a failed load turns
 * the dialog into an offer to go premium. Tapping the button shows the ad, and the reward callback
 * marks the placement as rewarded in preferences and notifies the listener.
 */
package ads;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.jalrito.lockhide.file.R;
import com.jalrito.utilscommon.sharedpreferences.AppPreferences;

import app.media.MediaUtils;

import common.PremiumLauncher;

import requests.AdRequestFactory;

public class RewardedAdController {
    private final Activity activity;
    private final AppPreferences prefs;

    private final String admobTag = "REWARDED_ADMOB";


    /**
     * Starts as a placeholder tag and switches to admobTag after the first successful load;
     * showRewardedAd only shows an ad when the two match.
     */
    private String fallbackTag;
    private RewardedListener listener;
    private RewardedAd rewardedAd;
    /**
     * Set true by a successful load and reset to false after each show attempt or load failure;
     * onPositiveClick uses it to choose between showing the ad and opening premium.
     */
    private boolean rewardGranted = false;




    /**
     * Placement passed to tryShow; the reward is recorded against it.
     */
    private String placement;
    private AlertDialog dialog;
    private ProgressBar progressBar;




    public RewardedAdController(Activity activity) {
        this.activity = activity;
        this.fallbackTag = "REWARDED_NO_THING";
        this.prefs = new AppPreferences(activity);
    }

    private void loadRewardedAd() {

        RewardedAd.load(activity, prefs.getRewardedAdUnitId(),
                AdRequestFactory.Companion.create(), new RewardedAdLoadCallback() {

                    @Override
                    public void onAdFailedToLoad(LoadAdError error) {
                        showLoadError();
                        rewardedAd = null;
                        rewardGranted = false;
                    }

                    @Override
                    public void onAdLoaded(RewardedAd ad) {
                        rewardedAd = ad;
                        if (!rewardGranted) {
                            fallbackTag = admobTag;
                            rewardGranted = true;
                        }
                        resetLoadingUi();

                    }
                });
    }

    /**
     * Keeps the dialog open and turns the positive button into a premium offer; since the failed
     * load also clears rewardGranted, a tap then opens PremiumLauncher.
     */
    private void showLoadError() {
        if (dialog != null) {
            progressBar.setVisibility(View.GONE);
            dialog.setTitle(R.string.go_premium);
            dialog.setMessage(activity.getString(R.string.failed_load_ads));
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                    .setText(R.string.premium);
        }
    }

    private void onRewarded(RewardItem rewardItem) {
        dispatchReward(rewardItem.getType(), rewardItem.getAmount());
    }

    private void onPositiveClick(DialogInterface d, int which) {
        if (hasRewardGranted()) {
            showRewardedAd();
        } else {
            PremiumLauncher.launch(activity);
        }
    }

    private void resetLoadingUi() {
        if (dialog != null) {
            progressBar.setVisibility(View.GONE);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
        }
    }

    /**
     * The placement is recorded in preferences before the listener is told.
     */
    private void dispatchReward(String type, int amount) {
        if (placement != null) {
            prefs.markRewarded(placement);
        }
        if (listener != null) {
            listener.onRewardEarned(type, amount);
        }
    }

    public void onCancel() {
    }

    public boolean hasRewardGranted() {
        return rewardGranted;
    }

    public void startLoading() {
        loadRewardedAd();
    }


    public RewardedAdController withListener(RewardedListener l) {
        this.listener = l;
        return this;
    }

    /**
     * Premium users get nothing. The ad is shown only when fallbackTag equals admobTag;
     * rewardGranted is cleared after every attempt, shown or not, and also when show throws.
     */
    public void showRewardedAd() {

        if (!prefs.isPremium()) {
            try {
                if (admobTag.equals(fallbackTag)) {
                    rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                        @Override
                        public void onAdShowedFullScreenContent() {
                        }

                        @Override
                        public void onAdDismissedFullScreenContent() {
                            rewardedAd = null;
                        }

                        @Override
                        public void onAdFailedToShowFullScreenContent(AdError p0) {
                            super.onAdFailedToShowFullScreenContent(p0);

                        }
                    });

                    // The reward callback goes to onRewarded, which passes type and amount on to
                    // dispatchReward.
                    rewardedAd.show(activity, rewardItem -> onRewarded(rewardItem));
                }

                rewardGranted = false;
            }
            catch (Exception e) {
                rewardGranted = false;
            }
        }

    }


    /**
     * Returns true when the placement may be used right away; false means an unlock dialog was
     * opened and the caller must wait for the listener.
     */
    public boolean tryShow(String placement, String message) {
        this.placement = placement;
        if (prefs.isRewarded(placement)) return true;
        if (this.placement != null && !prefs.isRewarded(this.placement)) {
            return showUnlockDialog(message);
        }
        return false;
    }

    /**
     * Premium users skip the dialog and get true. Otherwise the dialog is built fresh on each
     * call, with its progress bar kept in a field for the load callbacks. The ad load starts only
     * once the dialog is showing and its button is disabled.
     */
    private boolean showUnlockDialog(String message) {

        if (!prefs.isPremium()) {
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity,
                    R.style.CustomThemeOverlay_MaterialComponents_MaterialAlertDialog);
            builder.setTitle(R.string.watch_ad_to_unlock);
            builder.setMessage(message);

            progressBar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
            progressBar.setIndeterminate(true);
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setPadding(MediaUtils.dpToPx(16, activity), 0, MediaUtils.dpToPx(16, activity), 0);
            builder.setView(progressBar);

            int positive = this.placement != null ? R.string.watch_ad : android.R.string.ok;
            builder.setPositiveButton(positive, (d, w) -> onPositiveClick(d, w));
            builder.setNegativeButton(android.R.string.cancel, (d, w) -> {
                d.dismiss();

            });
            dialog = builder.create();
            dialog.show();
            // Stays disabled until the rewarded ad has loaded.
            Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            positiveButton.setEnabled(false);

            startLoading();
            return false;
        } else {
            return true;
        }
    }

    public interface RewardedListener {
        void onRewardEarned(String type, int amount);
    }
}
