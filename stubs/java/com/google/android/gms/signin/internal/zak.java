// Stand-in for Play services' signin.internal.zak, the account-resolution response sent with
// transaction 8 of ISignInCallbacks: the connection result of resolving the account (parcelable).
package com.google.android.gms.signin.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.ConnectionResult;

import parcel.ParcelFieldReader;
import parcel.ParcelFieldWriter;

public final class zak implements Parcelable {
    private final ConnectionResult connectionResult;

    public zak(ConnectionResult connectionResult) {
        this.connectionResult = connectionResult;
    }

    public ConnectionResult getConnectionResult() {
        return connectionResult;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        int mark = ParcelFieldWriter.beginObject(dest);
        ParcelFieldWriter.writeParcelable(dest, 1, connectionResult, flags);
        ParcelFieldWriter.endObject(dest, mark);
    }

    public static final Creator<zak> CREATOR = new Creator<zak>() {
        @Override
        public zak createFromParcel(Parcel source) {
            int end = ParcelFieldReader.validateObjectHeader(source);
            ConnectionResult result = null;
            while (source.dataPosition() < end) {
                int header = ParcelFieldReader.readHeader(source);
                if (ParcelFieldReader.getFieldId(header) == 1) {
                    result = ParcelFieldReader.createParcelable(source, header, ConnectionResult.CREATOR);
                } else {
                    ParcelFieldReader.skipUnknownField(source, header);
                }
            }
            ParcelFieldReader.ensureAtEnd(source, end);
            return new zak(result);
        }

        @Override
        public zak[] newArray(int size) {
            return new zak[size];
        }
    };
}
