// Stand-in for Play services' internal TelemetryData: a config version (field 1) and the logged method
// invocations (field 2), sent to the client telemetry service (parcelable).
package com.google.android.gms.common.internal;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

import parcel.ParcelFieldReader;
import parcel.ParcelFieldWriter;

public final class TelemetryData implements Parcelable {
    private final int telemetryConfigVersion;
    private final List<String> methodInvocations;

    public TelemetryData(int telemetryConfigVersion, List<String> methodInvocations) {
        this.telemetryConfigVersion = telemetryConfigVersion;
        this.methodInvocations = methodInvocations;
    }

    public int getTelemetryConfigVersion() {
        return telemetryConfigVersion;
    }

    public List<String> getMethodInvocations() {
        return methodInvocations;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        int mark = ParcelFieldWriter.beginObject(dest);
        ParcelFieldWriter.writeInt(dest, 1, telemetryConfigVersion);
        // Writes the invocations as plain strings; Play services' TelemetryData holds a list of
        // parcelable MethodInvocation records, each with its method key, result status and timing.
        ParcelFieldWriter.writeStringList(dest, 2, methodInvocations);
        ParcelFieldWriter.endObject(dest, mark);
    }

    public static final Creator<TelemetryData> CREATOR = new Creator<TelemetryData>() {
        @Override
        public TelemetryData createFromParcel(Parcel source) {
            int end = ParcelFieldReader.validateObjectHeader(source);
            int version = 0;
            List<String> invocations = null;
            while (source.dataPosition() < end) {
                int header = ParcelFieldReader.readHeader(source);
                switch (ParcelFieldReader.getFieldId(header)) {
                    case 1:
                        version = ParcelFieldReader.readInt(source, header);
                        break;
                    case 2:
                        invocations = ParcelFieldReader.createStringList(source, header);
                        break;
                    default:
                        ParcelFieldReader.skipUnknownField(source, header);
                }
            }
            ParcelFieldReader.ensureAtEnd(source, end);
            return new TelemetryData(version, invocations);
        }

        @Override
        public TelemetryData[] newArray(int size) {
            return new TelemetryData[size];
        }
    };
}
