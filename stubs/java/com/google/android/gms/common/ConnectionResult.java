// Stand-in for Play services' ConnectionResult: the outcome code of reaching Play services (parcelable).
package com.google.android.gms.common;

import android.os.Parcel;
import android.os.Parcelable;

import parcel.ParcelFieldReader;
import parcel.ParcelFieldWriter;

public final class ConnectionResult implements Parcelable {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
    public static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;
    public static final int SERVICE_DISABLED = 3;

    private final int statusCode;

    public ConnectionResult(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getErrorCode() {
        return statusCode;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        int mark = ParcelFieldWriter.beginObject(dest);
        // Only the status code is parcelled, as field 1; Play services' ConnectionResult also
        // carries a resolution PendingIntent and an error message.
        ParcelFieldWriter.writeInt(dest, 1, statusCode);
        ParcelFieldWriter.endObject(dest, mark);
    }

    public static final Creator<ConnectionResult> CREATOR = new Creator<ConnectionResult>() {
        @Override
        public ConnectionResult createFromParcel(Parcel source) {
            int end = ParcelFieldReader.validateObjectHeader(source);
            int code = SUCCESS;
            while (source.dataPosition() < end) {
                int header = ParcelFieldReader.readHeader(source);
                if (ParcelFieldReader.getFieldId(header) == 1) {
                    code = ParcelFieldReader.readInt(source, header);
                } else {
                    ParcelFieldReader.skipUnknownField(source, header);
                }
            }
            ParcelFieldReader.ensureAtEnd(source, end);
            return new ConnectionResult(code);
        }

        @Override
        public ConnectionResult[] newArray(int size) {
            return new ConnectionResult[size];
        }
    };
}
