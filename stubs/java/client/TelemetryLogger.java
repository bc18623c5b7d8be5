// Stand-in for Play services' TelemetryLoggingClient interface (client.TelemetryLogger).
package client;

import com.google.android.gms.common.internal.TelemetryData;

import tasks.Task;

public interface TelemetryLogger {
    Task<Void> log(TelemetryData telemetryData);
}
