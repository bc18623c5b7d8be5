/*
 * Connects to the remote telemetry service and supplies what the base client needs to find and
 * bind it: the service descriptor, the start action, the required features, a minimum version and
 * extra request arguments. Once the service is bound, createServiceInterface turns the binder into
 * the TelemetryService that TelemetryRemoteCall uses to log.
 */
package app.telemetry;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import client.ClientSettings;
import client.TelemetryOptions;

import com.google.android.gms.common.Feature;

import features.TelemetryFeatures;

import remote.ConnectionCallbacks;
import remote.ConnectionFailedListener;

public final class TelemetryServiceClient extends com.google.android.gms.common.internal.GmsClient {
    /**
     * Converted to the extra-arguments Bundle that goes with the service request.
     */
    private final TelemetryOptions telemetryOptions;

    public TelemetryServiceClient(Context context, Looper looper, ClientSettings settings,
                                          TelemetryOptions telemetryOptions, ConnectionCallbacks callbacks, ConnectionFailedListener failedListener) {
        super(context, looper, 270, settings, callbacks, failedListener);
        this.telemetryOptions = telemetryOptions;
    }

    @Override
    protected final Bundle getGetServiceRequestExtraArgs() {
        return telemetryOptions.toBundle();
    }

    @Override
    protected final boolean getUseDynamicLookup() {
        return true;
    }

    @Override
    protected final String getServiceDescriptor() {
        // Must match the string queried in createServiceInterface, since both name the same
        // interface.
        return "com.google.android.gms.common.internal.service.IClientTelemetryService";
    }

    @Override
    protected final String getStartServiceAction() {
        return "com.google.android.gms.common.telemetry.service.START";
    }

    @Override
    public final Feature[] getApiFeatures() {
        return TelemetryFeatures.FEATURES;
    }

    @Override
    public final int getMinApkVersion() {
        return 203400000;
    }

    @Override
    protected final IInterface createServiceInterface(IBinder iBinder) {
        TelemetryService service;
        // A null binder gives a null service instead of a wrapper.
        if (iBinder == null) {
            service = null;
        } else {
            // Prefer the local implementation when the binder lives in this process
            IInterface localInterface = iBinder.queryLocalInterface("com.google.android.gms.common.internal.service.IClientTelemetryService");
            // When the local interface is not a TelemetryService, the binder is wrapped in a new
            // TelemetryService.
            service = localInterface instanceof TelemetryService ? (TelemetryService) localInterface : new TelemetryService(iBinder);
        }
        return service;
    }
}
