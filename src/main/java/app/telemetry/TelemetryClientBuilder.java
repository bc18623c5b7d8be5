/*
 * Creates the TelemetryServiceClient for the telemetry API spec, passing the context, looper,
 * settings and connection listeners through unchanged.
 */
package app.telemetry;

import android.content.Context;
import android.os.Looper;

import api.ApiSpec;

import client.ClientSettings;
import client.TelemetryOptions;

import remote.ConnectionCallbacks;
import remote.ConnectionFailedListener;

final class TelemetryClientBuilder extends ApiSpec.ClientBuilder {
    TelemetryClientBuilder() {
    }

    @Override
    public final ApiSpec.Client buildClient(Context context, Looper looper, ClientSettings settings, Object options,
                                            ConnectionCallbacks callbacks, ConnectionFailedListener failedListener) {
        // options must be a TelemetryOptions; any other object fails here with ClassCastException.
        return new TelemetryServiceClient(context, looper, settings, (TelemetryOptions) options, callbacks, failedListener);
    }
}
