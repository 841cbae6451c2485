package app.main;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.RatingBar;

import androidx.appcompat.widget.AppCompatRatingBar;

import com.jalrito.lockhide.file.R;

import app.media.MediaUtils;

import g3.b_2;
import g3.f_2;

public class RatingDialog {

    private final Context context;
    private RatingCallback callback;
    private AppCompatRatingBar ratingBar;
    private f_2 dialog;
    /**
     * Decides the negative button label (exit or cancel) and whether callbacks fire.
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
        dialog = new f_2.e_2(context)
                .j(R.layout.rate_layout, false)
                .G(R.string.five_stars)
                .F(new f_2.k_2() {
                    public void a(f_2 dialog, b_2 which) {
                        // The callback runs before the store or the feedback link is opened.
                        if (hasCallback && callback != null) {
                            callback.onPositive();
                        }
                        // Four stars or more open the store. Lower ratings, or a missing rating
                        // bar, open the feedback link instead. This matches the button label set
                        // below.
                        if (ratingBar != null && ratingBar.getRating() >= 4) {
                            MediaUtils.openPlayStore(context);
                        } else {
                            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://links.example/rate-app")));
                        }
                    }
                })
                .y(hasCallback ? R.string.exit : R.string.cancel)
                .D(new f_2.k_2() {
                    public void a(f_2 dialog, b_2 which) {
                        if (hasCallback && callback != null) {
                            callback.onNegative();
                        }
                    }
                })
                .d(true)
                .c();

        View v = dialog.w();
        v.setPadding(0, 0, 0, 0);
        // Assigned after the click handler is built. The handler reads it only at click time.
        ratingBar = v.findViewById(R.id.ratingBar);
        // Starts disabled so a zero-star rating cannot be submitted.
        dialog.f(b_2.POSITIVE).setEnabled(false);
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                // Zero disables the button. Ratings 1 to just under 4 get the feedback label, and
                // 4 or more get five_stars.
                if (rating == 0) {
                    dialog.f(b_2.POSITIVE).setEnabled(false);
                } else if (rating >= 4) {
                    dialog.f(b_2.POSITIVE).setEnabled(true);
                    dialog.f(b_2.POSITIVE).setText(R.string.five_stars);
                } else {
                    dialog.f(b_2.POSITIVE).setEnabled(true);
                    dialog.f(b_2.POSITIVE).setText(R.string.feedback);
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
