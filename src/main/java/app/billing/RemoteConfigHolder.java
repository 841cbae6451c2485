/*
 * Wraps the shared Firebase Remote Config instance and tracks whether fetched values were
 * activated. initialize must run first: it applies default settings and XML defaults, then starts
 * fetchAndActivate, whose completion listener sets the shared activated flag. Until that flag is
 * true each getter returns a hard-coded fallback; afterwards it reads the remote value, still
 * falling back when that value is empty or not positive. Callers can observe the flag through the
 * read-only state flow.
 */
package app.billing;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.jalrito.lockhide.file.R;

import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.flow.FlowKt;
import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.StateFlow;
import kotlinx.coroutines.flow.StateFlowKt;

import log.Logger;

public final class RemoteConfigHolder {

    /**
     * instance and INSTANCE refer to the same single object.
     */
    public static final RemoteConfigHolder INSTANCE = new RemoteConfigHolder();
    public static final RemoteConfigHolder instance = INSTANCE;
    private static Context appContext;
    private static final MutableStateFlow<Boolean> activatedValue;
    private static final StateFlow<Boolean> activatedState;
    private static final FirebaseRemoteConfig remoteConfig;

    static {
        // The flag starts false, so every getter returns its fallback before a fetch completes.
        MutableStateFlow<Boolean> stateFlow = StateFlowKt.MutableStateFlow(false);
        activatedValue = stateFlow;
        activatedState = FlowKt.asStateFlow(stateFlow);
        FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
        Intrinsics.checkNotNullExpressionValue(config, "getInstance(...)");
        remoteConfig = config;
    }

    private RemoteConfigHolder() {
    }

    private static final void onFetchComplete(Task<Boolean> it) {
        Intrinsics.checkNotNullParameter(it, "it");
        Logger.DEFAULT.info("mFirebaseRemoteConfig.fetchAndActivate() - success = " + it.isSuccessful());
        // A failed fetch sets the flag false, so getters keep the hard-coded fallbacks rather than
        // reading remote or XML default values.
        activatedValue.setValue(it.isSuccessful());
    }

    /**
     * A remote value of 0 or less falls back to 60 seconds, the same as the inactive case.
     */
    public final long getInterstitialCappingSeconds() {
        boolean isActivated = ((Boolean) activatedState.getValue()).booleanValue();
        if (!isActivated) {
            return 60L;
        }
        // Example: a remote value of 120 is returned unchanged.
        long seconds = remoteConfig.getLong("interstitial_capping_seconds");
        if (seconds <= 0L) {
            return 60L;
        }
        return seconds;
    }

    public final String getMonthlySku() {
        String sku;
        boolean isActivated = ((Boolean) activatedState.getValue()).booleanValue();
        if (!isActivated) {
            return "monthly_sku";
        }
        String configuredSku = remoteConfig.getString("monthly_sku");
        Intrinsics.checkNotNullExpressionValue(configuredSku, "getString(...)");
        // An empty remote string falls back to the same name used before activation.
        if (configuredSku.length() == 0) {
            sku = "monthly_sku";
        } else {
            sku = configuredSku;
        }
        return sku;
    }

    public final StateFlow<Boolean> getActivatedState() {
        return activatedState;
    }

    public final String getYearlySku() {
        String sku;
        boolean isActivated = ((Boolean) activatedState.getValue()).booleanValue();
        if (!isActivated) {
            return "yearly_sku";
        }
        String configuredSku = remoteConfig.getString("yearly_sku");
        Intrinsics.checkNotNullExpressionValue(configuredSku, "getString(...)");
        if(configuredSku.length() == 0) {
            sku = "yearly_sku";
        } else {
            sku = configuredSku;
        }
        return sku;
    }

    public final void initialize(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        appContext = context;
        // No builder options are set, so the library's default fetch settings apply.
        FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings.Builder().build();
        Intrinsics.checkNotNullExpressionValue(settings, "build(...)");
        remoteConfig.setConfigSettingsAsync(settings);
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);
        // The fetch runs asynchronously; getters called before the listener fires still see the
        // flag as false.
        remoteConfig.fetchAndActivate().addOnCompleteListener(it -> onFetchComplete(it));
    }
}
