// Stand-in for Play services' api.Status: a status code carried in results and broadcasts (parcelable).
package com.google.android.gms.common.api;

import android.os.Parcel;
import android.os.Parcelable;

import parcel.ParcelFieldReader;
import parcel.ParcelFieldWriter;

public final class Status implements Parcelable {
    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        int mark = ParcelFieldWriter.beginObject(dest);
        // Only the code is parcelled; Play services' Status also carries a status message and a
        // resolution PendingIntent.
        ParcelFieldWriter.writeInt(dest, 1, statusCode);
        ParcelFieldWriter.endObject(dest, mark);
    }

    public static final Creator<Status> CREATOR = new Creator<Status>() {
        @Override
        public Status createFromParcel(Parcel source) {
            int end = ParcelFieldReader.validateObjectHeader(source);
            int code = CommonStatusCodes.SUCCESS;
            while (source.dataPosition() < end) {
                int header = ParcelFieldReader.readHeader(source);
                if (ParcelFieldReader.getFieldId(header) == 1) {
                    code = ParcelFieldReader.readInt(source, header);
                } else {
                    ParcelFieldReader.skipUnknownField(source, header);
                }
            }
            ParcelFieldReader.ensureAtEnd(source, end);
            return new Status(code);
        }

        @Override
        public Status[] newArray(int size) {
            return new Status[size];
        }
    };
}
