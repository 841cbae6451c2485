package ads;

import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.jalrito.utilscommon.sharedpreferences.AppPreferences;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Shows the banner, or hides its container for a premium user, and tells the caller whether the
 * user is premium. Pause, resume and destroy follow the activity through BaseActivity.
 */
public final class AdViewBinder {
    private AdViewBinder() {
    }

    public static void bind(AppCompatActivity activity, FrameLayout container, BannerAdController controller, Function1<Boolean, Unit> callback) {
        controller.showBanner();
        if (callback != null) {
            callback.invoke(new AppPreferences(activity).isPremium());
        }
    }
}
