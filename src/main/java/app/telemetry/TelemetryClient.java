/*
 * Client for the telemetry API. A static API definition ties a new client key to the builder that
 * creates service clients, and log wraps each record in a write request that runs
 * TelemetryCallback on the connected service.
 */
package app.telemetry;

import android.content.Context;

import api.ApiClient;
import api.ApiDefinition;

import calls.TaskRequestBuilder;

import clients.ClientSettings;
import clients.TelemetryClientInterface;
import clients.TelemetryData;

import features.TelemetryFeatures;

import tasks.TelemetryTask;

public final class TelemetryClient extends ApiClient implements TelemetryClientInterface {
    private static final ApiDefinition.ClientKey CLIENT_KEY;
    private static final ApiDefinition.ClientFactory CLIENT_BUILDER;
    private static final ApiDefinition API;
    public static final int API_VERSION = 0;

    static {
        CLIENT_KEY = new ApiDefinition.ClientKey();
        CLIENT_BUILDER = new TelemetryClientBuilder();
        API = new ApiDefinition("ClientTelemetry.API", CLIENT_BUILDER, CLIENT_KEY);
    }

    public TelemetryClient(Context context, ClientSettings clientSettings) {
        super(context, API, clientSettings, ApiClient.ApiOptions.DEFAULT);
    }

    @Override
    public final TelemetryTask log(TelemetryData telemetryData) {
        TaskRequestBuilder.Builder builder = TaskRequestBuilder.builder();
        builder.setFeatures(TelemetryFeatures.TELEMETRY);
        // Feature auto-resolution is switched off for this request, while TELEMETRY stays declared
        // as a required feature.
        builder.setAutoResolveMissingFeatures(false);
        builder.run(new TelemetryCallback(telemetryData));
        // Sent as a write; the returned task completes when the callback sets its result.
        return this.doWrite(builder.build());
    }
}
