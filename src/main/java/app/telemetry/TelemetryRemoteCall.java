/*
 * Runs one telemetry log call against the connected service and then completes the caller's task.
 */
package app.telemetry;

import android.os.RemoteException;

import com.google.android.gms.common.internal.TelemetryData;

import tasks.TaskSource;

import remote.RemoteCall;

public final class TelemetryRemoteCall implements RemoteCall {
    public final TelemetryData telemetryData;

    public TelemetryRemoteCall(TelemetryData telemetryData) {
        this.telemetryData = telemetryData;
    }

    @Override
    public final void accept(Object serviceClient, Object taskSource) throws RemoteException {
        final com.google.android.gms.common.internal.BaseGmsClient client = (TelemetryServiceClient) serviceClient;
        final TaskSource source = (TaskSource) taskSource;
        ((TelemetryService) client.getService()).log(telemetryData);
        // The task gets its null result only after log returns; if log throws RemoteException, the
        // exception propagates and setResult is skipped.
        source.setResult(null);
    }
}
