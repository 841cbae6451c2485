/*
 * Factory registered in TelemetryClient's API definition that builds a TelemetryServiceClient from
 * the values the framework passes in.
 */
package app.telemetry;

import android.content.Context;
import android.os.Looper;

import api.ApiDefinition;

import calls.ConnectionFailedListener;
import calls.ConnectionListener;

import clients.ClientSettings;
import clients.ConnectionCallbacks;

final class TelemetryClientBuilder extends ApiDefinition.ClientFactory {
    @Override
    public final ApiDefinition.Client buildClient(Context context, Looper looper, ConnectionCallbacks connectionCallbacks, Object settings, ConnectionFailedListener connectionFailedListener, ConnectionListener connectionListener) {
        // The untyped settings argument is cast here; anything other than ClientSettings throws
        // ClassCastException, while null passes through.
        ClientSettings clientSettings = (ClientSettings) settings;
        return new TelemetryServiceClient(context, looper, connectionCallbacks, clientSettings, connectionFailedListener, connectionListener);
    }
}
