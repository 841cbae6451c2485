/*
 * Asks the user to confirm leaving the app. show() checks connectivity and rating eligibility,
 * then opens either RatingDialog or a plain OK/Cancel dialog. In both paths the ExitCallback's
 * onConfirm is the exit signal, so setCallback must come before show.
 */
package app.main;

import android.content.Context;

import com.jalrito.lockhide.file.R;
import com.jalrito.utilscommon.sharedpreferences.AppPreferences;

import app.media.MediaUtils;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.util.Random;

public class ExitDialog {

    private final Context context;
    /**
     * May stay null, and every call site checks for that, so confirming without a callback just
     * closes the dialog.
     */
    private ExitCallback callback;

    public ExitDialog(Context context) {
        this.context = context;
    }

    private void showExitConfirm() {
        new MaterialDialog.Builder(context)
                .iconRes(R.mipmap.ic_launcher)
                .title(context.getResources().getString(R.string.exit))
                .content(context.getResources().getString(R.string.are_you_sure))
                .positiveText(android.R.string.ok)
                .negativeText(R.string.cancel)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        if (callback != null) {
                            callback.onConfirm();
                        }
                    }
                }).show();
    }

    public ExitDialog setCallback(ExitCallback callback) {
        this.callback = callback;
        return this;
    }

    /**
     * The rating path needs network, shouldPromptRating, a random hit and the rate-review flag to
     * all be true. Otherwise the exit confirmation is shown.
     */
    public void show() {
        boolean isNetworkAvailable = SyncManager.getInstance().isNetworkAvailable(context);
        if (isNetworkAvailable) {
            AppPreferences prefs = new AppPreferences(context);
            if (MediaUtils.shouldPromptRating(prefs)) {
                //random prompt show rating (once within 5 time)
                final RatingDialog dialog = new RatingDialog(context);
                // nextInt(5) yields 0 to 4, so the value 1 comes up about one time in five.
                int random = new Random().nextInt(5);
                if (random == 1 && prefs.isRateReview()) {
                    dialog.withCallback(new RatingDialog.RatingCallback() {
                        @Override
                        public void onPositive() {
                            // Clearing the flag keeps later exits from offering the rating dialog.
                            // onConfirm is not called here, so rating does not finish the exit.
                            prefs.setRateReview(false);
                            // call show play store from rating dialog
                        }

                        @Override
                        public void onNegative() {
                            // With a callback set, the rating dialog labels this button Exit, so
                            // it serves as the exit confirmation.
                            if (callback != null) {
                                callback.onConfirm();
                            }
                        }

                    }).show();
                    return;
                }
            }
        }
        showExitConfirm();
    }

    public interface ExitCallback {
        void onConfirm();
    }
}
