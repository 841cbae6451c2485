/*
 * Shows a star-rating dialog whose positive button sends ratings of 4 or more to
 * MediaUtils.openPlayStore and lower ratings to a fixed web link. show() builds the dialog, then
 * wires the rating bar so the button is enabled and relabelled as the stars change. An optional
 * RatingCallback, set with withCallback before show, is told which button was pressed.
 */
package app.main;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.RatingBar;

import androidx.appcompat.widget.AppCompatRatingBar;

import com.jalrito.lockhide.file.R;

import app.media.MediaUtils;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

public class RatingDialog {

    private final Context context;
    private RatingCallback callback;
    private AppCompatRatingBar ratingBar;
    private MaterialDialog dialog;
    /**
     * Also switches the negative label from Cancel to Exit at build time, so withCallback must run
     * before show.
     */
    private boolean hasCallback = false;

    public RatingDialog(Context context) {
        this.context = context;
    }

    public RatingDialog withCallback(RatingCallback callback) {
        hasCallback = true;
        this.callback = callback;
        return this;
    }

    public void show() {
        dialog = new MaterialDialog.Builder(context)
                .customView(R.layout.rate_layout, false)
                .positiveText(R.string.five_stars)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        // The callback runs before either navigation.
                        if (hasCallback && callback != null) {
                            callback.onPositive();
                        }
                        // The threshold matches the listener below: 4 or more stars opens the
                        // store, while 3.5 falls through to the web link.
                        if (ratingBar != null && ratingBar.getRating() >= 4) {
                            MediaUtils.openPlayStore(context);
                        } else {
                            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://links.example/rate-app")));
                        }
                    }
                })
                .negativeText(hasCallback ? R.string.exit : R.string.cancel)
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        if (hasCallback && callback != null) {
                            callback.onNegative();
                        }
                    }
                })
                .cancelable(true)
                .build();

        // The rating bar is read from the built dialog's custom view, so this must follow build().
        View v = dialog.getView();
        v.setPadding(0, 0, 0, 0);
        ratingBar = v.findViewById(R.id.ratingBar);
        // The button stays disabled until a non-zero rating is chosen, so a zero rating can never
        // be submitted.
        dialog.getActionButton(DialogAction.POSITIVE).setEnabled(false);
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                // Rating 0 disables the button, 4 or higher shows the five-stars label, and
                // anything in between, such as 2.5, shows the feedback label.
                if (rating == 0) {
                    dialog.getActionButton(DialogAction.POSITIVE).setEnabled(false);
                } else if (rating >= 4) {
                    dialog.getActionButton(DialogAction.POSITIVE).setEnabled(true);
                    dialog.getActionButton(DialogAction.POSITIVE).setText(R.string.five_stars);
                } else {
                    dialog.getActionButton(DialogAction.POSITIVE).setEnabled(true);
                    dialog.getActionButton(DialogAction.POSITIVE).setText(R.string.feedback);
                }
            }
        });
        dialog.show();
    }

    public interface RatingCallback {
        public void onPositive();
        public void onNegative();
    }
}
