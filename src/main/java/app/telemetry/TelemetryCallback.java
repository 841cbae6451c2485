/*
 * Holds one telemetry record as the body of a remote call: once it runs, it sends the record to
 * the bound telemetry service and then completes the task with a null result.
 */
package app.telemetry;

import calls.RemoteCallback;

import clients.BaseClient;
import clients.TelemetryData;

import tasks.TaskSource;

public final class TelemetryCallback implements RemoteCallback {
    public final TelemetryData telemetryData;

    public TelemetryCallback(TelemetryData telemetryData) {
        this.telemetryData = telemetryData;
    }

    @Override
    public final void accept(Object client, Object taskSource) {
        BaseClient baseClient = (TelemetryServiceClient) client;
        TaskSource source = (TaskSource) taskSource;
        ((TelemetryService) baseClient.getService()).logTelemetry(telemetryData);
        source.setResult(null);
    }
}
