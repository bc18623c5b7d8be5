/*
 * Sends telemetry data to a remote service through a task-based API client. The static block
 * defines the API spec once, pairing the builder that creates TelemetryServiceClient with its
 * client key. log wraps the data in a TelemetryRemoteCall and passes it to execute, which returns
 * a Task that the call completes.
 */
package app.telemetry;

import android.content.Context;

import api.ApiClient;
import api.ApiSpec;

import client.TelemetryLogger;
import client.TelemetryOptions;

import com.google.android.gms.common.internal.TelemetryData;

import features.TelemetryFeatures;

import tasks.Task;

public final class TelemetryClient extends ApiClient<TelemetryOptions> implements TelemetryLogger {
    public static final int NO_FLAGS;
    private static final ApiSpec.ClientKey<TelemetryServiceClient> CLIENT_KEY;
    private static final ApiSpec.ClientBuilder<TelemetryServiceClient, TelemetryOptions> CLIENT_BUILDER;
    private static final ApiSpec<TelemetryOptions> API;

    static {
        NO_FLAGS = 0;
        CLIENT_KEY = new ApiSpec.ClientKey<>();
        CLIENT_BUILDER = new TelemetryClientBuilder();
        API = new ApiSpec<>(
                "ClientTelemetry.API", CLIENT_BUILDER, CLIENT_KEY);
    }

    public TelemetryClient(Context context, TelemetryOptions clientRequest) {
        super(context, API, clientRequest, ApiClient.Settings.DEFAULT_SETTINGS);
    }

    @Override
    public final Task<Void> log(TelemetryData telemetryData) {
        // The call requires the telemetry feature and turns off automatic resolution for a service
        // that lacks it.
        final com.google.android.gms.common.api.internal.TaskApiCall.Builder builder =
                com.google.android.gms.common.api.internal.TaskApiCall.builder();
        builder.setFeatures(TelemetryFeatures.FEATURE);
        builder.setAutoResolveMissingFeatures(false);
        builder.run(new TelemetryRemoteCall(telemetryData));
        return execute(builder.build());
    }
}
