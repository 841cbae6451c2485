/*
 * Binding client for the remote client-telemetry service. It supplies the service descriptor and
 * start action used to bind, and it passes the client settings as a bundle of extra connection
 * arguments. It wraps the returned binder in a TelemetryService proxy. It also declares a minimum
 * service APK version and the feature set the service must offer.
 */
package app.telemetry;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import feature.Feature;

import calls.ConnectionFailedListener;
import calls.ConnectionListener;

import clients.ClientSettings;
import clients.ConnectionCallbacks;
import clients.ServiceClient;

import features.TelemetryFeatures;

public final class TelemetryServiceClient extends ServiceClient {
    private final ClientSettings clientSettings;

    public TelemetryServiceClient(Context context, Looper looper, ConnectionCallbacks connectionCallbacks, ClientSettings clientSettings,
                                  ConnectionFailedListener connectionFailedListener, ConnectionListener connectionListener) {
        super(context, looper, 270, connectionCallbacks, connectionFailedListener, connectionListener);
        this.clientSettings = clientSettings;
    }

    @Override
    protected final Bundle getExtraArgs() {
        return clientSettings.toBundle();
    }

    @Override
    protected final String getServiceDescriptor() {
        return "com.google.android.gms.common.internal.service.IClientTelemetryService";
    }

    @Override
    protected final String getStartServiceAction() {
        return "com.google.android.gms.common.telemetry.service.START";
    }

    @Override
    protected final boolean usesClientTelemetry() {
        return true;
    }

    @Override
    public final int getMinApkVersion() {
        return 203400000;
    }

    @Override
    protected final IInterface createServiceInterface(IBinder iBinder) {
        // A null binder yields null rather than a proxy.
        if (iBinder == null) {
            return null;
        } else {
            // A binder from the same process can return a local interface, which is reused only if
            // it is already a TelemetryService; in every other case the binder is wrapped in a new
            // proxy.
            IInterface iInterface = iBinder.queryLocalInterface("com.google.android.gms.common.internal.service.IClientTelemetryService");
            if (iInterface instanceof TelemetryService) {
                return (TelemetryService) iInterface;
            } else {
                return new TelemetryService(iBinder);
            }
        }
    }

    @Override
    public final Feature[] getApiFeatures() {
        return TelemetryFeatures.ALL;
    }
}
