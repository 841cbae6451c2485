package app.billing;

import android.content.Context;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.jalrito.lockhide.file.R;

import flow.MutableObservableState;
import flow.MutableStates;
import flow.ObservableState;
import flow.StateViews;

import log.Logger;

import runtime.Checks;

import tasks.TelemetryTask;

/**
 * Until a fetch completes successfully, every getter returns its built-in default. A failed fetch
 * also publishes false.
 */
public final class RemoteConfigHolder {

    public static final RemoteConfigHolder INSTANCE = new RemoteConfigHolder();
    private static Context appContext;
    private static final MutableObservableState activatedValue;
    private static final ObservableState activatedState;
    private static final FirebaseRemoteConfig remoteConfig;

    static {
        MutableObservableState stateFlow = MutableStates.of(false);
        activatedValue = stateFlow;
        activatedState = StateViews.asReadOnly(stateFlow);
        FirebaseRemoteConfig config = FirebaseRemoteConfig.j();
        Checks.checkValueNotNull(config, "getInstance(...)");
        remoteConfig = config;
    }

    private RemoteConfigHolder() {
    }

    /**
     * This is the only writer of activatedValue; observers of getActivatedState see the success
     * flag of each completion.
     */
    private static final void onFetchComplete(TelemetryTask it) {
        Checks.checkParameterNotNull(it, "it");
        Logger.DEFAULT.info("mFirebaseRemoteConfig.fetchAndActivate() - success = " + it.isSuccessful());
        activatedValue.setValue(it.isSuccessful());
    }

    /**
     * A remote value of 0 falls back to 60 seconds, the same as the inactive case.
     */
    public final long getInterstitialCappingSeconds() {
        boolean isActivated = ((Boolean) activatedState.getValue()).booleanValue();
        if (!isActivated) {
            return 60L;
        }
        long seconds = remoteConfig.l("interstitial_capping_seconds");
        if (seconds == 0L) {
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
        String configuredSku = remoteConfig.n("monthly_sku");
        Checks.checkValueNotNull(configuredSku, "getString(...)");
        // An empty remote string falls back to the default SKU, so a blank config entry never
        // yields an empty product id.
        if (configuredSku.length() == 0) {
            sku = "monthly_sku";
        } else {
            sku = configuredSku;
        }
        return sku;
    }

    public final ObservableState getActivatedState() {
        return activatedState;
    }

    public final String getYearlySku() {
        String sku;
        boolean isActivated = ((Boolean) activatedState.getValue()).booleanValue();
        if (!isActivated) {
            return "yearly_sku";
        }
        String configuredSku = remoteConfig.n("yearly_sku");
        Checks.checkValueNotNull(configuredSku, "getString(...)");
        if(configuredSku.length() == 0) {
            sku = "yearly_sku";
        } else {
            sku = configuredSku;
        }
        return sku;
    }

    /**
     * The context is stored exactly as passed in, not converted to its application context.
     */
    public final void initialize(Context context) {
        Checks.checkParameterNotNull(context, "context");
        appContext = context;
        configsettings.ConfigSettings settings = new configsettings.ConfigSettings.Builder().build();
        Checks.checkValueNotNull(settings, "build(...)");
        remoteConfig.q(settings);
        remoteConfig.s(R.xml.remote_config_defaults);
        remoteConfig.i().addCompletionListener(it -> onFetchComplete(it));
    }
}
