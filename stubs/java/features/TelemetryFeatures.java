// Stand-in for Play services' client-telemetry feature list (features.TelemetryFeatures): the feature
// a telemetry log call needs, and the features the telemetry service offers.
package features;

import com.google.android.gms.common.Feature;

public final class TelemetryFeatures {
    public static final Feature FEATURE = new Feature("CLIENT_TELEMETRY", 1L);
    public static final Feature[] FEATURES = {FEATURE};

    private TelemetryFeatures() {
    }
}
