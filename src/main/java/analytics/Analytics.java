package analytics;

import android.app.Activity;

import com.google.firebase.analytics.FirebaseAnalytics;

public class Analytics {
    /** Starts analytics with an app-open event; the flag is unused. */
    public void init(Activity activity, boolean flag) {
        FirebaseAnalytics.getInstance(activity).logEvent("app_open", null);
    }
}
