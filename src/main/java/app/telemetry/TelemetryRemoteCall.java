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
        final TelemetryData telemetryData = this.telemetryData;
        final com.google.android.gms.common.internal.b_2 client = (TelemetryServiceClient) serviceClient;
        final TaskSource taskSource2 = (TaskSource) taskSource;
        final int i = TelemetryClient.NO_FLAGS;
        ((TelemetryService) client.D()).log(telemetryData);
        taskSource2.setResult(null);
    }
}
