// Stand-in for Play services' TelemetryLoggingOptions (client.TelemetryOptions): which API the telemetry
// is logged for, handed to the service as a Bundle.
package client;

import android.os.Bundle;

public final class TelemetryOptions {
    private final String api;

    public TelemetryOptions(String api) {
        this.api = api;
    }

    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        if (api != null) {
            bundle.putString("api", api);
        }
        return bundle;
    }
}
